package org.elneno.store;

import org.openedit.data.BaseData;

/**
 * A tax rate of a state ("taxrate" row: name, state, "rate" as a fraction such as 0.05, and
 * "shipping" true when it taxes shipping too). Rates are the same when their ids are.
 */
public class TaxRate extends BaseData
{
	/**
	 * A missing rate counts as zero, so a rate row without a "rate" value taxes nothing.
	 */
	public double getFraction()
	{
		Double rate = getDouble("rate");
		return rate == null ? 0 : rate;
	}

	public boolean isApplyToShipping()
	{
		return getBoolean("shipping");
	}

	/**
	 * Only the ids are compared, so two rates with the same id but different values are equal.
	 */
	public boolean equals(Object inOther)
	{
		return inOther instanceof TaxRate && getId() != null && getId().equals(((TaxRate) inOther).getId());
	}

	public int hashCode()
	{
		return getId() == null ? 0 : getId().hashCode();
	}
}
