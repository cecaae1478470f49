/*
 * Stand-in for the host framework: the manager of a catalog's path events, which gives the page
 * manager and request utilities that event code renders pages with. The stand-in loads and schedules
 * no path events, so clear() has no loaded events to drop.
 */
package org.entermediadb.events;

import org.openedit.ModuleManager;
import org.openedit.page.manage.PageManager;
import org.openedit.util.RequestUtils;

public class PathEventManager
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected RequestUtils fieldRequestUtils;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/** The "pageManager" bean, unless one was set. */
	public PageManager getPageManager()
	{
		if (fieldPageManager == null && getModuleManager() != null)
		{
			fieldPageManager = (PageManager) getModuleManager().getBean("pageManager");
		}
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/** The "requestUtils" bean, unless one was set. */
	public RequestUtils getRequestUtils()
	{
		if (fieldRequestUtils == null && getModuleManager() != null)
		{
			fieldRequestUtils = (RequestUtils) getModuleManager().getBean("requestUtils");
		}
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	/** Drops loaded path events so they are read again; the stand-in holds none. */
	public void clear()
	{
	}
}
