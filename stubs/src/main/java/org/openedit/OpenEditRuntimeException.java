/* Stand-in for the host framework: an unchecked wrapper. */
package org.openedit;

public class OpenEditRuntimeException extends RuntimeException
{
	public OpenEditRuntimeException(Throwable inCause)
	{
		super(inCause);
	}
}
