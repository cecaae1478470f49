package org.elneno.store;

import org.elneno.money.Money;
import org.openedit.data.BaseData;

/**
 * One line of a cart or order: an inventory item at a price.
 */
public class CartItem extends BaseData
{
	protected InventoryItem fieldInventoryItem;
	protected Money fieldYourPrice;

	public InventoryItem getInventoryItem()
	{
		return fieldInventoryItem;
	}

	public void setInventoryItem(InventoryItem inItem)
	{
		fieldInventoryItem = inItem;
	}

	public Money getYourPrice()
	{
		return fieldYourPrice;
	}

	public void setYourPrice(Money inPrice)
	{
		fieldYourPrice = inPrice;
	}
}
