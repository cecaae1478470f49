/*
 * Stand-in for the host framework: reads delimited text one record at a time. A field in quotes may hold the
 * separator, line breaks and doubled quotes.
 */
package org.entermediadb.asset.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVReader
{
	protected Reader fieldReader;
	protected char fieldSeparator;
	protected char fieldQuote;

	public CSVReader(Reader inReader, char inSeparator, char inQuote)
	{
		fieldReader = inReader;
		fieldSeparator = inSeparator;
		fieldQuote = inQuote;
	}

	/** The fields of the next record, or null at the end. */
	public String[] readNext() throws IOException
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		int c = fieldReader.read();
		if (c == -1)
		{
			return null;
		}
		while (c != -1)
		{
			if (quoted)
			{
				if (c == fieldQuote)
				{
					c = fieldReader.read();
					if (c != fieldQuote)
					{
						quoted = false;
						continue;
					}
				}
				field.append((char) c);
			}
			else if (c == fieldQuote)
			{
				quoted = true;
			}
			else if (c == fieldSeparator)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else if (c == '\n')
			{
				break;
			}
			else if (c != '\r')
			{
				field.append((char) c);
			}
			c = fieldReader.read();
		}
		fields.add(field.toString());
		return fields.toArray(new String[0]);
	}
}
