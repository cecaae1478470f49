/*
 * One labelled group of orders within a report. The report classes in this package set its hit
 * tracker, label and the refund and voucher flags, and a refund group shares its hit tracker with
 * the matching payment group. The data methods walk a caller-supplied label list against one Order
 * and return the strings those labels produce.
 */
package org.elneno.reporting.orders;

import java.util.ArrayList;
import java.util.List;

import org.openedit.Data;
import org.elneno.reporting.BaseReportGroup;
import org.elneno.store.CartItem;
import org.elneno.store.Product;
import org.elneno.store.orders.Order;

public class PaymentMethodGroup extends BaseReportGroup
{
	/**
	 * Set true on groups that list refunds of the same orders as a payment group; defaults to
	 * false.
	 */
	protected boolean fieldRefund = false;
	/**
	 * Set true on groups built from prepaid-code searches, for payments and refunds alike;
	 * defaults to false.
	 */
	protected boolean fieldVoucher = false;

	public boolean isRefund()
	{
		return fieldRefund;
	}

	public void setRefund(boolean inRefund)
	{
		fieldRefund = inRefund;
	}

	public boolean isVoucher()
	{
		return fieldVoucher;
	}

	public void setVoucher(boolean inVoucher)
	{
		fieldVoucher = inVoucher;
	}

	/**
	 * Builds values in label order; "type" gives the fixed "N/A", and labels it does not know add
	 * nothing, so the result can be shorter than inLabels. The order needs a customer for the name
	 * and id labels.
	 */
	public List<String> getStudentData(Order inOrder, List<String> inLabels)
	{
		List<String> data = new ArrayList<String>();
		for (String label : inLabels)
		{
			if ("type".equals(label))
			{
				data.add("N/A");
			}

			else if ("studentid".equals(label))
			{
				// Looks up the customer's studentid in the "user" data by id, passing "N/A" as the
				// last argument, then counts the value under this label through
				// incrementUniqueCount.
				String value = (String) getDisplayValue("user", "id", inOrder.getCustomer().getId(), "studentid", "N/A");
				data.add(value);
				incrementUniqueCount(label, value);
			}
			else if ("lastname".equals(label))
			{
				data.add(inOrder.getCustomer().getLastName());
			}
			else if ("firstname".equals(label))
			{
				data.add(inOrder.getCustomer().getFirstName());
			}
		}
		return data;

	}

	public List<String> getPaymentData(Order inOrder, List<String> inLabels)
	{
		List<String> data = new ArrayList<String>();
		// Reads only the first cart item, so the order must have at least one item.
		CartItem item = inOrder.getItems().get(0);
		Product product = item.getProduct();
		String classlist = product.get("classlist");
		Data classdata = (Data) this.loadObjectByField("learningGroup", "id", classlist);
		if ("prepaidcode".equals(inOrder.getPaymentMethod().getType()))
		{

		}

		for (String label : inLabels)
		{
			if ("method".equals(label))
			{
			}
			else if ("date".equals(label))
			{
			}
			else if ("subtotal".equals(label))
			{
			}
			else if ("tax".equals(label))
			{
			}
			else if ("total".equals(label))
			{
			}
			else if ("owing".equals(label))
			{
				// "owing" is always reported as "$0.00".
				data.add("$0.00");
			}

		}
		return data;
	}

	public List<String> getClassData(Order inOrder, List<String> inLabels)
	{
		List<String> data = new ArrayList<String>();
		// Same first-item precondition as getPaymentData.
		CartItem item = inOrder.getItems().get(0);
		Product product = item.getProduct();
		String classlist = product.get("classlist");
		Data classdata = (Data) this.loadObjectByField("learningGroup", "id", classlist);

		for (String label : inLabels)
		{
			if ("classid".equals(label))
			{
			}

			else if ("classname".equals(label))
			{
			}

			else if ("startdate".equals(label))
			{

			}

			else if ("enddata".equals(label))
			{

			}
			else if ("value".equals(label))
			{
			}
		}
		return data;
	}

	public List<String> getIncidentalsData(Order inOrder, List<String> inLabels)
	{
		List<String> data = new ArrayList<String>();
		for (String s : inLabels)
		{

		}
		return data;
	}

}
