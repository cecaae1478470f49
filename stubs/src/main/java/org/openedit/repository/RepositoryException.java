/* Stand-in for the host framework: a failure in a repository. */
package org.openedit.repository;

public class RepositoryException extends RuntimeException
{
	public RepositoryException(String inMessage)
	{
		super(inMessage);
	}

	public RepositoryException(String inMessage, Throwable inCause)
	{
		super(inMessage, inCause);
	}
}
