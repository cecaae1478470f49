/* Stand-in for the host framework: writes CSV rows, one String[] a call, through Apache Commons CSV. */
package org.entermediadb.asset.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class CSVWriter
{
	protected CSVPrinter fieldPrinter;

	public CSVWriter(Writer inWriter)
	{
		try
		{
			fieldPrinter = new CSVPrinter(inWriter, CSVFormat.DEFAULT);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	public void writeNext(String[] inRow)
	{
		try
		{
			fieldPrinter.printRecord((Object[]) inRow);
		}
		catch (IOException ex)
		{
			throw new UncheckedIOException(ex);
		}
	}

	public void close() throws IOException
	{
		fieldPrinter.close();
	}
}
