/* Stand-in for the host framework: a ContentItem backed by a file. */
package org.openedit.repository.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openedit.repository.ContentItem;
import org.openedit.repository.RepositoryException;

public class FileItem extends ContentItem
{
	protected File fieldFile;

	public FileItem()
	{
	}

	public FileItem(String inPath, File inFile)
	{
		setPath(inPath);
		setFile(inFile);
	}

	public File getFile()
	{
		return fieldFile;
	}

	public void setFile(File inFile)
	{
		fieldFile = inFile;
		setAbsolutePath(inFile.getAbsolutePath());
	}

	public boolean exists()
	{
		return fieldFile.exists();
	}

	public boolean isFolder()
	{
		return fieldFile.isDirectory();
	}

	public boolean isWritable()
	{
		return true;
	}

	public long getLength()
	{
		return fieldFile.length();
	}

	public long getLastModified()
	{
		return fieldFile.lastModified();
	}

	public InputStream getInputStream() throws RepositoryException
	{
		try
		{
			return new FileInputStream(fieldFile);
		}
		catch (IOException ex)
		{
			throw new RepositoryException("Could not read " + fieldFile, ex);
		}
	}

	public OutputStream getOutputStream() throws RepositoryException
	{
		try
		{
			fieldFile.getParentFile().mkdirs();
			return new FileOutputStream(fieldFile);
		}
		catch (IOException ex)
		{
			throw new RepositoryException("Could not write " + fieldFile, ex);
		}
	}
}
