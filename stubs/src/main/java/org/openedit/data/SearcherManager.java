/*
 * Stand-in for the host framework: one searcher per catalog and search type. The catalog bean
 * "<searchtype>Searcher" is used when one is declared, else a plain BaseElasticSearcher; its records are
 * kept in WEB-INF/data/<catalogid>/<searchtype>.json.
 */
package org.openedit.data;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.manage.PageManager;
import org.openedit.util.Replacer;

public class SearcherManager
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected Map<String, Searcher> fieldSearchers = new HashMap<String, Searcher>();

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public synchronized Searcher getSearcher(String inCatalogId, String inSearchType)
	{
		String key = inCatalogId + "|" + inSearchType;
		Searcher searcher = fieldSearchers.get(key);
		if (searcher == null)
		{
			Object bean = getModuleManager().getBean(inCatalogId, inSearchType + "Searcher");
			BaseElasticSearcher base = bean instanceof BaseElasticSearcher ? (BaseElasticSearcher) bean : new BaseElasticSearcher();
			base.setCatalogId(inCatalogId);
			base.setSearchType(inSearchType);
			if (base.getModuleManager() == null)
			{
				base.setModuleManager(getModuleManager());
			}
			base.setSearcherManager(this);
			base.setDataFile(new File(getPageManager().getRoot(), "WEB-INF/data/" + inCatalogId + "/" + inSearchType + ".json"));
			if (base.getSearchSecurity() == null)
			{
				base.setSearchSecurity((SearchSecurity) getModuleManager().getBean(inCatalogId, inSearchType + "SearchSecurity"));
			}
			searcher = base;
			fieldSearchers.put(key, searcher);
		}
		return searcher;
	}

	public Data getData(String inCatalogId, String inSearchType, String inId)
	{
		return (Data) getSearcher(inCatalogId, inSearchType).searchById(inId);
	}

	public Data getCachedData(String inCatalogId, String inSearchType, String inId)
	{
		return getData(inCatalogId, inSearchType, inId);
	}

	public HitTracker getList(String inCatalogId, String inSearchType)
	{
		return getSearcher(inCatalogId, inSearchType).getAllHits();
	}

	public PropertyDetailsArchive getPropertyDetailsArchive(String inCatalogId)
	{
		return new PropertyDetailsArchive(this, inCatalogId);
	}

	public Replacer getReplacer(String inCatalogId)
	{
		return new Replacer();
	}

	/** Forgets the catalog's searchers, so their files are read again. */
	public synchronized void reloadLoadedSettings(String inCatalogId)
	{
		fieldSearchers.keySet().removeIf(key -> key.startsWith(inCatalogId + "|"));
	}
}
