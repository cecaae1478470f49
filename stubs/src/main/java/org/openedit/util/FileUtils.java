/* Stand-in for the host framework: file helpers. */
package org.openedit.util;

import java.io.Closeable;

public class FileUtils
{
	/** Closes the stream or reader, ignoring null and any failure to close. */
	public static void safeClose(Closeable inCloseable)
	{
		if (inCloseable == null)
		{
			return;
		}
		try
		{
			inCloseable.close();
		}
		catch (Exception ex)
		{
			// closing is best effort
		}
	}
}
