/* Stand-in for the host framework: reads CSV rows, one String[] a call, through Apache Commons CSV. */
package org.entermediadb.asset.util;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Iterator;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class CSVReader
{
	protected Iterator<CSVRecord> fieldRows;

	public CSVReader(Reader inReader, char inSeparator, char inQuote)
	{
		try
		{
			fieldRows = CSVFormat.DEFAULT.builder().setDelimiter(inSeparator).setQuote(inQuote).get().parse(inReader).iterator();
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	/** The next row's cells, or null after the last row. */
	public String[] readNext() throws IOException
	{
		if (!fieldRows.hasNext())
		{
			return null;
		}
		return fieldRows.next().values();
	}
}
