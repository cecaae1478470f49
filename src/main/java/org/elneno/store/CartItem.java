package org.elneno.store;

import org.elneno.money.Money;
import org.openedit.data.BaseData;

/**
 * One line of a cart or order: a quantity of a product (an inventory item of it) at a price, with
 * the line's own values (quantityordered, weight, shipweight, discount, pricesubtotal, itemstatus...).
 */
public class CartItem extends BaseData
{
	protected InventoryItem fieldInventoryItem;
	protected Product fieldProduct;
	protected Money fieldYourPrice;
	protected Money fieldWholesalePrice;
	protected double fieldQuantity;

	public InventoryItem getInventoryItem()
	{
		return fieldInventoryItem;
	}

	public void setInventoryItem(InventoryItem inItem)
	{
		fieldInventoryItem = inItem;
	}

	/** The product set on the line, else that of its inventory item. */
	public Product getProduct()
	{
		if (fieldProduct == null && getInventoryItem() != null)
		{
			return getInventoryItem().getProduct();
		}
		return fieldProduct;
	}

	public void setProduct(Product inProduct)
	{
		fieldProduct = inProduct;
	}

	/** The inventory item's sku, else the line's value "sku". */
	public String getSku()
	{
		// An inventory item without a sku falls back to the line's "sku" value.
		if (getInventoryItem() != null && getInventoryItem().getSku() != null)
		{
			return getInventoryItem().getSku();
		}
		return get("sku");
	}

	public double getQuantity()
	{
		return fieldQuantity;
	}

	public void setQuantity(double inQuantity)
	{
		fieldQuantity = inQuantity;
	}

	/** The price set on the line, else its product's price. */
	public Money getYourPrice()
	{
		if (fieldYourPrice == null && getProduct() != null)
		{
			return getProduct().getYourPrice();
		}
		return fieldYourPrice;
	}

	public void setYourPrice(Money inPrice)
	{
		fieldYourPrice = inPrice;
	}

	public Money getWholesalePrice()
	{
		return fieldWholesalePrice;
	}

	public void setWholesalePrice(Money inPrice)
	{
		fieldWholesalePrice = inPrice;
	}

	public void setStatus(String inStatus)
	{
		setValue("itemstatus", inStatus);
	}

	/** The line's priced subtotal ("pricesubtotal", which weight pricing sets), else price times quantity. */
	public Money getTotalPrice()
	{
		String subtotal = get("pricesubtotal");
		// A set "pricesubtotal" wins over price times quantity; an empty string counts as unset.
		if (subtotal != null && !subtotal.isEmpty())
		{
			return new Money(subtotal);
		}
		Money price = getYourPrice();
		// Example: price 2.50 and quantity 3 give 7.50. A line with no price at all counts as
		// zero.
		return price == null ? Money.ZERO : price.multiply(getQuantity());
	}
}
