/* Stand-in for the host framework: parses JSON text into json-simple values (JSONObject, JSONArray, String, Long, Double, Boolean, null). */
package org.openedit.util;

import org.json.simple.parser.ParseException;
import org.openedit.OpenEditException;

public class JSONParser
{
	public Object parse(String inJson)
	{
		try
		{
			return new org.json.simple.parser.JSONParser().parse(inJson);
		}
		catch (ParseException ex)
		{
			throw new OpenEditException("Not JSON: " + ex, ex);
		}
	}
}
