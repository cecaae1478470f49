/*
 * Stand-in for the host framework: the module that finds the request's catalog ("catalogid", else "testbenchid")
 * and its media archive, and saves a record of the request.
 */
package org.entermediadb.asset.modules;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;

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

	/**
	 * Saves the record of the request's "searchtype" and "id" (a new one when there is none with that id), with
	 * the values of its "field" parameters ("<field>.value", else "<field>"), and leaves it as the page value "data".
	 */
	public void saveData(WebPageRequest inReq)
	{
		Searcher searcher = getMediaArchive(inReq).getSearcher(inReq.findValue("searchtype"));
		String id = inReq.getRequestParameter("id");
		Data data = id == null ? null : (Data) searcher.searchById(id);
		if (data == null)
		{
			data = searcher.createNewData();
			data.setId(id);
		}
		searcher.updateData(inReq, inReq.getRequestParameters("field"), data);
		searcher.saveData(data, inReq.getUser());
		inReq.putPageValue("data", data);
	}
}
