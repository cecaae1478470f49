/* Stand-in for the host framework: the settings of one conversion of an asset, by name. */
package org.entermediadb.asset.convert;

import java.util.HashMap;
import java.util.Map;

public class ConvertInstructions
{
	protected Map<String, String> fieldProperties = new HashMap<String, String>();

	public Map<String, String> getProperties()
	{
		return fieldProperties;
	}

	public void setProperty(String inKey, String inValue)
	{
		if (inValue == null)
		{
			fieldProperties.remove(inKey);
		}
		else
		{
			fieldProperties.put(inKey, inValue);
		}
	}
}
