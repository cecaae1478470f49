/*
 * Stores learning groups in an Elasticsearch index while each group also owns a folder under
 * /<application id>/classes/ whose page settings point at shared class pages. Loading goes through
 * a cache region named catalog id plus learninggroup: a miss reads the index entry, makes sure the
 * folder exists, attaches the class template and activity test plans, then caches the group.
 * Saving indexes the group, writes folder settings and has the TestBench create its pod folder;
 * deleting removes the index entry and archives the folder.
 */
package org.elneno.testbench.learninggroup;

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
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class LearningGroupSearcher extends BaseElasticSearcher
{
	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager cacheTracker)
	{
		fieldCacheManager = cacheTracker;
	}

	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected IntCounter fieldIntCounter;
	protected CacheManager fieldCacheManager;
	protected XmlUtil fieldXmlUtil;

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		fieldXmlUtil = inXmlUtil;
	}

	public DateFormat getDateFormat()
	{
		return fieldDateFormat;
	}

	public void setDateFormat(DateFormat inDateFormat)
	{
		fieldDateFormat = inDateFormat;
	}

	private static final Log log = LogFactory.getLog(LearningGroupSearcher.class);
	protected DateFormat fieldDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	/**
	 * When none was injected, it is fetched from the module manager as the testBench bean for this
	 * searcher's catalog id.
	 */
	public TestBench getTestBench()
	{

		if (fieldTestBench == null)
		{
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	public void clearIndex()
	{
		// don't clear
	}

	public void delete(Data inData, User inUser)
	{
		log.info(inData.getClass());
		// A search hit is replaced by the full group loaded by id so its folder can be archived;
		// the index entry is then removed.
		Data hit = inData;
		if (inData instanceof SearchHitData)
		{
			// Loads before the index delete; null ends the method below.
			inData = loadLearningGroup(inData.getId());

		}
		super.delete(hit, inUser);
		if (inData == null)
		{
			return;
		}
		if (inData instanceof LearningGroup)
		{
			// Move the class folder into the archive instead of removing it
			String path = getPathToLearningGroup(inData.getId());
			// The archive target uses the catalog id while the source folder uses the application
			// id, e.g. group g1 moves from /app/classes/g1 to /cat/archive/classes/g1.
			Page finalpath = getPageManager().getPage("/"+ getTestBench().getCatalogId() + "/archive/classes"  + "/" + inData.getId());
			Page page = getPageManager().getPage(path);
			getPageManager().movePage(page,finalpath);
			// Clears the groups cached under catalog id plus "learninggroup".
			getCacheManager().clear(getCatalogId() + "learninggroup");
		}
	}

	/**
	 * Deletes groups one at a time so each folder is archived; any exception stops the loop and is
	 * dropped, and the finally block still calls super.deleteAll.
	 */
	public void deleteAll(User inUser)
	{
		try
		{
			HitTracker groups = getAllHits();
			Iterator iterator = groups.iterator();
			while (iterator.hasNext())
			{
				Data group = (Data) iterator.next();
				delete(group, inUser);
			}
		}
		catch (Exception e)
		{

		}
		finally
		{

			super.deleteAll(inUser);
		}
	}

	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		Iterator iterator = inAll.iterator();
		while (iterator.hasNext())
		{

			Data data = (Data) iterator.next();
			saveData(data);

		}
	}

	public void saveData(Data inData, User inUser)
	{

		if (inData instanceof LearningGroup)
		{
			LearningGroup group = (LearningGroup) inData;
			if (group.getId() == null)
			{
			}

			// Order: the group is indexed, its folder settings are rewritten with force, then
			// saveLearningGroup validates again without force, indexes once more and creates the
			// pod folder. Data that is not a LearningGroup is ignored.
			List toindex = new ArrayList();
			toindex.add(inData);
			updateIndex(toindex, null);
			validateFolder(group, true);
			saveLearningGroup(group);
		}

	}

	/**
	 * Ensures the folder exists without overwriting existing settings, indexes this one group and
	 * asks the TestBench to create its pod folder.
	 */
	public void saveLearningGroup(LearningGroup inLearningGroup)
	{
		TestBench bench = getTestBench();
		String id = inLearningGroup.getId();
		
			validateFolder(inLearningGroup, false);
	
		List groups = new ArrayList();
		groups.add(inLearningGroup);
		updateIndex(groups, null);
		bench.createPodFolder(inLearningGroup);
		
	}

	/**
	 * Works on /<application id>/classes/<id>/. Without force it acts only on a missing folder,
	 * creating it and writing settings if none exist; with force it rewrites the settings even for
	 * an existing folder. It sets fallbackdirectory to the literal /${applicationid}/class and
	 * classid to the group id, and removes layouttype.
	 */
	public void validateFolder(Data learningGroup, boolean force)
	{
		TestBench bench = getTestBench();
		String deliverytype = (String) learningGroup.get("deliverytype");

		Page groupfolder = getPageManager().getPage("/"+ bench.getApplicationId() + "/classes"  + "/" + learningGroup.getId() + "/");

		if (!groupfolder.exists() || force)
		{
			if (!groupfolder.exists())
			{
				getPageManager().putPage(groupfolder);
			}
			PageSettings settings = groupfolder.getPageSettings();
			if (!settings.exists() || force)
			{
				PageProperty property = new PageProperty("fallbackdirectory");
				property.setValue("/${applicationid}/class");
				PageProperty id = new PageProperty("classid");
				id.setValue(learningGroup.getId());
				groupfolder.getPageSettings().putProperty(property);
				groupfolder.getPageSettings().putProperty(id);
				groupfolder.getPageSettings().removeProperty("layouttype");
				getPageManager().getPageSettingsManager().saveSetting(groupfolder.getPageSettings());

			}

		}
	}

	/**
	 * Cached groups are returned unchanged, so a changed index entry is not seen until the cache
	 * region is cleared.
	 */
	public LearningGroup loadLearningGroup(String inLearningGroupid)
	{
		if(inLearningGroupid == null)
		{
			return null;
		}
		LearningGroup group = (LearningGroup) getCacheManager().get(getCatalogId() + "learninggroup", inLearningGroupid);
		if (group != null)
		{
			return group;
		}
		// super.searchById reads the index directly; the override below would route back into this
		// method.
		Data groupinfo = (Data) super.searchById(inLearningGroupid);
		if (groupinfo == null)
		{
			return null;
		}
		group = new LearningGroup();
		group.getProperties().putAll(groupinfo.getProperties());
		group.setId(groupinfo.getId());
		TestBench bench = getTestBench();
		String groupfolder = getPathToLearningGroup(inLearningGroupid);

		Page grouppage = getPageManager().getPage(groupfolder);
		// A group whose folder is missing gets one, with forced settings, while it loads.
		if (!grouppage.exists())
		{
			validateFolder(group, true);
		}
		
		String templateid = (String) group.get("classtemplate");
		HitTracker plans = null;
		Data template = null;
		// A blank or whitespace-only classtemplate counts as no template.
		if (templateid != null && templateid.trim().length() != 0)
		{
			template = bench.getData("classtemplate", templateid);
			// With a template the classmodules query uses or(), so rows match either the template
			// or this group.
			plans = this.getSearcherManager().getSearcher(getCatalogId(), "classmodules").query().or().sort("order").match("classtemplate", templateid).match("learninggroup", inLearningGroupid).search();
			group.setTemplate(template);
		}
		else
		{
			plans = this.getSearcherManager().getSearcher(getCatalogId(), "classmodules").query().sort("order").match("learninggroup", inLearningGroupid).search();
		}
		HitTracker extraplans = this.getSearcherManager().getSearcher(getCatalogId(), "classactivities").query().sort("order").match("learninggroup", inLearningGroupid).search();
		// Each classactivities row names a test plan id; ids the bench cannot resolve are skipped,
		// and plans go straight into the list, so a repeated id appears twice.
		for (Iterator iterator = extraplans.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			TestPlan plan = getTestBench().getTestPlan((String) hit.get("testplan"));
			if(plan!=null){
				group.getTestPlans().add(plan);
			}
		}
		getCacheManager().put(getCatalogId() + "learninggroup", group.getId(), group);
		return group;
	}

	/**
	 * No trailing slash, e.g. /app/classes/g1, unlike the path built in validateFolder.
	 */
	private String getPathToLearningGroup(String inLearningGroupid)
	{
		String groupfolder = "/"+ getTestBench().getApplicationId() + "/classes"  + "/" + inLearningGroupid ;
		return groupfolder;
	}
	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}


	public Data createNewData()
	{
		LearningGroup learninggroup = new LearningGroup();
		Data data = new LearningGroup();
		return data;
	}

	/**
	 * Takes the text after the last slash, so /app/classes/g1 gives g1; with no slash, lastIndexOf
	 * is -1 and the whole string comes back.
	 */
	private String extractId(String inLearningGrouppath)
	{
		return inLearningGrouppath.substring(inLearningGrouppath.lastIndexOf("/") + 1, inLearningGrouppath.length());
	}

	public Data searchById(String inId)
	{
		return loadLearningGroup(inId);

	}

	/**
	 * Clears the cache so every group is reloaded, keeps only folder paths, and indexes the groups
	 * that load in one batch. Groups load through the index, so only ones already indexed are
	 * re-indexed.
	 */
	public void reIndexAll()
	{

		getCacheManager().clear(getCatalogId() + "learninggroup");
		List paths = getPageManager().getChildrenPaths("/" + getTestBench().getApplicationId() + "/classes" + "/", true);
		List allgroups = new ArrayList();
		for (Iterator iterator = paths.iterator(); iterator.hasNext();)
		{
			String grouppath = (String) iterator.next();
			Page p = getPageManager().getPage(grouppath);
			if (p.isFolder())
			{
				String id = extractId(grouppath);
				LearningGroup group = loadLearningGroup(id);
				if(group!=null)
					allgroups.add(group);
			}
		}
		updateIndex(allgroups, null);

	}
	public HitTracker getAllHits(WebPageRequest inReq)
	{
		SearchQuery query = createSearchQuery();
		query.addMatches("id","*");
		return search(query);
	}

	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();

	}

	/**
	 * Empties only the learning group cache; the index is untouched.
	 */
	public void clear()
	{
		getCacheManager().clear(getCatalogId() + "learninggroup");
	}


}
