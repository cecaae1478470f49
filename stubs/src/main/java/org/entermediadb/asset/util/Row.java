/* Stand-in for the host framework: one record of an ImportFile, its values found by header name. */
package org.entermediadb.asset.util;

public class Row
{
	protected String[] fieldHeader;
	protected String[] fieldValues;

	public Row(String[] inHeader, String[] inValues)
	{
		fieldHeader = inHeader;
		fieldValues = inValues;
	}

	/** The value under the header, or null when the header or the value is missing. */
	public String get(String inHeader)
	{
		for (int i = 0; fieldHeader != null && i < fieldHeader.length; i++)
		{
			if (fieldHeader[i].trim().equals(inHeader))
			{
				return i < fieldValues.length ? fieldValues[i] : null;
			}
		}
		return null;
	}
}
