/*
 * Request handlers for editing a test bench. Most public methods read request parameters, load a
 * test plan, question or category through the TestBench from getTestBench, change it, and save it
 * through the plan archive or a searcher. A plan holds an ordered list of PlanEntry objects. An
 * entry's type is either "question", which points at a question through questionid, or "category",
 * which holds a category id and a count. Handlers share state through the session: getTestPlan
 * stores the current plan as "testplan", which handlers without a plan id fall back on, and
 * selected search results are read from a HitTracker stored under the id given in hitssessionid.
 * Other handlers import uploads as assets, turn pasted HTML tables or JSON payloads into data,
 * build category trees, and render cartridge files from templates.
 */
package org.elneno.testbench.modules;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;
import org.jsoup.select.Elements;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.filesystem.StringItem;
import org.openedit.util.ZipUtil;
import org.elneno.llm.GptManager;
import org.elneno.testbench.PlanEntry;
import org.elneno.testbench.Question;
import org.elneno.testbench.QuestionSearcher;
import org.elneno.testbench.Response;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.test.TestPlanSearcher;

/**
 * The inherited getTestBench, loadQuestion, getMediaArchive and getPageManager supply the objects
 * that every handler here edits.
 */
public class TestEditModule extends BaseTestingModule
{
	
	/**
	 * Set through setSearcherManager and returned by the getSearcherManager override; it stays
	 * null until the setter is called.
	 */
	protected SearcherManager fieldSearcherManager;

	private static final Log log = LogFactory.getLog(TestEditModule.class);
	
	@Override
	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}
	/**
	 * Creates or updates one response on the question from loadQuestion, then saves the whole
	 * question, because responses are stored as part of it. A responseid that the question does
	 * not have yet becomes the id of a new response. With no responseid, the new response takes
	 * the current time in milliseconds as its id.
	 */
	public void saveResponse(WebPageRequest inReq) throws Exception
	{

		TestBench bench = getTestBench(inReq);
		Question question = loadQuestion(inReq);
		if (question != null)
		{
			String responseid = inReq.findValue("responseid");
			Response response = null;
			if (responseid != null)
			{
				response = question.getResponse(responseid);
				if( response == null)
				{
					response = new Response();
					response.setId(responseid);
					question.addResponse(response);
				}
			}
			if( response == null)
			{
				response = new Response();
				response.setId("" + new Date().getTime() );
				question.addResponse(response);
			}
			String[] fields = inReq.getRequestParameters("field");
			
			// parseBoolean gives false for null or for any text other than "true" in any case, so
			// an absent or unchecked correct box marks the response incorrect.
			boolean correct = Boolean.parseBoolean( inReq.getRequestParameter("correct.value"));
			response.setValue("correct", correct);

			// Copies the request values for the listed field names onto the response, and the
			// question is saved after that.
			bench.getQuestionSearcher().updateData(inReq, fields, response);
			bench.getQuestionSearcher().saveData(question, inReq.getUser());

		}
	}
	
	/**
	 * Removes the response named by responseid if the question has it; the question is saved even
	 * when nothing was removed.
	 */
	public void deleteResponse(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Question question = loadQuestion(inReq);
		if (question != null)
		{
			String responseid = inReq.findValue("responseid");
			Response response = null;
			if (responseid != null)
			{
				response = question.getResponse(responseid);
				if( response != null)
				{
					question.removeResponse(response);
				}
			}

			bench.getQuestionSearcher().saveData(question, inReq.getUser());
		}
	
	}
	
	
	/**
	 * Adds a category rule to a plan. The category from category.value and the count from
	 * count.value are recorded through addCategory and also as a PlanEntry of type category whose
	 * id is the category id, which is the id deleteTestPlanItem later looks up. The plan id comes
	 * from planid, or from id when planid is absent.
	 */
	public void saveTestPlanItem(WebPageRequest inReq) throws Exception
	{

		String planid = inReq.getRequestParameter("planid");
		if( planid == null)
		{
			planid = inReq.getRequestParameter("id");
		}

		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);

		if (plan != null)
		{
			String entry = inReq.getRequestParameter("category.value");
			Category category = bench.getCategory(entry);
			String count = inReq.getRequestParameter("count.value");
			// Any exception in this block, such as a count of "abc" failing parseInt, skips both
			// additions and puts an error message on the page; the plan is still saved and put on
			// the page below.
			try
			{
				int val = Integer.parseInt(count);
				plan.addCategory(category, val);
				PlanEntry item = new PlanEntry();
				item.setId(category.getId());
				item.setProperty("type", "category");
				item.setProperty("category", category.getId());
				item.setProperty("count", count);
				plan.addPlanEntry(item);
				
			
			} catch (Exception e)
			{
				inReq.putPageValue("errors", "Please use a valid number");
				log.info("Number format was invalid");
			}
		}
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());
		inReq.putPageValue("testplan", plan);
	}

	/**
	 * Undoes saveTestPlanItem for the id in categoryid: the id is removed from the plan's
	 * categories, and the plan entry with that same id is removed, matching the entry id
	 * saveTestPlanItem assigned.
	 */
	public void deleteTestPlanItem(WebPageRequest inReq) throws Exception
	{

		String planid = inReq.getRequestParameter("planid");

		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);

		if (plan != null)
		{
			String entry = inReq.getRequestParameter("categoryid");
			plan.getCategories().remove(entry);
			plan.removePlanEntry(plan.getPlanEntry(entry));
		}
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());
	}

	/**
	 * Replaces every question entry of a plan with one category entry. Each referenced question is
	 * filed under the plan's test root category and saved, and then a single entry asks for
	 * questions drawn from that root.
	 */
	public void convertToCategoryBased(WebPageRequest inReq)
	{

		String planid = inReq.getRequestParameter("planid");

		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);

		QuestionSearcher searcher = bench.getQuestionSearcher();
		
		Category root = bench.getTestRoot(plan); 
		
		// Iterates over a copy of the entry list because entries are removed from the plan inside
		// the loop.
		for (Iterator iterator = new ArrayList(plan.getPlanEntries()).iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			if( "question".equals(entry.get("type")))
			{
				String questionid = entry.get("questionid");
				Question q = bench.getQuestion(questionid);
				q.addCategory(root);
				searcher.saveData(q);
				plan.removePlanEntry(entry);
			}
		}
		
		PlanEntry entry = new PlanEntry();
		entry.setProperty("type", "category");
		// The count is always 30, however many question entries were removed above; a plan with 12
		// question entries, for example, ends with one entry for 30 questions from the root.
		entry.setValue("count", "30");
		entry.setValue("category", root.getId());
		plan.addPlanEntry(entry);
		
		bench.getTestPlanSearcher().saveData(plan);
	}

	/**
	 * Creates one plan entry with the type from nodetype, or question by default, and inserts it
	 * at position index or appends it when index is absent. Its id is the plan id, an underscore
	 * and the next id from the testplan searcher, so plan "7" with next id "15" gives "7_15".
	 */
	public void addPlanEntry(WebPageRequest inReq) throws Exception
	{

		String planid = inReq.getRequestParameter("planid");
		
		String index = inReq.getRequestParameter("index");
		if( planid == null)
		{
			planid = inReq.getRequestParameter("id");
		}

		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "testplan");
		
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);
		
		if (plan == null)
		{
			// Invalid plan
			return;
		}
		log.info("size: " + plan.getPlanEntries().size() );

		QuestionSearcher qsearcher = bench.getQuestionSearcher();

		if (plan != null)
		{
			String type = inReq.getRequestParameter("nodetype");
			if( type == null)
			{
				type = "question";
			}
			PlanEntry entry = new PlanEntry();
			entry.setProperty("type", type);
			entry.setId( plan.getId() + "_" + searcher.nextId() );
			
			if( index != null) {
				int ind = Integer.parseInt(index);
				plan.addPlanEntry( ind, entry);
			}
			else
			{
				plan.addPlanEntry(entry);
			}
			// A question entry either points at an existing question from questionid or gets a
			// newly created question, which has to be saved before its id can be stored on the
			// entry.
			if( "question".equals(type))
			{
				String questionid = inReq.getRequestParameter("questionid");
				if( questionid != null)
				{
					entry.setProperty("questionid", questionid);
				}
				else
				{
					Question q = (Question) qsearcher.createNewData();
					String categoryid = inReq.findValue("categoryid");
					
					// Falls back to the plan's test root when categoryid is missing or names no
					// category, so the new question is filed under the root in either case.
					Category cat = null;
					if ( categoryid == null )
					{
						cat = bench.getTestRoot(plan);
					}
					else
					{
						cat = bench.getCategory( categoryid );
						if( cat == null)
						{
							cat = bench.getTestRoot(plan);
						}
					}
					q.addCategory(cat);
					String questiontype = inReq.getRequestParameter("questiontype");
					if( questiontype == null)
					{
						questiontype = "info";
					}
					q.setProperty("questiontype", questiontype);

					qsearcher.saveData(q);
					entry.setProperty("questionid", q.getId() );
				}
			}
			// Extra field values from the request are written onto the entry, not the question,
			// using the question searcher's updateData.
			String[] fields = inReq.getRequestParameters("field");
			qsearcher.updateData(inReq, fields, entry);

			inReq.putPageValue("planentry", entry);
			inReq.putPageValue("data", entry);

		}

		// The plan is saved only after the entry is inserted and filled in; until this call the
		// change exists only in the loaded plan object.
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());

		log.info("size: " + plan.getPlanEntries().size() );

		inReq.putPageValue("testplan", plan );

	}
	/**
	 * Finds the entry whose id is entryid and writes the listed request fields onto it through the
	 * planentry searcher. The entry is changed in place, so saving the plan that holds it stores
	 * the new values.
	 */
	public void savePlanEntry(WebPageRequest inReq) throws Exception
	{

		String planid = inReq.getRequestParameter("planid");

		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);

		String nodeid = inReq.getRequestParameter("entryid");
		PlanEntry toupdate = plan.getPlanEntry(nodeid);
		
		String[] fields = inReq.getRequestParameters("field");
		
		bench.getSearcher("planentry").updateData(inReq, fields, toupdate);
		
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());

		inReq.putPageValue("testplan", plan );
		
	}

	/**
	 * Removes the entry named by entryid straight from the list returned by getPlanEntries and
	 * saves the plan; without an entryid the plan is saved unchanged.
	 */
	public void deletePlanEntry(WebPageRequest inReq) throws Exception
	{
		String planid = inReq.getRequestParameter("planid");

		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);	

		String nodeid = inReq.getRequestParameter("entryid");
		if( nodeid != null )
		{
			PlanEntry todelete = plan.getPlanEntry(nodeid);
			plan.getPlanEntries().remove(todelete);
		}
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());

		inReq.putPageValue("testplan", plan );
		
	}



	
	/**
	 * Reorders plan entries to follow the ids in the sort parameters, in the order they are sent.
	 * Named entries come first, and unnamed entries follow in their old relative order, so entries
	 * [a, b, c, d] with sort [c, a] become [c, a, b, d]. Unknown ids are skipped.
	 */
	public void sortEntries( WebPageRequest inReq) throws Exception
	{
		String planid = inReq.getRequestParameter("planid");
		if( planid == null)
		{
			planid = inReq.getRequestParameter("id");
		}
		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "testplan");

		TestPlan plan = bench.getTestPlanArchive().getTestPlan(planid);
		
		String[] ids = inReq.getRequestParameters("sort");
		
		ArrayList neworder = new ArrayList();
		
		List oldlist = plan.getPlanEntries();

		for (int i = 0; i < ids.length; i++) 
		{
			String id = ids[i];
			// Ids arrive with "||" standing for "_" and "@@" standing for "-", so "7||15" becomes
			// the entry id "7_15" before the lookup.
			id = id.replace("||", "_");
			id = id.replace("@@", "-");
			PlanEntry target = plan.getPlanEntry(id);
			if (target != null)
			{
				// Taking each matched entry out of oldlist as it goes into neworder leaves only
				// the unsorted entries for the addAll below, so no entry appears twice.
				oldlist.remove(target);
				neworder.add(target);
			}
		}
		if (oldlist != null)
		{
			neworder.addAll(oldlist);
		}
		plan.setPlanEntries(neworder);
		bench.getTestPlanArchive().saveTestPlan(plan, inReq.getUser());
		inReq.putPageValue("testplan", plan );
	}
	
	/**
	 * Moves the selected questions from the subtree under categoryroot to the same relative place
	 * under the category in category-exact.value. The whole subtree shape is first recreated under
	 * the target. Then each selected question is refiled, and all are saved together in one
	 * saveAllData call.
	 */
	public void moveQuestions(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		inReq.getRequestParameter("copymode");
		String categoryroot = inReq.getRequestParameter("categoryroot");
		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		String destination = inReq.getRequestParameter("category-exact.value");

		Category root = bench.getCategory(categoryroot);
		Category target = bench.getCategory(destination);
		
		
		String rootpath = root.getCategoryPath();
		
		List<String> paths = buildCategoryPaths(root);

		for (String path : paths) {

			// Strips the root's path prefix to get the part below it; Pattern.quote stops
			// characters in the path from acting as regex syntax. With root path "Math/Algebra",
			// child "Math/Algebra/Linear" and target "Archive", the new path is "Archive/Linear",
			// and the root itself maps to "Archive".
			String relativePath = path.replaceFirst("^" + Pattern.quote(rootpath), "");

			String newPath = target.getCategoryPath() + relativePath;
			
			bench.getCategorySearcher().createCategoryPath(newPath);
			
			
		}

		ArrayList tosave = new ArrayList();
		if (hitssessionid != null)
		{
			HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
			if (hits != null)
			{
				for (Iterator iterator = hits.getSelectedHitracker().iterator(); iterator.hasNext();)
				{
					Data hit = (Data) iterator.next();
					Question q = bench.getQuestion(hit.getId());
					if( q == null)
					{
						continue;
					}
					// The question's default category path goes through the same prefix
					// replacement as the subtree paths above, so the question lands in the
					// matching copy under the target.
					String catpath =  q.getDefaultCategory().getCategoryPath();
					String relativePath = catpath.replaceFirst("^" + Pattern.quote(rootpath), "");
					String newPath = target.getCategoryPath() + relativePath;
					
					Category newCat = bench.getCategorySearcher().createCategoryPath(newPath);
					
					q.setCategories(null);
					q.addCategory(newCat);

					tosave.add( q );
				}
			}
		}
		
		// Questions are collected in tosave and written in a single call once every selected
		// question has been refiled; hits with no matching question are skipped.
		bench.getQuestionSearcher().saveAllData(tosave, null);
		
	}
	
	
	/**
	 * Returns the category path of root and of each of its descendants in depth-first order, each
	 * parent before its children. For root A with children B, which has child D, and C, the order
	 * is A, B, D, C.
	 */
	public List<String> buildCategoryPaths(Category root) {
		List<String> paths = new ArrayList<>();
		buildCategoryPathsHelper(root, paths);
		return paths;
	}

	/**
	 * Adds the path of cat, then recurses into each child in getChildren order, so a subtree is
	 * finished before the next sibling starts.
	 */
	private void buildCategoryPathsHelper(Category cat, List<String> paths) {
		paths.add(cat.getCategoryPath());
		for (Object obj : cat.getChildren()) {
			Category child = (Category) obj;
			buildCategoryPathsHelper(child, paths);
		}
	}

	
	/**
	 * Finds the current plan from planid, or from id when planid is absent. With an id, the plan
	 * is loaded and, if found, stored as the session's testplan, and the method returns without
	 * putting it on the page. Without an id, the plan last stored in the session is reused and put
	 * on both session and page, so later handlers in the same session keep working on that plan.
	 */
	public TestPlan getTestPlan(WebPageRequest inReq)
	{

		String planid = inReq.getRequestParameter("planid");
		
		if( planid == null)
		{
			 planid = inReq.getRequestParameter("id");
		}
		TestBench testBench = getTestBench(inReq);
		TestPlan plan = null;
		
		if (planid != null)
		{
			// editPath points at the plan's XML file: catalog "quiz" and id "7" give
			// "/WEB-INF/data/quiz/testplans/7.xml". It is set as a request parameter so later
			// steps of this request can read it.
			String editPath = "/WEB-INF/data/" + testBench.getCatalogId() + "/testplans/" + planid + ".xml";
			inReq.setRequestParameter("editPath", editPath);
			
			plan = testBench.getTestPlan(planid);
			if( plan != null)
			{
				inReq.putSessionValue("testplan",	plan);
			}
			return plan;
		}
		
		if (plan == null)
		{
			plan = (TestPlan)inReq.getSessionValue("testplan");
		}

		inReq.putSessionValue("testplan", plan);
		inReq.putPageValue("testplan", plan);
		return plan;
	}
	/**
	 * Appends a question entry for each selected hit in the session HitTracker. Unless duplicates
	 * is "true", a hit whose question already has an entry in the plan is skipped; with duplicates
	 * set, the same question can be added again. Entry ids follow addPlanEntry's pattern of plan
	 * id, underscore and next testplan id.
	 */
	public void addQuestions(WebPageRequest inReq) throws Exception
	{

		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		TestPlan testplan = getTestPlan(inReq);
		TestBench testbench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher)testbench.getSearcherManager().getSearcher(testbench.getCatalogId(), "testplan");

		boolean duplicates = Boolean.parseBoolean(inReq.getRequestParameter("duplicates"));

		if (hitssessionid != null)
		{
			HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
			if (hits != null)
			{
				for (Iterator iterator = hits.getSelectedHitracker().iterator(); iterator.hasNext();)
				{
					Data hit = (Data) iterator.next();
					if (!duplicates)
					{
						if (!testplan.containsEntryForQuestion(hit.getId()))
						{
							PlanEntry entry = new PlanEntry();
							entry.setProperty("type", "question");
							entry.setId( testplan.getId() + "_" + searcher.nextId() );
							entry.setProperty("questionid", hit.getId());
							testplan.addPlanEntry(entry);
						}
					}
					else
					{
						PlanEntry entry = new PlanEntry();
						entry.setProperty("type", "question");
						entry.setId( testplan.getId() + "_" + searcher.nextId() );
						entry.setProperty("questionid", hit.getId());
						testplan.addPlanEntry(entry);
					}
				}
			}
		}
		testbench.getTestPlanArchive().saveTestPlan(testplan, inReq.getUser());
	}
	/**
	 * Adds one response per line of the addmultiple text, splitting on LF or CRLF. Because a
	 * response's id is the String hashCode of its text, a line whose text matches an existing
	 * response gets the same id and is not added again. Sending "Paris" twice, for example, adds
	 * only one response.
	 */
	public void addMultipleResponses(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Question question = loadQuestion(inReq);
		if (question != null)
		{
			String responses = inReq.getRequestParameter("addmultiple");
			String[] values = responses.split("\\r?\\n");
			
			for (int i = 0; i < values.length; i++)
			{
				String response = values[i];
				//Check for duplicates
				String id = String.valueOf( response.hashCode() ); //Hope for no collisions
				if( question.getResponse(id) == null ) {
					Response r = new Response();
					r.setId(id);
					r.setText(response);
					question.addResponse(r);
				}
			}
			bench.getQuestionSearcher().saveData(question, inReq.getUser());

		}
	}	
	
	/**
	 * Copies a plan under a new id. The loaded plan object is renumbered and saved, and then the
	 * searcher index and the plan archive cache are cleared so that searchById reads the new plan
	 * back as a separate object. The copy is renamed with a "-copy" suffix, so "Midterm" becomes
	 * "Midterm-copy".
	 */
	public void cloneTestPlan(WebPageRequest inReq) throws Exception
	{
		inReq.getRequestParameter("newname");
		boolean copy = Boolean.parseBoolean(inReq.getRequestParameter("copyquestions"));
		
		TestBench bench = getTestBench(inReq);
		TestPlan testplan = getTestPlan(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "testplan");
		String newid = searcher.nextId();
		testplan.setId(newid);
		searcher.saveData(testplan,inReq.getUser());
		QuestionSearcher qsearcher = (QuestionSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "question");
		searcher.clearIndex();
		searcher.getTestPlanArchive().clear();
		TestPlan newplan = (TestPlan)searcher.searchById(newid);
		newplan.setName( testplan.getName() + "-copy");
		
		// With copyquestions set, each question entry's question is saved again under the next
		// question number and the entry is pointed at that new id, so the copy has its own
		// questions.
		if( copy)
		{
			for (Iterator iterator = newplan.getPlanEntries().iterator(); iterator.hasNext();)
			{
				PlanEntry entry = (PlanEntry) iterator.next();
				if( "question".equals(entry.get("type")))
				{
					Question q = bench.getQuestion(entry.get("questionid"));
					String nextId = qsearcher.getQuestionArchive().nextQuestionNumber();
					q.setId(nextId);
					qsearcher.saveData(q, null);
					entry.setProperty("questionid",nextId);
				}
			}
		}
		searcher.saveData(newplan, null);
		// The question index and archive cache are cleared after the new questions are saved, so
		// later reads load them afresh.
		qsearcher.clearIndex();
		qsearcher.getQuestionArchive().clear();
	}		
		
	/**
	 * Appends every entry of sourceplan to targetplan and saves the target. Both plans are loaded
	 * before the caches are cleared, and each entry's id is set to null before it is added to the
	 * target.
	 */
	public void copyFromPlan(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "testplan");
		String targetplan = inReq.findValue("targetplan");
		String sourceplan = inReq.findValue("sourceplan");
		
		TestPlan source = (TestPlan)searcher.searchById(sourceplan);
		TestPlan target = (TestPlan)searcher.searchById(targetplan);
		
		QuestionSearcher qsearcher = (QuestionSearcher)bench.getSearcherManager().getSearcher(bench.getCatalogId(), "question");
		searcher.clearIndex();
		searcher.getTestPlanArchive().clear();

		for (Iterator iterator = source.getPlanEntries().iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			entry.setId(null);
			target.addPlanEntry(entry);
		}
		searcher.saveData(target, null);
	}		
		
	/**
	 * Turns an uploaded zip into a presentation. The plan from getTestPlan, or a new plan named
	 * from name.value, is set to testmode presentation and saved first, so it has an id for the
	 * storage path. The zip is then saved and unpacked into the plan's presentation folder, and an
	 * embedded asset pointing at that folder is created and linked to the plan.
	 */
	public void attachHtml(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		Searcher searcher = bench.getSearcher("testplan");
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		TestPlan testplan = getTestPlan(inReq);
		if( testplan == null)
		{
			testplan = (TestPlan) searcher.createNewData();
			String name = inReq.getRequestParameter("name.value");
			if( name != null)
			{
				testplan.setName(name);
			}
		}
		testplan.setValue("testmode", "presentation");

		searcher.saveData(testplan);
		

		String sourcepath = bench.getApplicationId() + "/activities/presentations/" + testplan.getId();
		// For application "app" and plan "5", the zip is saved as
		// "/app/activities/presentations/5/content.zip", and the parent page of that path gives
		// the directory to unzip into.
		String pathroot = "/" + sourcepath + "/content.zip";
		Page page = getPageManager().getPage(pathroot);

		String unziproot = getPageManager().getPage( page.getParentPath() ).getContentItem().getAbsolutePath();

		// The file has to be saved before the unzip, because the zip is read from the saved file's
		// absolute path.
		properties.saveFileAs(properties.getFirstItem(), pathroot, inReq.getUser());
		
		ZipUtil util = new ZipUtil();
		
		String zippath = properties.getFirstItem().getSavedPage().getContentItem().getAbsolutePath();
		
		util.unzip(zippath, unziproot);

		// The asset is created at the presentation folder path, marked as an embedded xapi asset
		// with a complete import status, and tagged with the plan id; its name follows the plan's
		// name.
		Asset asset = archive.createAsset(sourcepath);
		
		asset.setValue("fileformat", "xapi");
		asset.setValue("assettype", "embedded");
		asset.setValue("importstatus", "complete");
		asset.setValue("testplan", testplan.getId());

		
		String categoryid = inReq.findValue("categoryid");
		if( categoryid != null)
		{
			asset.addCategory(archive.getCategory(categoryid));
		}
		asset.setName(testplan.getName());
		archive.saveAsset(asset);
		
	
	}	
	
	/**
	 * Uploads one file as an asset and adds it to the current plan as a question of type asset.
	 * The file is saved to a temp path and turned into an asset. The asset is wrapped in a new
	 * question whose media and assetid are the asset id, and a question entry pointing at that
	 * question is appended to the plan.
	 */
	public void createAssetCard(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Searcher qsearcher = bench.getSearcher("question");

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		FileUploadItem firstItem = properties.getFirstItem();
		TestPlan testplan = getTestPlan(inReq);
		
		// The temp folder name is the catalog id followed directly by the current milliseconds,
		// and the file name goes through uploadFileName so only its last path segment is kept.
		String pathroot = "/WEB-INF/data/temp/"  + bench.getCatalogId() + System.currentTimeMillis() +  "/" + uploadFileName(firstItem.getName());
		properties.saveFileAs(firstItem, pathroot, inReq.getUser());

		Page page = getPageManager().getPage(pathroot);

		HashMap vals = new HashMap();
		vals.put("testplanid",testplan.getId());
		String sourcepath = "Activities/" + testplan.getId() + "/Assets";

		Asset newasset = bench.createAsset(page, vals, inReq.getUser(), null);

		newasset.addValue("testplan", testplan.getId());

		PlanEntry entry = new PlanEntry();
		entry.setProperty("type", "question");
		// Unlike addPlanEntry, this entry id uses the current milliseconds after the plan id
		// instead of a searcher id.
		entry.setId( testplan.getId() + "_" + System.currentTimeMillis() );
		
		Question question = (Question)qsearcher.createNewData();
		question.setProperty("questiontype", "asset");
		question.setProperty("media",newasset.getId());
		question.setProperty("assetid",newasset.getId());
		// The question is saved before its id is copied onto the entry, so the entry points at a
		// stored question.
		qsearcher.saveData(question);
		
		entry.setProperty("questionid", question.getId());
		testplan.addPlanEntry(entry);

		String[] fields = inReq.getRequestParameters("field");
		// Request fields are written onto the entry, not the question, before the plan is saved.
		qsearcher.updateData(inReq, fields, entry);

		inReq.putPageValue("planentry", entry);
		inReq.putPageValue("data", entry);


		bench.getTestPlanArchive().saveTestPlan(testplan, inReq.getUser());
	
	}	

	
	/**
	 * Imports one uploaded file as an asset without adding anything to a plan; getTestPlan is
	 * still called for its session and page effects. The asset's categories are cleared and
	 * replaced by the category from catid, or from categoryid when catid is absent.
	 */
	public void handleAssetUploads(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		AssetSearcher assetSearcher = archive.getAssetSearcher();
		
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		FileUploadItem firstItem = properties.getFirstItem();
		getTestPlan(inReq);
		
		String pathroot = "/WEB-INF/data/temp/"  + bench.getCatalogId() + System.currentTimeMillis() +  "/" + uploadFileName(firstItem.getName());
		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		Page page = getPageManager().getPage(pathroot);
		HashMap vals = new HashMap();
		String sourcepath = "Activities//Assets";
		Asset newasset = bench.createAsset(page, vals, inReq.getUser(), null);
		newasset.clearCategories();

		
		String catid = inReq.getRequestParameter("catid");
		if(catid == null)
		{
			catid = inReq.getRequestParameter("categoryid");
		}
		if( catid != null)
		{
			Category cat = archive.getCategory(catid);
			newasset.addCategory(cat);
		}
		
		String[] fields = inReq.getRequestParameters("field");
		
		// updateData runs only when field names were sent, and the asset is saved either way.
		if( fields != null)
		{
			assetSearcher.updateData(inReq, fields, newasset);
		}
		archive.saveAsset(newasset);
	
	}

	/**
	 * Converts the first HTML table in tablecontent into one BaseData per row, with cell values
	 * stored under col1, col2 and so on. The list is left on the page as tosave and is not saved
	 * here.
	 */
	public void createDataFromTable(WebPageRequest inReq)
	{
		String tablecontent = inReq.findValue("tablecontent");
		if (tablecontent == null)
		{
			return;
		}
		
		Document doc = Jsoup.parse(tablecontent);
		
		Element table = doc.select("table").first();
		
		Elements rows = table.select("tr");
		
		ArrayList<BaseData> tosave = new ArrayList<>();
		// Jsoup's relaxed safelist is widened to keep font tags and their color attribute, so a
		// cell holding <font color="red">A</font> keeps its colour.
		Safelist safe = Safelist.relaxed().addTags("font").addAttributes("font", "color");

		
		
		// Iterate over each row
		for (Element row : rows)
		{
			// Only td cells are read, so a header row made of th cells gives an empty BaseData
			// that is still added to the list.
			Elements cells = row.select("td");


			BaseData rowval = new BaseData();

			int col = 0;
		
			// Iterate over each cell in the row
			for (Element cell : cells)
			{
				col++;
				
				String text = cell.html();

				if (text == null) {
						text = "";
				}
				
				// Cleaning runs on the cell's inner HTML, so allowed formatting tags stay in the
				// stored value while tags outside the safelist are dropped.
				text = Jsoup.clean(text, safe);
				
				rowval.addValue("col" + col, text);
			}
			
			tosave.add(rowval);
		}

		inReq.putPageValue("tosave", tosave);
		
	}
	
	//Assign categories to questions
	public void buildCategoryFromTestplan(WebPageRequest inReq)    
	{
		TestBench bench = getTestBench(inReq);
		TestPlan plan = getTestPlan(inReq);
		// Every question referenced by an entry gets the plan's test root added and is saved one
		// at a time; entries without a questionid, and ids that match no question, are skipped.
		Category cat = bench.getTestRoot(plan);
		for (Iterator iterator = plan.getPlanEntries().iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			String questionid = entry.get("questionid");
			if( questionid != null)
			{
				Question q = bench.getQuestion(questionid);
				if (q != null)
				{
					q.addCategory(cat);
					bench.getQuestionSearcher().saveData(q);
				}
			}
		}
		
		
	}

	/**
	 * Completes a function-call record: the Data in the page value data gets a fixed response text
	 * and functioncomplete set to true, and is saved to the thought table of the media archive.
	 */
	public void extractQuestion(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Data data = (Data)inReq.getPageValue("data");
		data.setValue("response","Jordan was here");
		data.setValue("functioncomplete",true);
		bench.getMediaArchive().saveData("thought",data);
		log.info("handling function call for " + data);
	}
	/**
	 * Writes two cartridge files from templates. The selected hits are first put on the page as
	 * questions so the templates can render them. The manifest template output is then written to
	 * /testfolder/imsmanifest.xml and the QTI template output to /testfolder/quiz/quiz.xml.
	 */
	public void generateCartridge(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
		inReq.putPageValue("questions", hits);
		
		PageManager pageManager = bench.getPageManager();
		Page imsmanifest = pageManager.getPage("/testfolder/imsmanifest.xml");
		GptManager manager = (GptManager)bench.getBean("gptManager");
		String rendered = manager.loadInputFromTemplate(inReq, bench.getCatalogId() + "/commoncartridge/imsmanifest-template.xml");
		StringItem revision = new StringItem(imsmanifest.getPath(), rendered, imsmanifest.getCharacterEncoding());
		revision.setAuthor(inReq.getUser().getScreenName());
		imsmanifest.setContentItem(revision);
		pageManager.putPage(imsmanifest);

		//Add in new questions

		Page questionfile = pageManager.getPage("/testfolder/quiz/quiz.xml");

		String qout = manager.loadInputFromTemplate(inReq, bench.getCatalogId() + "/commoncartridge/qti-template.xml");
		StringItem content = new StringItem(questionfile.getPath(), qout, questionfile.getCharacterEncoding());
		questionfile.setContentItem(content);
		pageManager.putPage(questionfile);
		
		
		
		
	}
	
	public void buildCategoryTree(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		// The category searcher type comes from the page path settings and defaults to
		// questioncategory.
		String searchtype = inReq.findPathValue("categorysearchtype");
		if( searchtype == null)
		{
			searchtype = "questioncategory";
		}
		String[] values = null;

		// Category names come from newline-separated input text or, when input is absent, from the
		// categories list in the JSON body. With neither, the method returns before touching any
		// category.
		String input = inReq.getRequestParameter("input");
		if (input != null) {
			values = input.split("\\r?\\n");

		} else {
			Map vals = inReq.getJsonRequest();
			Object cats = vals.get("categories");
			if (cats instanceof List<?> list) {
				values = list.toArray(new String[0]);
			} 
		}
		if( values == null || values.length == 0)
		{
			return;
		}

		String root = inReq.getRequestParameter("categoryid");

		CategorySearcher searcher = (CategorySearcher) bench.getSearcher(searchtype);
		Category rootcat = searcher.getCategory(root);
		String rootpath = rootcat.getCategoryPath();
		for (String val : values) {
			if( val == null || val.trim().isEmpty())
			{
				
				continue;
			}
			// Under a top-level root with no parent id, each trimmed value is used as a whole
			// path. Otherwise the value is placed below the root's path, with a slash added if it
			// does not start with one, so root path "Science" and value "Biology/Cells" give
			// "Science/Biology/Cells".
			if (rootcat.getParentId() == null) {
				searcher.createCategoryPath(val.trim());
			} else {
				String path = val.startsWith("/") ? val : "/" + val;

				searcher.createCategoryPath(rootpath + path);
			}
		}
		// The categoriescreated event fires once, after all paths are created, with the root
		// category.
		bench.fireFrameEvent(inReq, inReq.getUser(),"categoriescreated", rootcat,"thought",null);
		
	}

	/**
	 * Creates multiple-choice questions from the questions list in the JSON body and saves them
	 * together, stopping once the category holds targetcount questions. sofar starts at the number
	 * of questions already found in categoryid and grows by one for each question tried.
	 */
	public void buildQuestionsFromJson(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		QuestionSearcher searcher = tb.getQuestionSearcher();
		String rootcat = inReq.findValue("categoryid");
		
		int targetcount = Integer.MAX_VALUE;
		String targetcounts = inReq.findValue("targetcount");
		if( targetcounts != null)
		{
			targetcount = Integer.parseInt(targetcounts);
		}
		
		int sofar = searcher.query().exact("category", rootcat).search().size();
		
		Map json = inReq.getJsonRequest();
		if (json == null)
		{
			log.warn("No JSON payload found for addQuestions");
			return;
		}
		Object questionsObj = json.get("questions");
		if (!(questionsObj instanceof List<?> questions))
		{
			log.warn("No questions found in JSON payload");
			return;
		}
		List<Data> newQuestions = new ArrayList<>();
		for (Map<String, Object> qMap : (List<Map<String, Object>>) questions)
		{
			try {
				
				// Example: targetcount 10 with 8 existing questions and 5 in the payload creates
				// two questions, and the third fires categorycomplete and ends the loop. Without
				// targetcount the limit is Integer.MAX_VALUE.
				if( sofar < targetcount)
				{
				
					// sofar is raised before any parsing, so a question that then throws still
					// counts toward the target.
					sofar++;
					int numb = Integer.parseInt(String.valueOf(qMap.get("questionnumber")));
					Question q = (Question) searcher.createNewData();
					
					Category parent = tb.getCategory(rootcat);
					String txt = (String) qMap.get("questionText");
					q.setText(txt);
					
					String explanation = (String) qMap.get("explanation");
					if( explanation != null && !explanation.isEmpty()) {
							explanation = sanitizeXml(explanation);
							q.setValue("answer_explained",explanation);
							q.setValue("explanation", explanation);
					}
					q.setValue("creation_date", new Date());
					q.setValue("sequencenumber", numb);
					q.setValue("questiontype", "multiplechoice");
					
					  String catid =  (String) qMap.get("categoryid");
	
				      if (catid != null) 
				      {
							// Strips one leading [ and one trailing ], so "[cat12]" becomes
							// "cat12".
							catid = catid.replaceAll("^\\[|\\]$", "");
							Category destination = tb.getCategory(catid);
		
							q.getCategories().clear();
							if( destination != null)
							{
								q.addCategory(destination);
								q.setValue("questioncategory", catid);
							} else {
								q.addCategory(parent);
								q.setValue("questioncategory", parent.getId());
								log.info("Could not decide on category for question: " + q.getId());
							}
					}
					else if( parent != null)
					{
						q.addCategory(parent);
						q.setValue("questioncategory", parent.getId());
					}
					Object choicesObj = qMap.get("choices");
					if (choicesObj instanceof List<?> choices)
					{
						for (Map<String, Object> choice : (List<Map<String, Object>>) choices)
						{
							Response r = new Response();
							// Each choice becomes a Response with a fresh searcher id and the
							// choice's correct value copied as given.
							r.setId(searcher.nextId());
							r.setText((String) choice.get("choiceText"));
							r.setValue("correct", choice.get("correct"));
							q.addResponse(r);
						}
					}
					q.setValue("author", inReq.getUserName());
					newQuestions.add(q);
				} else {
					tb.fireFrameEvent(inReq, inReq.getUser(), "categorycomplete", null,"question");
					break;
				}
			}
			catch (Exception e)
			{
				log.error("Error creating question from JSON: " + qMap, e);
			}
		}
		// Nothing is saved and no questionscreated event fires when no question was built.
		if (!newQuestions.isEmpty()) 
		{
			searcher.saveAllData(newQuestions, null);
			inReq.putPageValue("questions", newQuestions);
			tb.fireFrameEvent(inReq, inReq.getUser(), "questionscreated", tb,"question");
		}

	}
	/**
	 * Keeps only the part after the last / or \, so "C:\docs\notes.pdf" and "a/b/notes.pdf" both
	 * give "notes.pdf". A bare "." or ".." becomes "_", and null is returned unchanged.
	 */
	private String uploadFileName(String inName)
	{
		if (inName == null)
		{
			return inName;
		}
		String name = inName.substring(Math.max(inName.lastIndexOf('/'), inName.lastIndexOf('\\')) + 1);
		if (name.equals(".") || name.equals(".."))
		{
			name = "_";
		}
		return name;
	}

	/**
	 * Removes ASCII control characters that XML 1.0 does not allow, keeping tab, line feed and
	 * carriage return; DEL is removed as well.
	 */
	String sanitizeXml(String input) {
		return input.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
	}


	
	
}
