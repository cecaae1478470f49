/*
 * Keeps test plans stored in a TestPlanArchive reachable through the Elasticsearch searcher
 * interface. A save stamps an update date, indexes the plan and then writes it to the archive. A
 * delete removes the index entry and then the archived plan. Lookups by id and full reindexes read
 * straight from the archive. The TestBench is fetched lazily from the ModuleManager by catalog id,
 * so a ModuleManager must be set before any archive call unless a bench is set directly.
 */
package org.elneno.testbench.test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.SearchHitData;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.OpenEditRuntimeException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.TestPlanArchive;

public class TestPlanSearcher extends BaseElasticSearcher
{
	private static final Log log = LogFactory.getLog(TestPlanSearcher.class);
	
	protected TestBench fieldTestBench;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;
	protected IntCounter fieldIntCounter;
	
	/**
	 * On the first call this looks up the "testBench" bean for this searcher's catalog and caches
	 * it, and a bench already set through setTestBench is kept as is.
	 */
	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	public TestPlanArchive getTestPlanArchive()
	{
		return getTestBench().getTestPlanArchive();
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}
	
	/**
	 * The user is not handed on, because each item goes to the one-argument saveData.
	 */
	@Override
	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		for (Iterator<Data> iterator = inAll.iterator(); iterator.hasNext();)
		{
			Data data = (Data) iterator.next();
			saveData(data);
		}
		
	}

	@Override
	public void saveData(Data inData, User inUser)
	{
		// Data that is not a TestPlan is neither indexed nor archived.
		if (inData instanceof TestPlan)
		{
			try
			{
			// The plan is indexed before it is written to the archive, so when the archive save
			// fails the index update has already run.
			inData.setValue("updated_date", new Date());
			Collection data = new ArrayList();
			data.add(inData);
			updateIndex(data, null);
			
				getTestPlanArchive().saveTestPlan((TestPlan)inData, inUser);
				TestPlan plan = (TestPlan)inData;
				getTestBench().getTestRoot(plan);
			}
			catch (Exception e)
			{
				throw new OpenEditRuntimeException(e);
			}
		}
		
	}
	
	@Override
	public void delete(Data inData, User inUser)
	{
		if( inData == null)
		{
			return;
		}
		// The index entry goes first; a SearchHitData is then swapped for the archived plan
		// through searchById, so the archive delete receives a TestPlan.
		super.delete(inData, inUser);
		if (inData instanceof SearchHitData)
		{
			//load it
			inData = (Data)searchById(inData.getId());
		}
		if (inData instanceof TestPlan)
		{
			try
			{
				getTestPlanArchive().deleteTestPlan((TestPlan)inData);
			}
			catch (Exception e)
			{
				throw new OpenEditRuntimeException(e);
			}
		}

	}

	@Override
	public Data searchById(String inId)
	{
		// This reads from the archive, not from the index.
		return getTestPlanArchive().getTestPlan(inId);
	}
	
	@Override
	public Data createNewData()
	{
		return new TestPlan(getTestBench());
	}

	@Override
	public void reIndexAll()
	{
		// Rebuilds the index from every plan the archive returns.
		updateIndex(getTestPlanArchive().getAllPlans(), null);		
	}

	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();
	}
	
	/**
	 * Ids are random UUIDs, so no counter file is read here.
	 */
	@Override
	public synchronized String nextId()
	{
		return UUID.randomUUID().toString();
	}

	/**
	 * Creates the counter once under a lock. For catalog "media" and search type "testplan", the
	 * file path is "/WEB-INF/data/media/testplans/idcounter.properties".
	 */
	protected IntCounter getIntCounter()
	{
		if (fieldIntCounter == null)
		{
			synchronized (this)
			{
				if (fieldIntCounter == null)
				{
		
					fieldIntCounter = new IntCounter();
					fieldIntCounter.setLabelName("idCount");
					String path = null;
					path = "/WEB-INF/data/" + getCatalogId() + '/' + getSearchType() + "s/idcounter.properties";
					Page prop = getPageManager().getPage(path);
					File file = new File(prop.getContentItem().getAbsolutePath());
					// The parent folders are created so the counter can write its file on first
					// use.
					file.getParentFile().mkdirs();
					fieldIntCounter.setCounterFile(file);
				}
			}
		}
		return fieldIntCounter;
	}
	
}
