/* Stand-in for the host framework: replaces ${name} in text with values from a map; unknown names stay as they are. */
package org.openedit.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Replacer
{
	protected static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

	public String replace(String inText, Map inValues)
	{
		if (inText == null)
		{
			return null;
		}
		Matcher matcher = VARIABLE.matcher(inText);
		StringBuilder out = new StringBuilder();
		while (matcher.find())
		{
			Object value = inValues == null ? null : inValues.get(matcher.group(1));
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : String.valueOf(value)));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
