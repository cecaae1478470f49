/* Stand-in for the host framework: copies a reader into a writer, and closes a writer. */
package org.openedit.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

public class OutputFiller
{
	public void fill(Reader inReader, Writer inWriter) throws IOException
	{
		inReader.transferTo(inWriter);
	}

	public void close(Writer inWriter) throws IOException
	{
		inWriter.close();
	}
}
