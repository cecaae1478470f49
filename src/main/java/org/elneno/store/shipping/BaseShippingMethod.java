package org.elneno.store.shipping;

import org.elneno.money.Money;
import org.elneno.store.Cart;

/**
 * What shipping methods share: an id and description, a cost, a handling charge, and the lower and
 * upper subtotals between which the method is offered (null for no bound).
 */
public abstract class BaseShippingMethod implements ShippingMethod
{
	protected String fieldId;
	protected String fieldDescription;
	/**
	 * Cost and handling charge start at zero; both thresholds start null, meaning unbounded.
	 */
	protected Money fieldCost = Money.ZERO;
	protected Money fieldHandlingCharge = Money.ZERO;
	protected Money fieldLowerThreshold;
	protected Money fieldUpperThreshold;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getDescription()
	{
		return fieldDescription;
	}

	public void setDescription(String inDescription)
	{
		fieldDescription = inDescription;
	}

	/**
	 * This getter takes no cart, so it does not implement getCost(Cart); each subclass supplies
	 * that, applies and getHints.
	 */
	public Money getCost()
	{
		return fieldCost;
	}

	public void setCost(Money inCost)
	{
		fieldCost = inCost;
	}

	/** The handling charge of a cart: the same for every cart. */
	public Money getHandlingCharge(Cart inCart)
	{
		// The cart is not consulted; a subclass may override this to vary the charge by cart.
		return fieldHandlingCharge;
	}

	public void setHandlingCharge(Money inCharge)
	{
		fieldHandlingCharge = inCharge;
	}

	public Money getLowerThreshold()
	{
		return fieldLowerThreshold;
	}

	public void setLowerThreshold(Money inThreshold)
	{
		fieldLowerThreshold = inThreshold;
	}

	public Money getUpperThreshold()
	{
		return fieldUpperThreshold;
	}

	public void setUpperThreshold(Money inThreshold)
	{
		fieldUpperThreshold = inThreshold;
	}
}
