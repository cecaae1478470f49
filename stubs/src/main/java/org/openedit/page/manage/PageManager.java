/*
 * Stand-in for the host framework: the web app's files as pages. A path /<app>/... that has no file of its
 * own is read from /WEB-INF/base/<app>/...; settings come from _site.xconf in each folder and <page>.xconf.
 * A path under a mounted repository is read from, listed by and saved to that repository.
 */
package org.openedit.page.manage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.page.PageSettingsManager;
import org.openedit.repository.ContentItem;
import org.openedit.repository.Repository;
import org.openedit.repository.RepositoryManager;
import org.openedit.repository.filesystem.FileRepository;
import org.openedit.servlet.OpenEditEngine;

public class PageManager
{
	public static final String BASE = "/WEB-INF/base";
	protected File fieldRoot;
	protected RepositoryManager fieldRepositoryManager = new RepositoryManager();
	protected PageSettingsManager fieldPageSettingsManager = new PageSettingsManager();
	protected OpenEditEngine fieldEngine;

	public PageManager(File inRoot)
	{
		fieldRoot = inRoot;
		fieldRepositoryManager.addRepository(new FileRepository("/", inRoot.getAbsolutePath()));
	}

	public File getRoot()
	{
		return fieldRoot;
	}

	public OpenEditEngine getEngine()
	{
		return fieldEngine;
	}

	public void setEngine(OpenEditEngine inEngine)
	{
		fieldEngine = inEngine;
	}

	public RepositoryManager getRepositoryManager()
	{
		return fieldRepositoryManager;
	}

	/** The web app's content, each path read from the repository mounted there. */
	public Repository getRepository()
	{
		return new Repository()
		{
			public String getPath()
			{
				return "/";
			}

			public void setPath(String inPath)
			{
			}

			public ContentItem get(String inPath)
			{
				return fieldRepositoryManager.findRepository(inPath).get(inPath);
			}

			public ContentItem getStub(String inPath)
			{
				return fieldRepositoryManager.findRepository(inPath).getStub(inPath);
			}

			public boolean doesExist(String inPath)
			{
				return fieldRepositoryManager.findRepository(inPath).doesExist(inPath);
			}

			public List getChildrenNames(String inParent)
			{
				return fieldRepositoryManager.findRepository(inParent).getChildrenNames(inParent);
			}
		};
	}

	public PageSettingsManager getPageSettingsManager()
	{
		return fieldPageSettingsManager;
	}

	protected String normalize(String inPath)
	{
		String path = inPath.replace('\\', '/');
		if (!path.startsWith("/"))
		{
			path = "/" + path;
		}
		while (path.contains("//"))
		{
			path = path.replace("//", "/");
		}
		return path;
	}

	protected boolean hasBase(String inPath)
	{
		return !inPath.startsWith("/WEB-INF") && inPath.length() > 1;
	}

	public ContentItem getContent(String inPath)
	{
		String path = normalize(inPath);
		ContentItem item = fieldRepositoryManager.findRepository(path).get(path);
		if (!item.exists() && hasBase(path))
		{
			ContentItem base = fieldRepositoryManager.findRepository(BASE + path).get(BASE + path);
			if (base.exists())
			{
				return base;
			}
		}
		return item;
	}

	public Page getPage(String inPath)
	{
		String path = normalize(inPath);
		return withFallback(new Page(path, this, getContent(path), loadSettingsChain(path)));
	}

	public Page getPage(String inPath, boolean inLoggedIn)
	{
		return getPage(inPath);
	}

	protected List<PageSettings> loadSettingsChain(String inPath)
	{
		List<PageSettings> chain = new ArrayList<PageSettings>();
		String[] parts = inPath.substring(1).split("/");
		boolean folder = inPath.endsWith("/") || getContent(inPath).isFolder();
		int folders = folder ? parts.length : parts.length - 1;
		String dir = "";
		addSettings(chain, "/_site.xconf");
		for (int i = 0; i < folders; i++)
		{
			if (!parts[i].isEmpty())
			{
				dir = dir + "/" + parts[i];
				addSettings(chain, dir + "/_site.xconf");
			}
		}
		if (!folder)
		{
			String own = settingsPath(inPath);
			PageSettings settings = new PageSettings(own, new File(fieldRoot, own));
			if (!settings.exists() && hasBase(own) && new File(fieldRoot, BASE + own).exists())
			{
				settings = new PageSettings(BASE + own, new File(fieldRoot, BASE + own));
			}
			chain.add(settings);
		}
		return chain;
	}

	protected void addSettings(List<PageSettings> inChain, String inPath)
	{
		if (hasBase(inPath) && !"/_site.xconf".equals(inPath))
		{
			File base = new File(fieldRoot, BASE + inPath);
			if (base.exists())
			{
				inChain.add(new PageSettings(BASE + inPath, base));
			}
		}
		inChain.add(new PageSettings(inPath, new File(fieldRoot, inPath)));
	}

	protected String settingsPath(String inPath)
	{
		int dot = inPath.lastIndexOf('.');
		int slash = inPath.lastIndexOf('/');
		return (dot > slash ? inPath.substring(0, dot) : inPath) + ".xconf";
	}

	/** Every path inside the folder, its folders included (the tests of each user are read this way). */
	public List getChildrenPaths(String inPath)
	{
		return getChildrenPaths(inPath, true);
	}

	/** The paths inside a folder, from the folder and from its base; folders too when asked. */
	public List getChildrenPaths(String inPath, boolean inIncludeFolders)
	{
		String path = normalize(inPath);
		if (!path.endsWith("/"))
		{
			path = path + "/";
		}
		TreeSet<String> children = new TreeSet<String>();
		addChildren(children, path, path);
		if (hasBase(path))
		{
			addChildren(children, BASE + path, path);
		}
		List<String> list = new ArrayList<String>();
		for (String child : children)
		{
			if (inIncludeFolders || !getContent(child).isFolder())
			{
				list.add(child);
			}
		}
		return list;
	}

	/** A repository is asked with the folder's path without its last "/"; it may name each child by its whole path. */
	protected void addChildren(TreeSet<String> inChildren, String inFolder, String inAs)
	{
		String folder = inFolder.length() > 1 ? inFolder.substring(0, inFolder.length() - 1) : inFolder;
		Repository repository = fieldRepositoryManager.findRepository(folder);
		if (!repository.doesExist(folder))
		{
			return;
		}
		for (Object name : repository.getChildrenNames(folder))
		{
			String child = String.valueOf(name);
			inChildren.add(inAs + child.substring(child.lastIndexOf('/') + 1));
		}
	}

	/** Saves the page's content; a page whose path ends with "/" is a folder, which is made. */
	public void putPage(Page inPage)
	{
		ContentItem item = inPage.getContentItem();
		if (inPage.getPath().endsWith("/"))
		{
			new File(item.getAbsolutePath()).mkdirs();
			return;
		}
		Repository mounted = fieldRepositoryManager.findRepository(inPage.getPath());
		if (!"/".equals(mounted.getPath()) && mounted instanceof FileRepository)
		{
			((FileRepository) mounted).put(item);
			return;
		}
		try (InputStream in = item.getInputStream(); OutputStream out = saveToStream(inPage))
		{
			IOUtils.copy(in, out);
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not save " + inPage.getPath(), ex);
		}
	}

	public OutputStream saveToStream(Page inPage)
	{
		String path = inPage.getPath();
		return fieldRepositoryManager.findRepository(path).get(path).getOutputStream();
	}

	public void removePage(Page inPage)
	{
		Repository repository = fieldRepositoryManager.findRepository(inPage.getPath());
		if (repository instanceof FileRepository)
		{
			((FileRepository) repository).remove(inPage.getPath());
		}
	}

	public void copyPage(Page inFrom, Page inTo)
	{
		try (InputStream in = inFrom.getInputStream(); OutputStream out = saveToStream(inTo))
		{
			IOUtils.copy(in, out);
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not copy " + inFrom.getPath(), ex);
		}
	}

	public void movePage(Page inFrom, Page inTo)
	{
		File from = new File(inFrom.getContentItem().getAbsolutePath());
		File to = new File(fieldRoot, inTo.getPath());
		to.getParentFile().mkdirs();
		if (!from.renameTo(to))
		{
			throw new OpenEditException("Could not move " + inFrom.getPath() + " to " + inTo.getPath());
		}
	}

	public void clearCache(Page inPage)
	{
		// pages are read fresh on each getPage
	}

	/**
	 * A page missing from a folder whose _site.xconf names a "fallbackdirectory" (where ${x} is the page
	 * property x) is read from that directory: its content, with the settings of its folders there and its own.
	 */
	protected Page withFallback(Page inPage)
	{
		List<PageSettings> chain = inPage.getSettingsChain();
		for (int i = chain.size() - 1; i >= 0 && !inPage.exists(); i--)
		{
			PageProperty fallback = chain.get(i).getProperty("fallbackdirectory");
			String site = chain.get(i).getPath();
			if (fallback == null || !site.endsWith("/_site.xconf"))
			{
				continue;
			}
			String folder = site.substring(site.startsWith(BASE) ? BASE.length() : 0, site.lastIndexOf('/'));
			Matcher names = Pattern.compile("\\$\\{(\\w+)\\}").matcher(fallback.getValue());
			StringBuffer directory = new StringBuffer();
			while (names.find())
			{
				names.appendReplacement(directory, Matcher.quoteReplacement(String.valueOf(inPage.getProperty(names.group(1)))));
			}
			names.appendTail(directory);
			Page found = getPage(directory + inPage.getPath().substring(folder.length()));
			if (!found.exists())
			{
				return inPage;
			}
			List<PageSettings> merged = new ArrayList<PageSettings>(chain);
			for (PageSettings settings : found.getSettingsChain())
			{
				if (settings.getPath().startsWith(directory + "/") || settings.getPath().startsWith(BASE + directory + "/"))
				{
					merged.add(settings);
				}
			}
			return new Page(inPage.getPath(), this, found.getContentItem(), merged);
		}
		return inPage;
	}
}
