/* Stand-in for the host framework: a record of named values. */
package org.openedit;

import java.util.Collection;
import java.util.Map;

public interface Data
{
	String getId();
	void setId(String inId);
	String getName();
	void setName(String inName);
	String getSourcePath();
	void setSourcePath(String inPath);
	/** The value as a string, null when absent. */
	String get(String inKey);
	/** The raw value. */
	Object getValue(String inKey);
	void setValue(String inKey, Object inValue);
	void setProperty(String inKey, String inValue);
	Collection<String> getValues(String inKey);
	Map getProperties();
	void setProperties(Map inProperties);
}
