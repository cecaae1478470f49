/*
 * Totals are worked out anew on each call from the live item list, customer and shipping method,
 * and nothing is cached, so a change to any of these shows at once. getTotalPrice adds the
 * subtotal, the shipping and the sum of getTaxes. The shipping cost comes from the method's
 * getCost on this cart each time it is needed, including once for each rate that taxes shipping.
 */
package org.elneno.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elneno.money.Money;
import org.elneno.store.customer.Address;
import org.elneno.store.customer.Customer;
import org.elneno.store.orders.Order;
import org.elneno.store.shipping.ShippingMethod;

/**
 * A shopping cart (the user's session cart, or one rebuilt from an order): its items, customer,
 * addresses and shipping method, and the totals they come to. Taxes are the customer's tax rates
 * on the items whose product "istaxed", and on shipping for rates that tax shipping.
 */
public class Cart
{
	protected List<CartItem> fieldItems = new ArrayList<CartItem>();
	protected Customer fieldCustomer;
	protected Address fieldBillingAddress;
	protected Address fieldShippingAddress;
	protected ShippingMethod fieldShippingMethod;
	protected Order fieldCurrentOrder;

	public List<CartItem> getItems()
	{
		return fieldItems;
	}

	public void setItems(List inItems)
	{
		// A null list becomes an empty one; any other list is kept as given, not copied, so the
		// caller and the cart share it.
		fieldItems = inItems == null ? new ArrayList<CartItem>() : inItems;
	}

	public Iterator getItemIterator()
	{
		return getItems().iterator();
	}

	public void addItem(CartItem inItem)
	{
		getItems().add(inItem);
	}

	public void clear()
	{
		getItems().clear();
	}

	public boolean containsProduct(String inProductId)
	{
		for (CartItem item : getItems())
		{
			// Lines without a product never match, and a null id matches nothing.
			if (item.getProduct() != null && inProductId != null && inProductId.equals(item.getProduct().getId()))
			{
				return true;
			}
		}
		return false;
	}

	public Customer getCustomer()
	{
		return fieldCustomer;
	}

	public void setCustomer(Customer inCustomer)
	{
		fieldCustomer = inCustomer;
	}

	public Address getBillingAddress()
	{
		return fieldBillingAddress;
	}

	public void setBillingAddress(Address inAddress)
	{
		fieldBillingAddress = inAddress;
	}

	public Address getShippingAddress()
	{
		return fieldShippingAddress;
	}

	public void setShippingAddress(Address inAddress)
	{
		fieldShippingAddress = inAddress;
	}

	public ShippingMethod getShippingMethod()
	{
		return fieldShippingMethod;
	}

	public void setShippingMethod(ShippingMethod inMethod)
	{
		fieldShippingMethod = inMethod;
	}

	public Order getCurrentOrder()
	{
		return fieldCurrentOrder;
	}

	public void setCurrentOrder(Order inOrder)
	{
		fieldCurrentOrder = inOrder;
	}

	public Money getSubTotal()
	{
		Money total = Money.ZERO;
		for (CartItem item : getItems())
		{
			// Each line gives its pricesubtotal, or its price times its quantity; a line with no
			// price adds zero.
			total = total.add(item.getTotalPrice());
		}
		return total;
	}

	public Money getTotalShipping()
	{
		if (getShippingMethod() == null)
		{
			return Money.ZERO;
		}
		Money cost = getShippingMethod().getCost(this);
		// No method, or a null cost, counts as zero shipping.
		return cost == null ? Money.ZERO : cost;
	}

	/** Each of the customer's tax rates with the tax it comes to. */
	public Map<TaxRate, Money> getTaxes()
	{
		// Keeps the rates in the customer's order; with no customer the map is empty and the total
		// tax is zero.
		Map<TaxRate, Money> taxes = new LinkedHashMap<TaxRate, Money>();
		if (getCustomer() == null)
		{
			return taxes;
		}
		Money taxable = Money.ZERO;
		for (CartItem item : getItems())
		{
			if (item.getProduct() != null && item.getProduct().getBoolean("istaxed"))
			{
				taxable = taxable.add(item.getTotalPrice());
			}
		}
		for (TaxRate rate : getCustomer().getTaxRates())
		{
			// E.g. taxed lines of 10.00, an untaxed line of 5.00 and shipping of 4.00: a rate
			// whose fraction is 0.05 and that taxes shipping gets 14.00 × 0.05 = 0.70, and one
			// that doesn't gets 10.00 × 0.05 = 0.50. Each rate's tax is rounded to the cent on its
			// own.
			Money base = rate.isApplyToShipping() ? taxable.add(getTotalShipping()) : taxable;
			taxes.put(rate, base.multiply(rate.getFraction()));
		}
		return taxes;
	}

	public Money getTotalTax()
	{
		Money total = Money.ZERO;
		for (Money tax : getTaxes().values())
		{
			total = total.add(tax);
		}
		return total;
	}

	public Money getTotalPrice()
	{
		return getSubTotal().add(getTotalShipping()).add(getTotalTax());
	}
}
