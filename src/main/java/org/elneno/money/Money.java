/*
 * Holds an amount as a BigDecimal that every constructor rounds half up to two decimals, so each
 * sum, difference and product is rounded to the cent as it is made. Equality compares the value,
 * not the scale, and hashCode strips trailing zeros to match. There are two text forms:
 * toShortString for display with separators, and toString with a leading dollar sign.
 */
package org.elneno.money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * An amount of money, kept to the cent. It never changes: each sum makes a new amount.
 */
public class Money
{
	public static final Money ZERO = new Money();

	protected BigDecimal fieldAmount;

	public Money()
	{
		this(0.0);
	}

	public Money(double inAmount)
	{
		// valueOf goes through the double's shortest decimal text, so 0.1 becomes 0.10 and 2.345
		// rounds to 2.35.
		fieldAmount = BigDecimal.valueOf(inAmount).setScale(2, RoundingMode.HALF_UP);
	}

	/** Stored text such as "12", "1,234.50" or "$3.00"; empty text is zero. */
	public Money(String inAmount)
	{
		String text = inAmount == null ? "" : inAmount.replace("$", "").replace(",", "").trim();
		// Text that is still not a number after the stripping throws NumberFormatException; "-$3"
		// reads as -3.00.
		fieldAmount = new BigDecimal(text.isEmpty() ? "0" : text).setScale(2, RoundingMode.HALF_UP);
	}

	protected Money(BigDecimal inAmount)
	{
		fieldAmount = inAmount.setScale(2, RoundingMode.HALF_UP);
	}

	public Money add(Money inOther)
	{
		return new Money(fieldAmount.add(inOther.fieldAmount));
	}

	public Money subtract(Money inOther)
	{
		return new Money(fieldAmount.subtract(inOther.fieldAmount));
	}

	public Money multiply(double inFactor)
	{
		// The product is rounded once: 10.00 times 0.0825 is 0.825, kept as 0.83.
		return new Money(fieldAmount.multiply(BigDecimal.valueOf(inFactor)));
	}

	public double doubleValue()
	{
		return fieldAmount.doubleValue();
	}

	public boolean isNegative()
	{
		return fieldAmount.signum() < 0;
	}

	public boolean isZero()
	{
		return fieldAmount.signum() == 0;
	}

	public boolean equals(Object inOther)
	{
		return inOther instanceof Money && fieldAmount.compareTo(((Money) inOther).fieldAmount) == 0;
	}

	public int hashCode()
	{
		return fieldAmount.stripTrailingZeros().hashCode();
	}

	/** Two decimals with thousands separators and no currency sign, e.g. "1,234.50". */
	public String toShortString()
	{
		return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(fieldAmount);
	}

	public String toString()
	{
		return "$" + fieldAmount.toPlainString();
	}
}
