package org.elneno.store;

import org.elneno.money.Money;
import org.openedit.data.BaseData;

/**
 * A product of the store; class products list their classes in "classlist".
 */
public class Product extends BaseData
{
	/** The saved "price"; -1 (missing) when it has none. */
	public Money getYourPrice()
	{
		String price = get("price");
		return new Money(price == null ? -1 : Double.parseDouble(price));
	}
}
