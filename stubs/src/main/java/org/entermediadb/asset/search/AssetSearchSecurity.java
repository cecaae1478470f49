/*
 * Stand-in for the host framework: the base of an asset searcher's security, with the module manager it is
 * given and the catalog's media archive. The host's own asset permissions are not rebuilt; a subclass says
 * how it narrows the search.
 */
package org.entermediadb.asset.search;

import org.entermediadb.asset.MediaArchive;
import org.openedit.ModuleManager;
import org.openedit.data.SearchSecurity;

public abstract class AssetSearchSecurity implements SearchSecurity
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

	public MediaArchive getMediaArchive(String inCatalogId)
	{
		return (MediaArchive) getModuleManager().getBean(inCatalogId, "mediaArchive");
	}
}
