/*
 * Indexes pods in Elasticsearch and builds full Pod objects from index hits, folders and related
 * records. loadPod is the central read: it checks a per-catalog cache keyed by catalogId+"pod",
 * then the index, recreates a missing pod folder, attaches the template, and adds test plans from
 * class activities before caching. Saving indexes the pod, rewrites its folder settings and asks
 * TestBench to create its folder. Deleting removes the index entry and moves the folder into an
 * archive. reIndexAll rebuilds the index from the pod folders found on disk.
 */
package org.elneno.testbench.pod;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.SearchHitData;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class PodSearcher extends BaseElasticSearcher
{
	protected PageManager pageManager;
	protected TestBench testBench;

	protected ModuleManager moduleManager;
	protected IntCounter intCounter;

	protected CacheManager cacheManager;
	
	protected XmlUtil xmlUtil;

	@Override
	public CacheManager getCacheManager()
	{
		return cacheManager;
	}

	public void setCacheManager(CacheManager cacheManager)
	{
		this.cacheManager = cacheManager;
	}

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		xmlUtil = inXmlUtil;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	private static final Log log = LogFactory.getLog(PodSearcher.class);
	
	/**
	 * hh is the 12-hour field, so 14:30 formats as 02:30 with no AM/PM marker.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

	public PageManager getPageManager()
	{
		return pageManager;
	}

	public void setPageManager(PageManager pageManager)
	{
		this.pageManager = pageManager;
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return moduleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		moduleManager = inModuleManager;
	}

	public void setTestBench(TestBench testBench)
	{
		this.testBench = testBench;
	}

	public TestBench getTestBench()
	{
		// Resolved from the module manager on first use and kept afterwards, unless setTestBench
		// already supplied one.
		if (testBench == null)
			testBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		return testBench;
	}

	@Override
	public void clearIndex()
	{
	}

	/**
	 * A search hit is reloaded as a full Pod so its folder can be archived, then deleted from the
	 * index; a null reload ends here.
	 */
	@Override
	public void delete(Data data, User inUser) 
	{	
		log.info(data.getClass());
		
		// The original object is kept for the index delete, because data may be replaced by the
		// reloaded Pod.
		Data hit = data;
		if(data instanceof SearchHitData)
		{
			data = loadPod(data.getId());
		}
		// The index entry is removed before the null check, so the hit is deleted even when the
		// pod cannot be reloaded.
		super.delete(hit, inUser);
	
		if(data == null)
		{
			return;
		}
		
		if (data instanceof Pod)
		{
			String path = getPathToPod(data.getId());

			// The archive path uses the TestBench catalog id, while the source path uses its
			// application id; e.g. pod p1 moves from /<appId>/pods/p1 to
			// /<catalogId>/archive/pods/p1.
			Page finalpath = getPageManager().getPage("/" + getTestBench().getCatalogId() + "/archive/pods/" + data.getId());

			// move the pod folder into the archive
			Page page = getPageManager().getPage(path);
			getPageManager().movePage(page, finalpath);

			// remove from cache
			getCacheManager().clear(getCatalogId() + "pod");
		}
	}

	@Override
	public void deleteAll(User inUser)
	{
		try
		{
			// Each hit goes through delete, so every pod folder is archived as well.
			Iterator iterator = getAllHits().iterator();
			while (iterator.hasNext())
			{

				Data pod = (Data) iterator.next();
				delete(pod, inUser);

			}

		}
		catch (Exception e)
		{
			
		}
		finally
		{
			// Runs in finally, so the index-wide delete happens even when a per-pod delete throws.
			super.deleteAll(inUser);
		}

	}

	@Override
	public void saveAllData(Collection<Data> all, User inUser)
	{
		Iterator iterator = all.iterator();
		while (iterator.hasNext())
		{
			Data data = (Data) iterator.next();
			saveData(data);
		}
	}

	@Override
	public void saveData(Data data, User inUser)
	{
		// Data that is not a Pod is ignored, so it is neither indexed nor given a folder.
		if (data instanceof Pod)
		{

			Pod group = (Pod) data;
			if(group.getId() == null)
			{

			}
			// then add it to index
			Collection toindex = new ArrayList();
			toindex.add(data);
			updateIndex(toindex, null);

			// create folder structure
			validateFolder(group, true);

			savePod(group);

		}

	}

	public void savePod(Pod pod)
	{

		TestBench bench = getTestBench();

		String id = pod.getId();

		validateFolder(pod, false);

		// add Pod to search index
		Collection groups = new ArrayList();
		groups.add(pod);
		updateIndex(groups, null);

		// createPodFolder runs only after the folder settings and the index are updated.
		bench.createPodFolder(pod);
	}

	public void validateFolder(Data pod, boolean force)
	{
		getPodManager().validateFolder(pod, force);
	}

	public PodManager getPodManager()
	{
		return (PodManager) getModuleManager().getBean(getCatalogId(), "podManager");
	}

	public Pod loadPod(String podId)
	{
		if(podId == null)
		{
			return null;
		}
		
		// A cache hit returns the same Pod instance to every caller, so changes made to it show in
		// later loads until the cache is cleared.
		Pod group = (Pod) getCacheManager().get(getCatalogId() + "pod", podId);
		if (group != null)
		{
			return group;
		}

		// super is required here: this class's searchById calls loadPod, so calling it without
		// super would recurse.
		Data groupinfo = (Data) super.searchById(podId);
		if (groupinfo == null)
		{
			return  null;
		}
		
		group = new Pod();
		// Copies the index properties into a fresh Pod; the template and test plans are attached
		// below and are not read from the index.
		group.getProperties().putAll(groupinfo.getProperties());
		group.setId(groupinfo.getId());
		

		TestBench bench = getTestBench();
		String groupfolder = getPathToPod(podId);
		Page grouppage = getPageManager().getPage(groupfolder);
		if (!grouppage.exists())
		{
			// A missing folder is recreated with forced settings during a load, so a read can
			// write to the page tree.
			validateFolder(group, true);
		}
		
		HitTracker plans = null;
		Data template = null;
		String templateid = group.get("podtemplate");
		if(templateid != null && templateid.trim().length() != 0)
		{
			template = bench.getData("podtemplate", templateid);
			// With a template, the or() query matches modules linked to either the template or
			// this pod, sorted by order.
			plans = getSearcherManager().getSearcher(getCatalogId(), "podmodules").query().or().sort("order").match("podtemplate", templateid).match("pod", podId).search();
			
			group.setTemplate(template);
		}
		else
		{
			plans = getSearcherManager().getSearcher(getCatalogId(), "podmodules").query().sort("order").match("pod", podId).search();
		}
		
		// test plans attached to the pod through class activities
		HitTracker extraplans = getSearcherManager().getSearcher(getCatalogId(), "classactivities").query().sort("order").match("pod", podId).search();
		
		
		
		for (Iterator iterator = extraplans.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			// Each class activity names its plan in the testplan field; unknown ids give null and
			// are skipped, and adding straight to the list bypasses addTestPlan's duplicate check.
			TestPlan plan = getTestBench().getTestPlan(hit.get("testplan"));
			if (plan != null)
			{
				group.getTestPlans().add(plan);
			}
			
		}

		// Cached under the pod id, so later loadPod and searchById calls skip the index, folder
		// and plan work.
		getCacheManager().put(getCatalogId() + "pod", group.getId(), group);
		return group;
	}

	private String getPathToPod(String podId) {
		return  "/"  + getTestBench().getApplicationId()  + "/pods/" + podId;
	}

	public XmlUtil getXmlUtil()
	{
		if (xmlUtil == null)
		{
			xmlUtil = new XmlUtil();
		}
		return xmlUtil;
	}
	@Override
	public Data createNewData()
	{
		Pod tmp = new Pod();
		
		return new Pod();
	}

	private String extractId(String  podPath)
	{
		// Takes the text after the last slash, e.g. /bench/pods/p7 gives p7; a path ending in a
		// slash gives an empty id.
		return podPath.substring( podPath.lastIndexOf("/") + 1, podPath.length() );
	}
	@Override
	public Data searchById(String id) {
		return loadPod(id);
	}

	@Override
	public void reIndexAll()
	{
		// The cache is cleared first so that every loadPod below rebuilds from the index and
		// folders.
		getCacheManager().clear(getCatalogId() + "pod");
		
		// Pods are found as folders on disk; a folder with no index entry makes loadPod return
		// null and is left out.
		List paths = getPageManager().getChildrenPaths("/" + getTestBench().getApplicationId() + "/pods/", true);
		List allgroups = new ArrayList();

		for (Iterator iterator = paths.iterator(); iterator.hasNext();)
		{
			String grouppath = (String) iterator.next();	
			Page p = getPageManager().getPage(grouppath);
			if(p.isFolder())
			{
				String id = extractId(grouppath);
				Pod group = loadPod(id);
				if(group != null)
				{
					allgroups.add(group);
				} 
				
				
			}
			
		}

		updateIndex(allgroups, null);

	}

	public HitTracker getAllHits(WebPageRequest req)
	{
		SearchQuery query = createSearchQuery();
		query.addMatches("id", "*");
		HitTracker hits = search(query);
		return hits;
	}
	
	

	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();
	}

	public void clear()
	{
		// Drops every cached pod for this catalog; the next loadPod rebuilds from the index.
		getCacheManager().clear(getCatalogId() + "pod");
	}
	
}
