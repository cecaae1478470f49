/*
 * Shipping method picked by cart value: it applies when the cart subtotal, after removing items
 * whose products name their own shipping method, falls within optional thresholds. Its cost is the
 * cart's handling charge plus the configured base cost.
 */
package org.elneno.store.shipping;

import java.util.Collection;
import java.util.Iterator;

import org.elneno.money.Money;
import org.elneno.store.Cart;
import org.elneno.store.CartItem;

public class PriceBasedShippingMethod extends BaseShippingMethod
{

	public org.elneno.money.Money getCost(Cart inCart)
	{
		Money totalPrice = getHandlingCharge(inCart);

		totalPrice = totalPrice.add(getCost());

		return totalPrice;
	}

	public boolean applies(Cart inCart)
	{
		double subTotal = inCart.getSubTotal().doubleValue();
		// Items whose product carries a shipping method id are taken out, so only the rest count;
		// e.g. a 100 subtotal holding one such item priced 30 leaves 70.
		for (Iterator iter = inCart.getItemIterator(); iter.hasNext();)
		{
			CartItem cartI = (CartItem) iter.next();
			String method = cartI.getProduct().getShippingMethodId();
			if (method != null)
			{
				subTotal = subTotal - cartI.getYourPrice().doubleValue();
			}
		}
		// Both bounds are inclusive; a null or zero lower bound and a null upper bound leave that
		// side open, so 70 passes thresholds of 50 and 80.
		if ((getLowerThreshold() == null || Money.ZERO.equals(getLowerThreshold()) || getLowerThreshold().doubleValue() <= subTotal)
				&& (getUpperThreshold() == null || getUpperThreshold().doubleValue() >= subTotal))
		{
			return true;
		}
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
