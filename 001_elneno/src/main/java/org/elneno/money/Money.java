package org.elneno.money;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * An amount of money, kept to the cent.
 */
public class Money
{
	protected BigDecimal fieldAmount;

	public Money(double inAmount)
	{
		fieldAmount = BigDecimal.valueOf(inAmount).setScale(2, RoundingMode.HALF_UP);
	}

	public double doubleValue()
	{
		return fieldAmount.doubleValue();
	}

	public String toString()
	{
		return "$" + fieldAmount.toPlainString();
	}

	public boolean isZero()
	{
		return fieldAmount.signum() == 0;
	}
}
