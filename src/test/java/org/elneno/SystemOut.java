/*
 * Swaps standard out for an in-memory stream while the runnable runs, then returns what it printed
 * as UTF-8 text.
 */
package org.elneno;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Captures what a main prints on standard out. */
public class SystemOut
{
	public static String capture(Runnable inRun)
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try
		{
			inRun.run();
		}
		finally
		{
			// Restored in finally, so a runnable that throws still gives back the real stream.
			System.setOut(old);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}
}
