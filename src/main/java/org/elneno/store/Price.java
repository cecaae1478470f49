package org.elneno.store;

import org.elneno.money.Money;

/**
 * A retail price and the wholesale price paid for it.
 */
public class Price
{
	protected Money fieldRetailPrice;
	/**
	 * Null unless set; Product stores a missing wholesale price as null.
	 */
	protected Money fieldWholesalePrice;

	public Price(Money inRetailPrice)
	{
		fieldRetailPrice = inRetailPrice;
	}

	public Money getRetailPrice()
	{
		return fieldRetailPrice;
	}

	public Money getWholesalePrice()
	{
		return fieldWholesalePrice;
	}

	public void setWholesalePrice(Money inWholesalePrice)
	{
		fieldWholesalePrice = inWholesalePrice;
	}
}
