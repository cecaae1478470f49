/*
 * Orders Data records by the string value of one named field, ignoring case, and sorts records
 * whose value is empty or missing after all others.
 */
package org.elneno.testbench.util;

import java.util.Comparator;

import org.openedit.Data;

public class DataComparitor implements Comparator
{
	String fieldToSort;
	boolean fieldLowerCase = true;

	public boolean isLowerCase()
	{
		return fieldLowerCase;
	}


	public void setLowerCase(boolean inLowerCase)
	{
		fieldLowerCase = inLowerCase;
	}


	public String getToSort()
	{
		return fieldToSort;
	}


	public void setToSort(String inToSort)
	{
		fieldToSort = inToSort;
	}


	public int compare(Object inO1, Object inO2)
	{
		Data plugin1 = (Data)inO1;
		Data plugin2 = (Data)inO2;
		// The casts come before this check, which is fine because casting null succeeds; a null on
		// either side counts as equal.
		if( inO1 == null || inO2 == null)
		{
			return 0;
		}
		// The sort field must hold a String or null, and any other type throws ClassCastException.
		String field1 = (String)plugin1.get(getToSort());
		String field2 = (String)plugin2.get(getToSort());
		
		if( field1 == null)
		{
			field1 = "";
		}
		if( field2 == null)
		{
			field2 = "";
			
		}
		// For example, "" against "beta" returns 1, so the empty value goes after "beta", while
		// two empty values compare equal.
		if( field1.length() == 0)
		{
			if( field2.length() == 0)
			{
				return 0;
			}
			return 1;
		}
		if( field2.length() == 0)
		{
			return -1;
		}
		
		return field1.compareToIgnoreCase(field2);
	}
}
