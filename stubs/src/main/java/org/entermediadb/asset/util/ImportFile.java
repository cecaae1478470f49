/*
 * Stand-in for the host framework: a delimited file with a header record; each later record is a Row whose
 * values are found by header name. The parser reads the file (a comma separated one over the given reader
 * when none is set).
 */
package org.entermediadb.asset.util;

import java.io.IOException;
import java.io.Reader;

public class ImportFile
{
	protected CSVReader fieldParser;
	protected String[] fieldHeader;

	public void setParser(CSVReader inParser)
	{
		fieldParser = inParser;
	}

	/** Reads the header. */
	public void read(Reader inReader) throws IOException
	{
		if (fieldParser == null)
		{
			fieldParser = new CSVReader(inReader, ',', '"');
		}
		fieldHeader = fieldParser.readNext();
	}

	/** The next record, or null at the end; blank lines are skipped. */
	public Row getNextRow() throws IOException
	{
		String[] values;
		do
		{
			values = fieldParser.readNext();
		}
		while (values != null && values.length == 1 && values[0].isEmpty());
		return values == null ? null : new Row(fieldHeader, values);
	}
}
