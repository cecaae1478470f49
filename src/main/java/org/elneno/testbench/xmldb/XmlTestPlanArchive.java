/*
 * Stores test plans as XML files under /WEB-INF/data/<catalog>/testplans/ and caches them in the
 * region named catalog id + "testplan". saveTestPlan writes the plan's attributes, plain-text
 * properties and plan entries as instructions, assigning ids to entries that lack one, then caches
 * the saved instance. getTestPlan checks the cache, then parses <id>.xml, accepting both a
 * categories list under the root and category-typed instructions, and registers each known
 * category on the plan with its count. getAllPlans loads every XML file in the folder through
 * getTestPlan, which fills the cache as a side effect.
 */
package org.elneno.testbench.xmldb;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Category;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.cache.CacheManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.XmlUtil;
import org.elneno.testbench.PlanEntry;
import org.elneno.testbench.Question;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.TestPlanArchive;

/**
 * This class is used to store test plans in xml files.
 */
public class XmlTestPlanArchive extends BaseXmlArchive implements TestPlanArchive
{
	protected XmlUtil fieldXmlUtil;
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected CacheManager fieldCacheManager;

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager cacheTracker)
	{
		fieldCacheManager = cacheTracker;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public static final Log log = LogFactory.getLog(XmlTestPlanArchive.class);

	public synchronized void saveTestPlan(TestPlan inTestPlan, User inUser)
			throws Exception
	{
		if (inTestPlan.getId() == null)
		{
		}
		Element root = DocumentHelper.createElement("testplan");

		root.addAttribute("id", inTestPlan.getId());
		root.addAttribute("name", inTestPlan.getName());
		if (inUser != null)
		{
			root.addAttribute("createdby", inUser.getUserName());
		}
		// Time and question count are written as decimal integers; on load a time of "0" is
		// ignored.
		root.addAttribute("time", Integer.toString(inTestPlan.getTime()));
		root.addAttribute("questioncount", Integer.toString(inTestPlan
				.getTotalQuestions()));
		// Written as "true" or "false", which Boolean.parseBoolean reads back.
		root.addAttribute("timed", Boolean.toString(inTestPlan.isTimed()));
		root.addAttribute("testtype", inTestPlan.getTestType());

		for (Iterator iterator = inTestPlan.getProperties().keySet().iterator(); iterator
				.hasNext();)
		{
			String prop = (String) iterator.next();
			String value = inTestPlan.get(prop);
			// Null values are skipped; unlike the question archive, text is written with setText,
			// which escapes it instead of using CDATA.
			if (value != null)
			{
				Element child = root.addElement("property");
				child.addAttribute("id", prop);
				child.setText(value);
			}
		}

		Element instructions = root.addElement("instructions");
		for (Iterator iterator = inTestPlan.getPlanEntries().iterator(); iterator
				.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			Element instruction = instructions.addElement("instruction");
			// A missing entry id becomes plan id + "_" + the "testplan" searcher's next id, for
			// example plan "7" with next id "15" gives "7_15"; it is set on the entry so later
			// saves reuse it.
			if (entry.getId() == null)
			{
				entry.setId(inTestPlan.getId() + "_"
						+ ( getTestBench().getSearcher("testplan")).nextId());
			}
			instruction.addAttribute("id", entry.getId());
			for (Iterator iterator2 = entry.getProperties().keySet().iterator(); iterator2
					.hasNext();)
			{
				String prop = (String) iterator2.next();
				String value = entry.get(prop);
				if (value != null)
				{
					Element child = instruction.addElement("property");
					child.addAttribute("id", prop);
					child.setText(value);
				}
			}
		}

		String path = inTestPlan.getSourcePath();
		// Without a source path the file name is the plan id.
		if (path == null)
		{
			path = inTestPlan.getId();
		}
		Page userQuestion = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/testplans/" + path
						+ ".xml");
		OutputStream out = getPageManager().saveToStream(userQuestion);
		getXmlUtil().saveXml(root, out, userQuestion.getCharacterEncoding());

		// The cache is refreshed after the write, so getTestPlan returns this same instance
		// afterwards.
		getCacheManager().put(getCatalogId() + "testplan", inTestPlan.getId(), inTestPlan);

	}

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		fieldXmlUtil = inXmlUtil;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void clear()
	{
		// Empties this catalog's whole test plan cache region.
		getCacheManager().clear(getCatalogId() + "testplan");
	}

	/**
	 * Builds an unsaved plan; nothing is written or cached.
	 */
	public TestPlan createTestPlan(String inId)
	{
		TestPlan plan = new TestPlan(getTestBench());
		plan.setId(inId);
		return plan;
	}

	public TestPlan getTestPlan(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		// A cached plan is returned as is, without reading the file.
		TestPlan plan = (TestPlan) getCacheManager().get(getCatalogId()+"testplan", inId);
		if (plan != null)
		{
			return plan;
		}

		Page page = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/testplans/" + inId
						+ ".xml");
		// Drops cached page state so exists() reflects the current file.
		getPageManager().clearCache(page);
		if (!page.exists())
		{
			// A missing file yields null, while a file that fails to parse throws
			// OpenEditException.
			return null;
		}
		plan = new TestPlan(getTestBench());
		plan.setId(inId);
		Element root = null;
		try
		{
			root = getXmlUtil().getXml(page.getReader(), "UTF-8");
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not load Test Plan " + inId, ex);
		}

		plan.setName(root.attributeValue("name"));
		plan.setCreatedBy(root.attributeValue("createdby"));
		String time = root.attributeValue("time");
		// An absent time or "0" leaves the plan's own default time; a non-numeric value throws
		// NumberFormatException and nothing is cached.
		if (time != null && !"0".equals(time))
		{
			plan.setTime(Integer.valueOf(time));
		}
		String questioncount = root.attributeValue("questioncount");
		if (questioncount != null)
		{
			plan.setTotalQuestions(Integer.valueOf(questioncount));
		}
		String testtype = root.attributeValue("testtype");
		if (testtype != null)
		{
			plan.setTestType(testtype);
		}
		// parseBoolean returns false for a missing attribute, so such plans load as untimed.
		plan.setTimed(Boolean.parseBoolean(root.attributeValue("timed")));
		
		// Older format: categories listed directly under the root element
		Element categories = root.element("categories");
		if(categories != null){
			// Each known category becomes a category entry keyed by the category id and is added
			// with its count (-1 when missing); unknown ids are skipped.
			for (Iterator iter = categories.elementIterator("category"); iter.hasNext();)
			{
				Element element = (Element) iter.next();
				String id = element.attributeValue("id");
				PlanEntry entry = new PlanEntry();
				
				Category category = getTestBench().getCategory(id);
				if(category != null){
					entry.setId(category.getId());
					entry.setProperty("type", "category");
					String count = element.attributeValue("count");
					entry.setProperty("count", count);
					entry.setProperty("category", category.getId());
					plan.addPlanEntry(entry);
					
					// A non-numeric count throws NumberFormatException here.
					plan.addCategory(category, count == null ? -1 : Integer.parseInt(count));
	
				}
			}
		}

		for (Iterator iterator = root.elementIterator("property"); iterator
				.hasNext();)
		{
			Element prop = (Element) iterator.next();
			String id = prop.attributeValue("id");
			if (id == null)
			{
				log.error("Data error: " + inId);
				continue;
			}
			// Properties without an id are logged and skipped.
			plan.setProperty(id, prop.getText());
		}

		Element instructions = root.element("instructions");
		if (instructions != null)
		{
			for (Iterator iterator = instructions.elementIterator("instruction"); iterator
					.hasNext();)
			{
				Element instruction = (Element) iterator.next();
				PlanEntry entry = new PlanEntry();
				// The id may be null when the attribute is missing; the next saveTestPlan then
				// assigns one.
				entry.setId(instruction
						.attributeValue("id"));
				for (Iterator iterator2 = instruction.elementIterator("property"); iterator2
						.hasNext();)
				{
					Element prop = (Element) iterator2.next();
					String id = prop.attributeValue("id");
					if (id == null)
					{
						log.error("Data error: " + inId);
						continue;
					}
					entry.setProperty(id, prop.getText());
				}
				// Every instruction becomes a plan entry; only entries of type "category" also
				// register a category below.
				plan.addPlanEntry(entry);
				
				if ("category".equals(entry.get("type")))
				{
					String catid = entry.get("category");
					if (catid != null)
					{
						Category cat = getTestBench().getCategory(catid);
						String count = entry.get("count");
						// A missing count stays -1; for example type "category", category "math"
						// and count "5" call addCategory with count 5 when "math" is known.
						int counter = -1;
						if (count != null)
						{
							counter = Integer.parseInt(count);
						}
						if (cat != null)
						{
							plan.addCategory(cat,counter);
						}
					}
				}
			}
		}

		// Cached only after the whole file has loaded.
		getCacheManager().put(getCatalogId()+"testplan", plan.getId(), plan);
		return plan;
	}

	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			fieldTestBench = (TestBench) getModuleManager().getBean(
					getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	public String loadDescription(Question inQuestion) throws Exception
	{
		// Always returns null.
		return null;
	}

	public String getTestPlanSourcePath()
	{
		// Same folder that getTestPlan and saveTestPlan use, which getAllPlans lists.
		return "/WEB-INF/data/" + getCatalogId() + "/testplans/";
	}

	/**
	 * Deletes the file outright, unlike deleteQuestion, which moves it to an archive folder. The
	 * cache entry is removed as well.
	 */
	public void deleteTestPlan(TestPlan inData)
	{
		Page page = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/testplans/"
						+ inData.getId() + ".xml");
		// A missing file is not an error; the cache entry is removed either way.
		getPageManager().clearCache(page);
		if (page.exists())
		{
			getPageManager().removePage(page);
		}
		getCacheManager().remove(getCatalogId() + "testplan", inData.getId());
	}

	public List getAllPlans()
	{
		List files = getPageManager().getChildrenPaths(getTestPlanSourcePath(),false);
		List allplans = new ArrayList();
		for (Iterator iterator = files.iterator(); iterator.hasNext();)
		{
			String filename = (String) iterator.next();
			// Any name containing ".xml" counts, not only names that end with it.
			if (filename.contains(".xml"))
			{
				// Takes the text between the last slash and the last dot, so
				// ".../testplans/12.xml" gives the id "12".
				String id = filename.substring(filename.lastIndexOf("/")+1,filename.lastIndexOf("."));
				try
				{
					// May return a cached instance; a file that fails to parse throws and is
					// caught below.
					TestPlan plan = getTestPlan(id);
					if (plan != null)
					{
						allplans.add(plan);
					}
				}
				catch (Exception e)
				{
					// Plans that fail to load are skipped
					log.info("skipping invalid plan");
				}
			}
			
		}
		return allplans;
	}
}
