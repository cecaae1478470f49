/* Stand-in for the host framework: a held lock on a path. */
package org.openedit.locks;

public class Lock
{
	protected String fieldPath;
	protected String fieldOwner;

	public Lock(String inPath, String inOwner)
	{
		fieldPath = inPath;
		fieldOwner = inOwner;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public String getOwner()
	{
		return fieldOwner;
	}
}
