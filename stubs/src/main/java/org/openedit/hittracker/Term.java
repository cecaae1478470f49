/* Stand-in for the host framework: one condition of a search: a field, an operation and its value(s). */
package org.openedit.hittracker;

import java.util.Collection;

import org.openedit.data.PropertyDetail;

public class Term
{
	protected String fieldId;
	protected PropertyDetail fieldDetail;
	protected String fieldOperation;
	protected Object fieldValue;

	public Term(PropertyDetail inDetail, String inOperation, Object inValue)
	{
		fieldDetail = inDetail;
		fieldOperation = inOperation;
		fieldValue = inValue;
		fieldId = inDetail.getId();
	}

	public String getId()
	{
		return fieldId;
	}

	public PropertyDetail getDetail()
	{
		return fieldDetail;
	}

	public String getOperation()
	{
		return fieldOperation;
	}

	public void setOperation(String inOperation)
	{
		fieldOperation = inOperation;
	}

	/** The value as text; several values are joined with a space. */
	public String getValue()
	{
		if (fieldValue instanceof Collection)
		{
			return String.join(" ", (Collection) fieldValue);
		}
		return fieldValue == null ? null : String.valueOf(fieldValue);
	}

	public Object getRawValue()
	{
		return fieldValue;
	}

	public void setValue(Object inValue)
	{
		fieldValue = inValue;
	}

	public String toString()
	{
		return fieldDetail.getId() + " " + fieldOperation + " " + getValue();
	}
}
