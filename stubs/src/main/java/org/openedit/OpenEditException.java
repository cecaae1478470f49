/* Stand-in for the host framework: the general unchecked failure. */
package org.openedit;

public class OpenEditException extends RuntimeException
{
	public OpenEditException(String inMessage)
	{
		super(inMessage);
	}

	public OpenEditException(Throwable inCause)
	{
		super(inCause);
	}

	public OpenEditException(String inMessage, Throwable inCause)
	{
		super(inMessage, inCause);
	}
}
