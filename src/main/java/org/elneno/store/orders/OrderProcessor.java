package org.elneno.store.orders;

import java.util.Date;

import org.openedit.WebPageRequest;
import org.elneno.store.Store;

/**
 * Takes in a new order: dates it and records its state and customer on it.
 */
public class OrderProcessor
{
	public void processNewOrder(WebPageRequest inReq, Store inStore, Order inOrder)
	{
		// The date is reset to now on every call, so call this once per new order.
		inOrder.setValue("orderdate", new Date());
		if (inOrder.getOrderState() != null)
		{
			inOrder.setValue("orderstatus", inOrder.getOrderState().getId());
		}
		if (inOrder.getCustomer() != null)
		{
			inOrder.setValue("customer", inOrder.getCustomer().getUser().getId());
		}
		inReq.putPageValue("order", inOrder);
	}
}
