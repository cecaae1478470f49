/*
 * Stand-in for the host framework: walks a folder of the web app (and its /WEB-INF/base twin, as the
 * PageManager lists it), handing each folder to processDir and each file whose name fits the include
 * patterns ("*.html, *.txt"; none means every file) to processFile. Subfolders are walked when recursive.
 * The count is what processFile implementations add with incrementCount.
 */
package org.openedit.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;

public abstract class PathProcessor
{
	protected String fieldRootPath;
	protected boolean fieldRecursive = true;
	protected String fieldIncludeMatches;
	protected List<Pattern> fieldIncludePatterns;
	protected PageManager fieldPageManager;
	protected int fieldExecCount;

	public String getRootPath()
	{
		return fieldRootPath;
	}

	public void setRootPath(String inRootPath)
	{
		fieldRootPath = inRootPath;
	}

	public boolean isRecursive()
	{
		return fieldRecursive;
	}

	public void setRecursive(boolean inRecursive)
	{
		fieldRecursive = inRecursive;
	}

	public String getIncludeMatches()
	{
		return fieldIncludeMatches;
	}

	/** Comma separated file name patterns, where * is any text and ? one character. */
	public void setIncludeMatches(String inIncludeMatches)
	{
		fieldIncludeMatches = inIncludeMatches;
		fieldIncludePatterns = null;
		if (inIncludeMatches == null)
		{
			return;
		}
		List<Pattern> patterns = new ArrayList<Pattern>();
		for (String glob : inIncludeMatches.split(","))
		{
			String trimmed = glob.trim();
			if (trimmed.isEmpty())
			{
				continue;
			}
			StringBuilder regex = new StringBuilder();
			for (char c : trimmed.toCharArray())
			{
				if (c == '*')
				{
					regex.append(".*");
				}
				else if (c == '?')
				{
					regex.append('.');
				}
				else
				{
					regex.append(Pattern.quote(String.valueOf(c)));
				}
			}
			patterns.add(Pattern.compile(regex.toString()));
		}
		fieldIncludePatterns = patterns;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public int getExecCount()
	{
		return fieldExecCount;
	}

	public void incrementCount()
	{
		fieldExecCount++;
	}

	/** Walks the root path. */
	public void process()
	{
		process(getRootPath());
	}

	public void process(String inPath)
	{
		process(getPageManager().getContent(inPath), null);
	}

	/** A folder goes to processDir, then its children; a file goes to processFile when it is accepted. */
	public void process(ContentItem inInput, User inUser)
	{
		if (inInput == null || !inInput.exists())
		{
			return;
		}
		if (inInput.isFolder())
		{
			if (!acceptDir(inInput))
			{
				return;
			}
			processDir(inInput);
			for (Object child : getPageManager().getChildrenPaths(inInput.getPath(), true))
			{
				ContentItem item = getPageManager().getContent((String) child);
				if (item.isFolder() && !isRecursive())
				{
					continue;
				}
				process(item, inUser);
			}
		}
		else if (acceptFile(inInput))
		{
			processFile(inInput, inUser);
		}
	}

	public boolean acceptDir(ContentItem inDir)
	{
		return true;
	}

	/** True when the file's name fits one of the include patterns, or when there are none. */
	public boolean acceptFile(ContentItem inFile)
	{
		if (fieldIncludePatterns == null || fieldIncludePatterns.isEmpty())
		{
			return true;
		}
		String name = inFile.getName();
		for (Pattern pattern : fieldIncludePatterns)
		{
			if (pattern.matcher(name).matches())
			{
				return true;
			}
		}
		return false;
	}

	public void processDir(ContentItem inDir)
	{
	}

	public abstract void processFile(ContentItem inContent, User inUser);
}
