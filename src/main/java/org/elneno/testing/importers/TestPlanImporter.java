/*
 * Builds test plans from two uploaded CSV files in the catalog's data/upload folder. convert first
 * reads testplans.csv through processProperties, which creates or updates one plan per row with
 * its name, size, time limit and descriptive fields. It then reads testplandata.csv through
 * processCategories, which attaches question categories with counts to plans. Both methods get
 * plans from the bench's test plan archive and save after every row. When testplans.csv is absent,
 * neither file is read.
 */
package org.elneno.testing.importers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.util.CSVReader;
import org.openedit.Data;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.FileUtils;
import org.elneno.testbench.PlanEntry;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.TestPlanArchive;

public class TestPlanImporter  implements Importer
{
	private static final Log log = LogFactory.getLog(TestPlanImporter.class);
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	

	public TestBench getTestBench() 
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench) 
	{
		this.fieldTestBench = inTestBench;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) 
	{
		this.fieldPageManager = inPageManager;
	}
	
	
	public void convert(TestBench inTestBench) throws Exception 
	{
		boolean success = false;
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/testplans.csv");
		if( !upload.exists() )
		{
			return;
		}
	
		// Plans are named from testplans.csv before categories are attached, because
		// processCategories names a plan only when it has no name yet.
		processProperties(upload, inTestBench);
		
		Page plan2 = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/testplandata.csv");
		
		if( !plan2.exists() )
		{
			return;
		}
		
		processCategories(plan2, inTestBench);
		
	}

	private void processProperties(Page input, TestBench inTestbench) throws Exception
	{
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '"');
			// The header is skipped. Columns are read by position: 0 id, 1 name, 2 total
			// questions, 3 minutes, 4 description, 5 occupation id, 6 region id.
			String[] headers = read.readNext();
			int idcolumn = 0;
			String line = null;
			int rowNum = 0;
			TestPlan plan = null;
			List<Data> otherrows = new ArrayList<Data>();
			
			String[] tabs;
			while ((tabs = read.readNext()) != null) 
			{
				rowNum++;
				String idCell = tabs[idcolumn];
				TestPlanArchive testPlanArchive = inTestbench.getTestPlanArchive();
				if (idCell != null )
				{
						plan = testPlanArchive.getTestPlan(idCell);
						if( plan == null )
						{
							plan = testPlanArchive.createTestPlan(idCell);
						}
						plan.setName(tabs[1]);
						// Integer.parseInt throws NumberFormatException on a blank or non-numeric
						// cell, which stops the import after the rows already saved.
						plan.setTotalQuestions(Integer.parseInt(tabs[2]));
						plan.setMinutes(Integer.parseInt(tabs[3]));
						plan.setProperty("description", tabs[4]);
						plan.setProperty("occupationid", tabs[5]);
						plan.setProperty("regionid", tabs[6]);
						
						// Every imported plan is set to timed with test type category, whatever it
						// held before.
						plan.setTimed(true);
						plan.setTestType("category");

						
				}
				
				testPlanArchive.saveTestPlan(plan, null);
			}
			
		}
		finally
		{
			FileUtils.safeClose(reader);
		}
	}
	

	private void processCategories(Page input, TestBench inTestBench) throws Exception
	{
		TestPlanArchive inArchive = inTestBench.getTestPlanArchive();
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '"');
			String[] headers = read.readNext();
			// In this file, column 1 holds the plan id, column 3 the category key and column 5 the
			// question count.
			int idcolumn = 1;
			String line = null;
			int rowNum = 0;
			TestPlan plan = null;
			List<Data> otherrows = new ArrayList<Data>();
			String[] tabs;
			while ((tabs = read.readNext()) != null) 
			{
				rowNum++;
				String idCell = tabs[idcolumn];
				
				
				if (idCell != null )
				{
					plan = inArchive.getTestPlan(idCell);
					if( plan == null )
					{
						plan = inArchive.createTestPlan(idCell);
					}
					// Column 3 doubles as a fallback name, used only for a plan that got no name
					// from testplans.csv, such as one created just above.
					if(plan.getName() == null){
						plan.setName(tabs[3]);
					}
					Category cat = inTestBench.getCategory(tabs[3]);
					// Rows naming an unknown category are skipped without error, and the plan is
					// still saved. A known one is kept as a category entry, which the archive writes.
					if (cat != null){
						int questioncount = Integer.parseInt(tabs[5]);
						// The count is recorded in two places: on the plan's category list, and in
						// a plan entry keyed by the category id.
						plan.addCategory(cat, questioncount);
						PlanEntry entry = new PlanEntry();
						entry.setId(cat.getId());
						entry.setProperty("type", "category");
						entry.setProperty("category", cat.getId());
						entry.setProperty("count", String.valueOf(questioncount));
						plan.addPlanEntry(entry);
					}	
				}
				
					inArchive.saveTestPlan(plan, null);

			}	
		}
		finally
		{
			FileUtils.safeClose(reader);
		}
	}

	


	

}
