/* Stand-in for the host framework: a repository over a folder (its external path), mounted at a web app path. */
package org.openedit.repository.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.openedit.repository.ContentItem;
import org.openedit.repository.Repository;
import org.openedit.repository.RepositoryException;

public class FileRepository implements Repository
{
	protected String fieldPath;
	protected String fieldExternalPath;

	public FileRepository()
	{
	}

	public FileRepository(String inPath, String inExternalPath)
	{
		setPath(inPath);
		setExternalPath(inExternalPath);
	}

	public String getPath()
	{
		return fieldPath;
	}

	public void setPath(String inPath)
	{
		fieldPath = inPath;
	}

	public String getExternalPath()
	{
		return fieldExternalPath;
	}

	public void setExternalPath(String inExternalPath)
	{
		fieldExternalPath = inExternalPath;
	}

	protected File toFile(String inPath)
	{
		String relative = inPath;
		if (!"/".equals(getPath()) && inPath.startsWith(getPath()))
		{
			relative = inPath.substring(getPath().length());
		}
		return new File(getExternalPath(), relative);
	}

	public ContentItem get(String inPath) throws RepositoryException
	{
		return new FileItem(inPath, toFile(inPath));
	}

	public ContentItem getStub(String inPath) throws RepositoryException
	{
		return get(inPath);
	}

	public boolean doesExist(String inPath) throws RepositoryException
	{
		return toFile(inPath).exists();
	}

	public void put(ContentItem inContent) throws RepositoryException
	{
		File file = toFile(inContent.getPath());
		file.getParentFile().mkdirs();
		try (InputStream in = inContent.getInputStream(); OutputStream out = new java.io.FileOutputStream(file))
		{
			IOUtils.copy(in, out);
		}
		catch (IOException ex)
		{
			throw new RepositoryException("Could not save " + inContent.getPath(), ex);
		}
	}

	public void remove(String inPath) throws RepositoryException
	{
		FileUtils.deleteQuietly(toFile(inPath));
	}

	public void move(ContentItem inSource, ContentItem inDestination) throws RepositoryException
	{
		File to = toFile(inDestination.getPath());
		to.getParentFile().mkdirs();
		if (!toFile(inSource.getPath()).renameTo(to))
		{
			throw new RepositoryException("Could not move " + inSource.getPath() + " to " + inDestination.getPath());
		}
	}

	public void copy(ContentItem inSource, ContentItem inDestination) throws RepositoryException
	{
		try
		{
			File from = toFile(inSource.getPath());
			File to = toFile(inDestination.getPath());
			if (from.isDirectory())
			{
				FileUtils.copyDirectory(from, to);
			}
			else
			{
				FileUtils.copyFile(from, to);
			}
		}
		catch (IOException ex)
		{
			throw new RepositoryException("Could not copy " + inSource.getPath(), ex);
		}
	}

	public List getChildrenNames(String inParent) throws RepositoryException
	{
		String[] names = toFile(inParent).list();
		List<String> list = names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
		list.sort(null);
		return list;
	}
}
