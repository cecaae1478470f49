/* Stand-in for the host framework: one named property of a page or folder setting. */
package org.openedit.page;

public class PageProperty
{
	protected String fieldName;
	protected String fieldValue;

	public PageProperty(String inName)
	{
		fieldName = inName;
	}

	public String getName()
	{
		return fieldName;
	}

	public String getValue()
	{
		return fieldValue;
	}

	public void setValue(String inValue)
	{
		fieldValue = inValue;
	}
}
