/*
 * One answer option of a question. Its text lives in a separate field rather than the property
 * map; the "text" and "responsetext" keys both read and write that field, and every other key goes
 * to the inherited properties.
 */
package org.elneno.testbench;

import java.util.Arrays;
import java.util.List;

import org.openedit.MultiValued;
import org.openedit.data.BaseData;

public class Response extends BaseData
{
	protected String fieldMediaURL;
	protected String fieldId;
	protected String fieldText;

	public void setText(String inText)
	{
		fieldText = inText;
	}

	public String getText()
	{
		return fieldText;
	}

	public String getMediaURL()
	{
		return fieldMediaURL;
	}

	public void setMediaURL(String inMediaURL)
	{
		fieldMediaURL = inMediaURL;
	}

	@Override
	public String get(String inId)
	{
		if ("text".equals(inId) || "responsetext".equals(inId))
		{
			return getText();
		}
		String val = super.get(inId);
		return val;
	}

	@Override
	public void setProperty(String inId, String inValue)
	{
		if( !inId.equals("text") && !inId.equals("responsetext") )
		{
			super.setProperty(inId,inValue);
			return;
		}
		setText(inValue);
	}

	@Override
	public void setValue(String inId, Object inValue)
	{
		if( !inId.equals("text") && !inId.equals("responsetext") )
		{
			super.setValue(inId,inValue);
			return;
		}
		setText(inValue.toString());
	}

	public List getResponseValues()
	{
		String text = getText();
		// The text can hold several values joined by the shared VALUEDELMITER; they come back as a
		// fixed-size list.
		String[] values = MultiValued.VALUEDELMITER.split(text);
		return Arrays.asList(values);
	}

}
