/* Stand-in for the host framework: a path of the web app, its content and the settings of its folders and itself. */
package org.openedit.page;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;

public class Page
{
	protected String fieldPath;
	protected PageManager fieldPageManager;
	protected ContentItem fieldContentItem;
	/** Folder settings from the root down, then the page's own. */
	protected List<PageSettings> fieldSettingsChain;

	public Page(String inPath, PageManager inManager, ContentItem inItem, List<PageSettings> inChain)
	{
		fieldPath = inPath;
		fieldPageManager = inManager;
		fieldContentItem = inItem;
		fieldSettingsChain = inChain;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public String getName()
	{
		String path = fieldPath.endsWith("/") && fieldPath.length() > 1 ? fieldPath.substring(0, fieldPath.length() - 1) : fieldPath;
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPageName()
	{
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	public String getParentPath()
	{
		String path = fieldPath.endsWith("/") && fieldPath.length() > 1 ? fieldPath.substring(0, fieldPath.length() - 1) : fieldPath;
		int slash = path.lastIndexOf('/');
		return slash <= 0 ? "/" : path.substring(0, slash);
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public ContentItem getContentItem()
	{
		return fieldContentItem;
	}

	public void setContentItem(ContentItem inItem)
	{
		fieldContentItem = inItem;
	}

	public boolean exists()
	{
		return fieldContentItem != null && fieldContentItem.exists();
	}

	public boolean isFolder()
	{
		return fieldContentItem != null && fieldContentItem.isFolder();
	}

	public boolean isBinary()
	{
		String mime = getMimeType();
		return !(mime.startsWith("text/") || mime.contains("json") || mime.contains("xml") || mime.contains("javascript"));
	}

	public long length()
	{
		return fieldContentItem == null ? 0 : fieldContentItem.getLength();
	}

	public String getMimeType()
	{
		String name = getName().toLowerCase();
		if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
		if (name.endsWith(".json")) return "application/json";
		if (name.endsWith(".xml") || name.endsWith(".xconf")) return "text/xml";
		if (name.endsWith(".js")) return "text/javascript";
		if (name.endsWith(".css")) return "text/css";
		if (name.endsWith(".txt") || name.endsWith(".md") || name.endsWith(".groovy") || name.endsWith(".py")) return "text/plain";
		if (name.endsWith(".pdf")) return "application/pdf";
		if (name.endsWith(".png")) return "image/png";
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".flac")) return "audio/flac";
		return "application/octet-stream";
	}

	public String getCharacterEncoding()
	{
		String encoding = getProperty("encoding");
		return encoding == null ? "UTF-8" : encoding;
	}

	public InputStream getInputStream()
	{
		return fieldContentItem.getInputStream();
	}

	public Reader getReader()
	{
		if (!exists())
		{
			return null;
		}
		return new InputStreamReader(getInputStream(), StandardCharsets.UTF_8);
	}

	public String getContent()
	{
		if (!exists())
		{
			return null;
		}
		try (InputStream in = getInputStream())
		{
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
		catch (IOException ex)
		{
			throw new OpenEditException(ex);
		}
	}

	public List<PageSettings> getSettingsChain()
	{
		return fieldSettingsChain;
	}

	/** The page's own settings file. */
	public PageSettings getPageSettings()
	{
		return fieldSettingsChain.get(fieldSettingsChain.size() - 1);
	}

	/** The innermost value of the property in the page's settings or its folders'. */
	public String getProperty(String inName)
	{
		for (int i = fieldSettingsChain.size() - 1; i >= 0; i--)
		{
			PageProperty property = fieldSettingsChain.get(i).getProperty(inName);
			if (property != null)
			{
				return property.getValue();
			}
		}
		return null;
	}

	public String getProperty(String inName, String inLanguage)
	{
		if (inLanguage != null)
		{
			String value = getProperty(inName + "_" + inLanguage);
			if (value != null)
			{
				return value;
			}
		}
		return getProperty(inName);
	}

	public String get(String inName)
	{
		return getProperty(inName);
	}

	public boolean isPropertyTrue(String inName)
	{
		return Boolean.parseBoolean(getProperty(inName));
	}

	/** Path-actions of the folders and the page, outer first, then the page's page-actions. */
	public List<PageAction> getActions()
	{
		List<PageAction> actions = new ArrayList<PageAction>();
		for (PageSettings settings : fieldSettingsChain)
		{
			actions.addAll(settings.getPathActions());
		}
		actions.addAll(getPageSettings().getPageActions());
		return actions;
	}

	public Permission getPermission(String inName)
	{
		for (int i = fieldSettingsChain.size() - 1; i >= 0; i--)
		{
			String rule = fieldSettingsChain.get(i).getPermissions().get(inName);
			if (rule != null)
			{
				return new Permission(inName, rule);
			}
		}
		return new Permission(inName, null);
	}

	/** Writes the page's content, rendered when it is a text page. */
	public void generate(WebPageRequest inReq, Output inOut)
	{
		getPageManager().getEngine().render(this, inReq, inOut.getWriter());
	}

	public String toString()
	{
		return fieldPath;
	}

	/** The generator bean id named by the page's settings or, failing that, by its folders' (innermost first); null when none. */
	public String getGenerator()
	{
		for (int i = fieldSettingsChain.size() - 1; i >= 0; i--)
		{
			if (fieldSettingsChain.get(i).getGenerator() != null)
			{
				return fieldSettingsChain.get(i).getGenerator();
			}
		}
		return null;
	}
}
