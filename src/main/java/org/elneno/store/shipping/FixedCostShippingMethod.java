/*
 * Shipping method whose cost is the configured cost from the base class alone, whatever the cart
 * holds; applies always returns false and getHints returns null.
 */
package org.elneno.store.shipping;

import java.util.Collection;

import org.elneno.money.Money;
import org.elneno.store.Cart;

public class FixedCostShippingMethod extends BaseShippingMethod
{

	public org.elneno.money.Money getCost(Cart inCart)
	{
		Money totalPrice = getCost();
		return totalPrice;
	}

	public boolean applies(Cart inCart)
	{
		return false;
	}

	public void configure(org.dom4j.Element inElement)
	{

	}

	public Collection getHints(Cart inCart)
	{
		return null;
	}

}
