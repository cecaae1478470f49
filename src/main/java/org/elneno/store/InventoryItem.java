package org.elneno.store;

import java.util.HashMap;
import java.util.Map;

import org.elneno.money.Money;

/**
 * A stock keeping unit of a product: its prices by quantity, stock, weight, size and other
 * properties (such as the "startdate" and "stopdate" of its prices, in storage form).
 */
public class InventoryItem
{
	/**
	 * Null when built with the no-arg constructor until setSku is called.
	 */
	protected String fieldSku;
	protected Product fieldProduct;
	protected PriceSupport fieldPriceSupport;
	protected int fieldQuantityInStock;
	protected double fieldWeight;
	protected String fieldSize;
	/**
	 * Values are strings. addProperty never stores null, so getProperty gives null for both absent
	 * and removed keys.
	 */
	protected Map<String, String> fieldProperties = new HashMap<String, String>();

	public InventoryItem()
	{
	}

	public InventoryItem(String inSku)
	{
		fieldSku = inSku;
	}

	public String getSku()
	{
		return fieldSku;
	}

	public void setSku(String inSku)
	{
		fieldSku = inSku;
	}

	public Product getProduct()
	{
		return fieldProduct;
	}

	public void setProduct(Product inProduct)
	{
		fieldProduct = inProduct;
	}

	public PriceSupport getPriceSupport()
	{
		return fieldPriceSupport;
	}

	public void setPriceSupport(PriceSupport inPriceSupport)
	{
		fieldPriceSupport = inPriceSupport;
	}

	public int getQuantityInStock()
	{
		return fieldQuantityInStock;
	}

	public void setQuantityInStock(int inQuantity)
	{
		fieldQuantityInStock = inQuantity;
	}

	public double getWeight()
	{
		return fieldWeight;
	}

	public void setWeight(double inWeight)
	{
		fieldWeight = inWeight;
	}

	public String getSize()
	{
		return fieldSize;
	}

	public void setSize(String inSize)
	{
		fieldSize = inSize;
	}

	/**
	 * The live map: changes made through it change this item.
	 */
	public Map<String, String> getProperties()
	{
		return fieldProperties;
	}

	public String getProperty(String inKey)
	{
		return fieldProperties.get(inKey);
	}

	/** A null value removes the property. */
	public void addProperty(String inKey, String inValue)
	{
		if (inValue == null)
		{
			fieldProperties.remove(inKey);
		}
		else
		{
			fieldProperties.put(inKey, inValue);
		}
	}

	/** The retail price of one; null without prices. */
	public Money getYourPrice()
	{
		// Asks for quantity 1, so with tiers starting only at 10 the tier at 10 is used.
		return getPriceSupport() == null ? null : getPriceSupport().getRetailPrice();
	}

	/** The wholesale price of the tier the quantity reaches; null without prices. */
	public Money getWholesalePriceByQuantity(double inQuantity)
	{
		// The quantity is floored: 2.7 uses the tier at 2 or the nearest one below it.
		Price price = getPriceSupport() == null ? null : getPriceSupport().getPrice(inQuantity);
		return price == null ? null : price.getWholesalePrice();
	}
}
