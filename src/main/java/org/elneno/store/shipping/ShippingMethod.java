package org.elneno.store.shipping;

import java.util.Collection;

import org.elneno.money.Money;
import org.elneno.store.Cart;

/**
 * A way to ship a cart: whether it applies to the cart and what it costs.
 */
public interface ShippingMethod
{
	String getId();

	String getDescription();

	/**
	 * The cost for this cart; BaseShippingMethod leaves this to each subclass.
	 */
	Money getCost(Cart inCart);

	boolean applies(Cart inCart);

	Collection getHints(Cart inCart);
}
