/* Stand-in for the host framework: reads and writes XML documents with dom4j. */
package org.openedit.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.openedit.OpenEditException;

public class XmlUtil
{
	/** The root element of the XML read from the reader, which is closed afterwards; the indenting saveXml adds is dropped. */
	public Element getXml(Reader inReader, String inEncoding)
	{
		try
		{
			SAXReader reader = new SAXReader();
			reader.setEncoding(inEncoding);
			reader.setMergeAdjacentText(true);
			reader.setStripWhitespaceText(true);
			return reader.read(inReader).getRootElement();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read XML", ex);
		}
		finally
		{
			FileUtils.safeClose(inReader);
		}
	}

	/** The root element of the XML read from the stream, which is closed afterwards. */
	public Element getXml(InputStream inStream, String inEncoding)
	{
		try
		{
			SAXReader reader = new SAXReader();
			reader.setEncoding(inEncoding);
			return reader.read(inStream).getRootElement();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read XML", ex);
		}
		finally
		{
			FileUtils.safeClose(inStream);
		}
	}

	/** Writes the element as an indented document in the encoding, then closes the stream. */
	public void saveXml(Element inRoot, OutputStream inStream, String inEncoding)
	{
		try
		{
			Document document = inRoot.getDocument();
			if (document == null)
			{
				document = DocumentHelper.createDocument(inRoot);
			}
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding(inEncoding == null ? "UTF-8" : inEncoding);
			XMLWriter writer = new XMLWriter(inStream, format);
			writer.write(document);
			writer.flush();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not write XML", ex);
		}
		finally
		{
			FileUtils.safeClose(inStream);
		}
	}
}
