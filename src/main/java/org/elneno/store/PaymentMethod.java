package org.elneno.store;

/**
 * How an order was paid: its type is the order's "paymentmethod" ("creditcard", "prepaidcode").
 */
public class PaymentMethod
{
	/**
	 * Set once in the constructor; no setter changes it.
	 */
	protected String fieldType;

	public PaymentMethod(String inType)
	{
		fieldType = inType;
	}

	public String getType()
	{
		return fieldType;
	}
}
