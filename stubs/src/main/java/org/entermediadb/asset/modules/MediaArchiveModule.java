/* Stand-in for the host framework: the module that finds the request's catalog ("catalogid", else "testbenchid") and its media archive. */
package org.entermediadb.asset.modules;

import org.entermediadb.asset.MediaArchive;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;

public class MediaArchiveModule
{
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public MediaArchive getMediaArchive(WebPageRequest inReq)
	{
		String catalogid = inReq.findValue("catalogid");
		if (catalogid == null)
		{
			catalogid = inReq.findValue("testbenchid");
		}
		return catalogid == null ? null : (MediaArchive) getModuleManager().getBean(catalogid, "mediaArchive");
	}
}
