/* Stand-in for the host framework: a script file of the web app; its type is the file's extension ("groovy", "py"). */
package org.entermediadb.scripts;

import org.openedit.page.Page;
import org.openedit.util.PathUtilities;

public class Script
{
	protected Page fieldPage;

	public Script(Page inPage)
	{
		fieldPage = inPage;
	}

	public Page getPage()
	{
		return fieldPage;
	}

	public String getType()
	{
		return PathUtilities.extractPageType(fieldPage.getPath());
	}

	/** The script's source, read from its page; null when the page does not exist. */
	public String getScriptText()
	{
		return fieldPage.getContent();
	}

	public String toString()
	{
		return fieldPage.getPath();
	}
}
