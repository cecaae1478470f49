package org.elneno.store;

import java.util.Map;
import java.util.TreeMap;

import org.elneno.money.Money;

/**
 * The prices of an inventory item by quantity: each tier's price holds from its quantity up.
 */
public class PriceSupport
{
	protected TreeMap<Integer, Price> fieldTiers = new TreeMap<Integer, Price>();

	public void addTierPrice(int inQuantity, Price inPrice)
	{
		// One price per quantity: adding a tier at an existing quantity replaces it.
		fieldTiers.put(inQuantity, inPrice);
	}

	/** Quantity to price, lowest quantity first. */
	public Map<Integer, Price> getTiers()
	{
		return fieldTiers;
	}

	/** The price of the tier that the quantity reaches, else of the lowest tier; null without tiers. */
	public Price getPrice(double inQuantity)
	{
		// Example: with tiers at 1 and 5, quantity 4.9 floors to 4 and gets tier 1. Quantity 0
		// with tiers only from 10 gets tier 10.
		Map.Entry<Integer, Price> tier = fieldTiers.floorEntry((int) Math.floor(inQuantity));
		if (tier == null)
		{
			tier = fieldTiers.firstEntry();
		}
		return tier == null ? null : tier.getValue();
	}

	/** The retail price of one. */
	public Money getRetailPrice()
	{
		Price price = getPrice(1);
		return price == null ? null : price.getRetailPrice();
	}
}
