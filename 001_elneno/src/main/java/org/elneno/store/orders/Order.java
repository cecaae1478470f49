package org.elneno.store.orders;

import java.util.ArrayList;
import java.util.List;

import org.elneno.money.Money;
import org.elneno.store.CartItem;
import org.elneno.store.customer.Customer;
import org.openedit.data.BaseData;

/**
 * An order: the items a customer bought, its totals and its state.
 */
public class Order extends BaseData
{
	protected List<CartItem> fieldItems = new ArrayList<CartItem>();
	protected Money fieldSubTotal;
	protected Money fieldTotalPrice;
	protected Money fieldTotalTax;
	protected Money fieldTotalShipping;
	protected OrderState fieldOrderState;
	protected Customer fieldCustomer;

	public List<CartItem> getItems()
	{
		return fieldItems;
	}

	public void addItem(CartItem inItem)
	{
		fieldItems.add(inItem);
	}

	public Money getSubTotal()
	{
		return fieldSubTotal;
	}

	public void setSubTotal(Money inMoney)
	{
		fieldSubTotal = inMoney;
	}

	public Money getTotalPrice()
	{
		return fieldTotalPrice;
	}

	public void setTotalPrice(Money inMoney)
	{
		fieldTotalPrice = inMoney;
	}

	public Money getTotalTax()
	{
		return fieldTotalTax;
	}

	public void setTotalTax(Money inMoney)
	{
		fieldTotalTax = inMoney;
	}

	public Money getTotalShipping()
	{
		return fieldTotalShipping;
	}

	public void setTotalShipping(Money inMoney)
	{
		fieldTotalShipping = inMoney;
	}

	public OrderState getOrderState()
	{
		return fieldOrderState;
	}

	public void setOrderState(OrderState inState)
	{
		fieldOrderState = inState;
	}

	public Customer getCustomer()
	{
		return fieldCustomer;
	}

	public void setCustomer(Customer inCustomer)
	{
		fieldCustomer = inCustomer;
	}
}
