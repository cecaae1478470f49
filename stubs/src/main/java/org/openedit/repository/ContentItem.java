/* Stand-in for the host framework: a file or folder held by a repository. */
package org.openedit.repository;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public abstract class ContentItem
{
	protected String fieldPath;
	protected String fieldAbsolutePath;
	protected String fieldAuthor;
	protected String fieldMessage;

	public String getPath()
	{
		return fieldPath;
	}

	public void setPath(String inPath)
	{
		fieldPath = inPath;
	}

	public String getAbsolutePath()
	{
		return fieldAbsolutePath;
	}

	public void setAbsolutePath(String inPath)
	{
		fieldAbsolutePath = inPath;
	}

	public String getName()
	{
		String path = getPath();
		if (path == null)
		{
			return null;
		}
		if (path.endsWith("/") && path.length() > 1)
		{
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getAuthor()
	{
		return fieldAuthor;
	}

	public void setAuthor(String inAuthor)
	{
		fieldAuthor = inAuthor;
	}

	public String getMessage()
	{
		return fieldMessage;
	}

	public void setMessage(String inMessage)
	{
		fieldMessage = inMessage;
	}

	public abstract boolean exists();

	public abstract boolean isFolder();

	public abstract InputStream getInputStream() throws RepositoryException;

	public abstract long getLength();

	public abstract long getLastModified();

	public OutputStream getOutputStream() throws RepositoryException
	{
		throw new RepositoryException("Not writable: " + getPath());
	}

	public boolean isWritable()
	{
		return false;
	}

	public Date lastModified()
	{
		return new Date(getLastModified());
	}

	public String toString()
	{
		return getPath();
	}
}
