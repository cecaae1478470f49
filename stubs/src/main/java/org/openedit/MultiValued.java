/* Stand-in for the host framework: a Data whose values may hold several entries split on "|". */
package org.openedit;

import java.util.regex.Pattern;

public interface MultiValued extends Data
{
	Pattern VALUEDELMITER = Pattern.compile("\\s*\\|\\s*");

	boolean getBoolean(String inKey);
	int getInt(String inKey);
	float getFloat(String inKey);
	void addValue(String inKey, Object inValue);
}
