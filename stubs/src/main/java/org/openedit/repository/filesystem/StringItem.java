/* Stand-in for the host framework: a ContentItem whose content is a string in memory. */
package org.openedit.repository.filesystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.openedit.repository.ContentItem;

public class StringItem extends ContentItem
{
	protected String fieldContent;
	protected String fieldEncoding;

	public StringItem(String inPath, String inContent, String inEncoding)
	{
		setPath(inPath);
		fieldContent = inContent;
		fieldEncoding = inEncoding == null ? "UTF-8" : inEncoding;
	}

	public String getContent()
	{
		return fieldContent;
	}

	public boolean exists()
	{
		return fieldContent != null;
	}

	public boolean isFolder()
	{
		return false;
	}

	public InputStream getInputStream()
	{
		return new ByteArrayInputStream(fieldContent.getBytes(Charset.forName(fieldEncoding)));
	}

	public long getLength()
	{
		return fieldContent.getBytes(Charset.forName(fieldEncoding)).length;
	}

	public long getLastModified()
	{
		return System.currentTimeMillis();
	}
}
