/* Stand-in for the Gradle Tooling API: a build that could not run or failed. */
package org.gradle.tooling;

public class GradleConnectionException extends RuntimeException
{
	public GradleConnectionException(String inMessage)
	{
		super(inMessage);
	}

	public GradleConnectionException(String inMessage, Throwable inCause)
	{
		super(inMessage, inCause);
	}
}
