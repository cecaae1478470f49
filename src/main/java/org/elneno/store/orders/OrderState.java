package org.elneno.store.orders;

/**
 * Where an order stands (pending, accepted, authorized), and whether that went well.
 */
public class OrderState
{
	protected String fieldId;
	/**
	 * False until setOk is called; the id is fixed at construction.
	 */
	protected boolean fieldOk;

	public OrderState(String inId)
	{
		fieldId = inId;
	}

	public String getId()
	{
		return fieldId;
	}

	public boolean isOk()
	{
		return fieldOk;
	}

	public void setOk(boolean inOk)
	{
		fieldOk = inOk;
	}
}
