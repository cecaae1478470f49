/* Stand-in for the host framework: an action named in page settings as "Module.method", with its own values. */
package org.openedit.page;

import java.util.HashMap;
import java.util.Map;

public class PageAction
{
	protected String fieldName;
	protected Map<String, String> fieldValues = new HashMap<String, String>();

	public PageAction(String inName)
	{
		fieldName = inName;
	}

	public String getName()
	{
		return fieldName;
	}

	public String getModuleName()
	{
		return fieldName.substring(0, fieldName.indexOf('.'));
	}

	public String getMethodName()
	{
		return fieldName.substring(fieldName.indexOf('.') + 1);
	}

	public Map<String, String> getValues()
	{
		return fieldValues;
	}
}
