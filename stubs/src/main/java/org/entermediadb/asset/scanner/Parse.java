/* Stand-in for the host framework: what PdfParser read from a document (text, page count, title, values). */
package org.entermediadb.asset.scanner;

import java.util.HashMap;
import java.util.Map;

public class Parse
{
	protected String fieldText;
	protected int fieldPages;
	protected String fieldTitle;
	protected Map<String, String> fieldValues = new HashMap<String, String>();

	public String getText()
	{
		return fieldText;
	}

	public void setText(String inText)
	{
		fieldText = inText;
	}

	public int getPages()
	{
		return fieldPages;
	}

	public void setPages(int inPages)
	{
		fieldPages = inPages;
	}

	public String getTitle()
	{
		return fieldTitle;
	}

	public void setTitle(String inTitle)
	{
		fieldTitle = inTitle;
	}

	/** A value read from the document, such as "width" and "height" (of the first page, in points). */
	public String get(String inKey)
	{
		return fieldValues.get(inKey);
	}

	public void put(String inKey, String inValue)
	{
		fieldValues.put(inKey, inValue);
	}
}
