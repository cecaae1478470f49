/* Stand-in for the host framework: a Data that keeps its values in a map. */
package org.openedit.data;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.openedit.MultiValued;
import org.openedit.util.DateStorageUtil;

public class BaseData implements MultiValued
{
	protected String fieldId;
	protected String fieldName;
	protected String fieldSourcePath;
	protected Map fieldProperties;

	public BaseData()
	{
	}

	public BaseData(Map inProperties)
	{
		getProperties().putAll(inProperties);
	}

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getName()
	{
		if (fieldName == null)
		{
			return toStringValue(getProperties().get("name"));
		}
		return fieldName;
	}

	public void setName(String inName)
	{
		fieldName = inName;
	}

	public String getSourcePath()
	{
		if (fieldSourcePath == null)
		{
			return toStringValue(getProperties().get("sourcepath"));
		}
		return fieldSourcePath;
	}

	public void setSourcePath(String inPath)
	{
		fieldSourcePath = inPath;
	}

	public Map getProperties()
	{
		if (fieldProperties == null)
		{
			fieldProperties = new HashMap();
		}
		return fieldProperties;
	}

	public void setProperties(Map inProperties)
	{
		getProperties().putAll(inProperties);
	}

	public String get(String inKey)
	{
		if ("id".equals(inKey))
		{
			return getId();
		}
		if ("name".equals(inKey))
		{
			return getName();
		}
		if ("sourcepath".equals(inKey))
		{
			return getSourcePath();
		}
		return toStringValue(getValue(inKey));
	}

	public Object getValue(String inKey)
	{
		if ("id".equals(inKey))
		{
			return getId();
		}
		if ("name".equals(inKey) && fieldName != null)
		{
			return fieldName;
		}
		if ("sourcepath".equals(inKey) && fieldSourcePath != null)
		{
			return fieldSourcePath;
		}
		return getProperties().get(inKey);
	}

	public void setValue(String inKey, Object inValue)
	{
		if ("id".equals(inKey))
		{
			// a null "id" value drops the property; the record keeps its id
			if (inValue != null)
			{
				setId(String.valueOf(inValue));
			}
			return;
		}
		if ("name".equals(inKey))
		{
			// the field itself: a subclass's setName may store its name through setValue
			fieldName = toStringValue(inValue);
		}
		if ("sourcepath".equals(inKey))
		{
			setSourcePath(toStringValue(inValue));
		}
		if (inValue == null)
		{
			getProperties().remove(inKey);
		}
		else
		{
			getProperties().put(inKey, inValue);
		}
	}

	public void setProperty(String inKey, String inValue)
	{
		setValue(inKey, inValue);
	}

	public void addValue(String inKey, Object inValue)
	{
		Collection<String> values = getValues(inKey);
		List<String> all = values == null ? new ArrayList<String>() : new ArrayList<String>(values);
		String value = String.valueOf(inValue);
		if (!all.contains(value))
		{
			all.add(value);
		}
		setValue(inKey, all);
	}

	public Collection<String> getValues(String inKey)
	{
		Object value = getValue(inKey);
		if (value == null)
		{
			return null;
		}
		List<String> values = new ArrayList<String>();
		if (value instanceof Collection)
		{
			for (Iterator iterator = ((Collection) value).iterator(); iterator.hasNext();)
			{
				Object each = iterator.next();
				// a nested object (a map) is handed back as it is
				((List) values).add(each instanceof Map ? each : String.valueOf(each));
			}
			return values;
		}
		if (value instanceof String[])
		{
			return new ArrayList<String>(Arrays.asList((String[]) value));
		}
		String text = toStringValue(value);
		if (text.trim().isEmpty())
		{
			return values;
		}
		values.addAll(Arrays.asList(VALUEDELMITER.split(text.trim())));
		return values;
	}

	public boolean getBoolean(String inKey)
	{
		return Boolean.parseBoolean(get(inKey));
	}

	public boolean isPropertyTrue(String inKey)
	{
		return getBoolean(inKey);
	}

	public int getInt(String inKey)
	{
		String value = get(inKey);
		if (value == null || value.isEmpty())
		{
			return 0;
		}
		return (int) Double.parseDouble(value);
	}

	public float getFloat(String inKey)
	{
		String value = get(inKey);
		if (value == null || value.isEmpty())
		{
			return 0;
		}
		return Float.parseFloat(value);
	}

	public Double getDouble(String inKey)
	{
		String value = get(inKey);
		if (value == null || value.isEmpty())
		{
			return null;
		}
		return Double.valueOf(value);
	}

	public Date getDate(String inKey)
	{
		Object value = getValue(inKey);
		if (value instanceof Date)
		{
			return (Date) value;
		}
		if (value == null)
		{
			return null;
		}
		return DateStorageUtil.getStorageUtil().parseFromStorage(String.valueOf(value));
	}

	/** The value as an instant: a Date, an Instant, milliseconds, or text in a stored date form; null when absent or not a date. */
	public Instant getInstant(String inKey)
	{
		Object value = getValue(inKey);
		if (value == null)
		{
			return null;
		}
		if (value instanceof Instant)
		{
			return (Instant) value;
		}
		if (value instanceof Date)
		{
			return ((Date) value).toInstant();
		}
		if (value instanceof Number)
		{
			return Instant.ofEpochMilli(((Number) value).longValue());
		}
		String text = String.valueOf(value).trim();
		try
		{
			return Instant.parse(text);
		}
		catch (DateTimeParseException ex)
		{
			Date date = DateStorageUtil.getStorageUtil().parseFromStorage(text);
			return date == null ? null : date.toInstant();
		}
	}

	/** Orders records by name, then by id, the way lists of records are shown. */
	public int compareTo(Object inOther)
	{
		if (!(inOther instanceof BaseData))
		{
			return 0;
		}
		BaseData other = (BaseData) inOther;
		String mine = getName() == null ? "" : getName();
		String theirs = other.getName() == null ? "" : other.getName();
		int result = mine.compareTo(theirs);
		if (result == 0 && getId() != null && other.getId() != null)
		{
			result = getId().compareTo(other.getId());
		}
		return result;
	}

	protected String toStringValue(Object inValue)
	{
		if (inValue == null)
		{
			return null;
		}
		if (inValue instanceof Date)
		{
			return DateStorageUtil.getStorageUtil().formatForStorage((Date) inValue);
		}
		if (inValue instanceof Collection)
		{
			StringBuilder text = new StringBuilder();
			for (Iterator iterator = ((Collection) inValue).iterator(); iterator.hasNext();)
			{
				text.append(iterator.next());
				if (iterator.hasNext())
				{
					text.append("|");
				}
			}
			return text.toString();
		}
		return String.valueOf(inValue);
	}

	public String toString()
	{
		return getName() != null ? getName() : String.valueOf(getId());
	}
}
