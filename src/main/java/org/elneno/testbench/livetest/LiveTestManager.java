/*
 * Looks up or creates live-test status rows in the liveteststatus searcher, and counts votes and
 * vote allowances, all through the TestBench bean fetched from the ModuleManager by catalog id.
 * The catalog id and module manager must be set before any other method is used, because every
 * method resolves the bench through them. loadTestStatus and getSlotInfo each return the status
 * row for a group, plan and card slot, saving a new one that starts at the plan's first entry when
 * none matches. getTotalsForResponse sums stored response counts. getTotalAvailableVotes reads a
 * user's proxy count, which parseCount turns into an int.
 */
package org.elneno.testbench.livetest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.opensearch.search.aggregations.metrics.Sum;
import org.elneno.testbench.PlanEntry;
import org.elneno.testbench.Question;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class LiveTestManager implements CatalogEnabled
{

	private static final Log log = LogFactory.getLog(LiveTestManager.class);
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/**
	 * Looked up on every call rather than cached, so a changed catalog id applies to the next
	 * call.
	 */
	public TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	/**
	 * Returns null only when the plan id is unknown; otherwise returns the matching row or a newly
	 * saved one.
	 */
	public Data loadTestStatus(
		String inLearningGroup,
		String inCourse,
		String inTestPlan,
		String cardslot)
	{
		TestBench bench = getTestBench();
		TestPlan plan = bench.getTestPlan(inTestPlan);
		if (plan == null)
		{
			return null;
		}

		Searcher liveteststatus = bench.getSearcher("liveteststatus");
		Data testinfo = null;
		// With a card slot, only this slot query is tried; if it finds nothing, the block below
		// creates a new row instead of trying the group and course queries.
		if (cardslot != null)
		{
			testinfo =
				liveteststatus
					.query()
					.exact("learninggroup", inLearningGroup)
					.exact("testplan", inTestPlan)
					.exact("cardslot", cardslot)
					.searchOne();
		}

		// Without a card slot, the query depends on which values are present: group and course,
		// group only, or neither. missing() requires the absent fields to be empty in the stored
		// row, and a course given without a group falls through to the neither case.
		if (testinfo == null && cardslot == null)
		{
			if (inCourse != null && inLearningGroup != null)
			{
				testinfo =
					liveteststatus
						.query()
						.exact("learninggroup", inLearningGroup)
						.exact("course", inCourse)
						.exact("testplan", inTestPlan)
						.searchOne();
			}
			else if (inLearningGroup != null)
			{
				testinfo =
					liveteststatus
						.query()
						.missing("course")
						.exact("learninggroup", inLearningGroup)
						.exact("testplan", inTestPlan)
						.searchOne();
			}
			else
			{
				testinfo =
					liveteststatus
						.query()
						.missing("course")
						.missing("learninggroup")
						.exact("testplan", inTestPlan)
						.searchOne();
			}
		}

		// A new row records the group, course and plan id, with the plan id stored again under
		// testinitialized, and starts currentnode at the plan's first entry when the plan has one.
		if (testinfo == null)
		{
			testinfo = liveteststatus.createNewData();
			testinfo.setValue("learninggroup", inLearningGroup);
			testinfo.setValue("course", inCourse);
			testinfo.setValue("testplan", inTestPlan);
			testinfo.setValue("testinitialized", inTestPlan);
			if (plan.getPlanEntries().size() > 0)
			{
				PlanEntry entry = (PlanEntry) plan.getPlanEntries().get(0);
				testinfo.setValue("currentnode", entry.getId());
				if (cardslot != null)
				{
					testinfo.setValue("cardslot", cardslot);
				}
				else
				{
					testinfo.setValue("cardslot", "default");
				}
			}
			// The slot is set again outside the entries check, so a plan with no entries still
			// gets the given slot or default.
			if (cardslot != null)
			{
				testinfo.setValue("cardslot", cardslot);
			}
			else
			{
				testinfo.setValue("cardslot", "default");
			}
			liveteststatus.saveData(testinfo);
		}

		return testinfo;
	}

	/**
	 * Adds up responsecount over the responsetracker rows for one plan, question and response,
	 * using the responsecount_sum aggregation that the facet produces. It returns 0 when that
	 * aggregation is absent, and the double sum is truncated to int, so 7.0 becomes 7.
	 */
	public int getTotalsForResponse(String inPlan, String inQuestion, String inResponse)
	{
		TestBench bench = getTestBench();
		Searcher responsetracker = bench.getSearcher("responsetracker");
		ElasticHitTracker votes =
			(ElasticHitTracker) responsetracker
				.query()
				.exact("questionid", inQuestion)
				.exact("responseid", inResponse)
				.exact("planid", inPlan)
				.addFacet("responsecount")
				.search();

		Sum sum = (Sum) votes.getAggregations().get("responsecount_sum");
		if (sum == null)
		{
			return 0;
		}

		int value = (int) sum.getValue();
		return value;
	}

	/**
	 * A question with a voteclass takes the allowance from the user's uservoteclass row; otherwise
	 * it takes it from the user's studentclasses row for the learning group. Either way proxycount
	 * is parsed, and an unknown question or a missing row gives 0.
	 */
	public int getTotalAvailableVotes(
		String inLearningGroup,
		String inPlan,
		String inQuestion,
		String inUser)
	{
		TestBench bench = getTestBench();
		Question question = bench.getQuestion(inQuestion);
		if (question == null)
		{
			return 0;
		}
		String voteclass = question.get("voteclass");

		if (voteclass != null)
		{
			Data uservotes = bench.query("uservoteclass").exact("voteclass",voteclass).exact("userid",inUser).searchOne();

			if (uservotes == null)
			{
				return 0;
			}
			return parseCount(uservotes.get("proxycount"));
		}
		Searcher classlist =
			bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");

		Data profile =
			classlist
				.query()
				.exact("learninggroup", inLearningGroup)
				.exact("userprofile", inUser)
				.searchOne();
		if (profile == null)
		{
			return 0;
		}
		return parseCount(profile.get("proxycount"));
	}
	
	
	/**
	 * Accepts formatted numbers: it trims, strips dollar signs and commas, and returns 0 for null,
	 * empty, a lone dash or anything unparseable. For example, " $1,200 " becomes 1200, while
	 * "12.5" or a value beyond int range gives 0.
	 */
	public int parseCount(String inValue)
	{
		
		if( inValue == null )
		{
			return 0;
		}
		
		String cleaned = inValue.trim().replace("$", "").replace(",", "");
		
		if( cleaned.length() == 0 || "-".equals( cleaned ) )
		{
			return 0;
		}	
		
		try
		{
			return  Integer.parseInt( cleaned );
		}
		catch ( NumberFormatException e )
		{
			return 0;
		}
		
	}

	/**
	 * Always keyed by group, plan and card slot, with a null slot turned into default before the
	 * query, so repeated null-slot calls find the same row. New rows get no course value.
	 */
	public Data getSlotInfo(String inLearningGroup, String inTestPlan, String cardslot)
	{
		TestBench bench = getTestBench();
		TestPlan plan = bench.getTestPlan(inTestPlan);
		if (plan == null)
		{
			return null;
		}

		Searcher liveteststatus = bench.getSearcher("liveteststatus");
		Data testinfo = null;
		if (cardslot == null)
		{
			cardslot = "default";
		}
		testinfo =
			liveteststatus
				.query()
				.exact("learninggroup", inLearningGroup)
				.exact("testplan", inTestPlan)
				.exact("cardslot", cardslot)
				.searchOne();

		if (testinfo == null)
		{
			testinfo = liveteststatus.createNewData();
			testinfo.setValue("learninggroup", inLearningGroup);
			testinfo.setValue("testplan", inTestPlan);
			testinfo.setValue("testinitialized", inTestPlan);
			if (plan.getPlanEntries().size() > 0)
			{
				PlanEntry entry = (PlanEntry) plan.getPlanEntries().get(0);
				testinfo.setValue("currentnode", entry.getId());
			}
			testinfo.setValue("cardslot", cardslot);

			liveteststatus.saveData(testinfo);
		}

		return testinfo;
	}
}
