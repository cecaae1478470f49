/*
 * Builds a test from a plan's entries, sending each entry by its "type" to a helper that appends
 * test nodes. The test's user is set before any helper runs, since the daily and sorting helpers
 * read it. Several helpers gather candidate questions, let the "questionSorter" bean order them,
 * and pass them to a shared routine that adds up to a count while skipping repeats and pulling in
 * linked questions. Once all entries are handled, the node list may be shuffled and trimmed to the
 * plan's questioncount, and a "time" value in the extra instructions sets the test's time limit.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class PlanEntryBuilder implements TestBuilder
{
	private static final Log log = LogFactory.getLog(PlanEntryBuilder.class);
	protected QuestionSorter fieldQuestionSorter;
	/**
	 * @param inUser The user is optional
	 * @param inExtraInstructions Has a categories field
	 */
	public Test createTest(TestBench testBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception
	{
		inStructions.isAllowDuplicates();
		Test test = new Test(testBench);
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());
		test.setUser(inUser);
		for (Iterator iterator = inStructions.getPlanEntries().iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry)iterator.next();
			String type = entry.get("type");
			
			// An entry with no type is treated as a single question.
			if( type == null)
			{
				type = "question";
			}
			
			// Category values in the extra instructions that don't include "undefined" turn every
			// entry into a custom selection, whatever type it declares; the extra instructions
			// must be given, as they are read here.
			if( inExtraInstructions.getValues("category") != null && !inExtraInstructions.getValues("category").contains("undefined")) 
			{
				type = "custom";
			}
			
			// Every known type reaches exactly one helper; an unknown type adds nothing.
			if("category".equals(type))
			{
				addCategory(entry,testBench, inStructions, test);
			}
			if("custom".equals(type))
			{
				addCustom(entry,testBench, test, inStructions, (BaseData)inExtraInstructions);
			}
			if("daily".equals(type))
			{
				addDaily(entry,testBench, test, inStructions, (BaseData)inExtraInstructions);
			}
			else if ("question".equals(type))
			{
				addQuestion(entry,testBench, test);
			}
			else if( "planentry".equals(type))
			{
				addPlanEntry(entry,testBench, test);
			}
			else if( "seperator".equals(type)) 
			{
				addSeperator(entry,testBench, test);
			}
			else if( "aicreate".equals(type)) 
			{
				aiCreate(entry,testBench, test);
			}
			else if( "aiselect".equals(type)) 
			{
				aiSelect(entry,testBench, test);
			}
		}
		testBench.getQuestionSearcher();
		
		boolean randomselection = inStructions.getBoolean("randomize");
		int questioncount = 0;
		// A missing or empty questioncount leaves the count at 0, which means no trimming.
		if( inStructions.get("questioncount") != null && inStructions.get("questioncount").length() > 0)
		{
			questioncount = inStructions.getInt("questioncount");
		}
		if( randomselection )
		{
			Collections.shuffle(test.getNodes());
		}
		if( questioncount > 0)
		{
			List nodes = test.getNodes();
			int startingsize = nodes.size();
			// Trimming drops nodes from the front: 10 nodes with questioncount 4 removes the first
			// 6 and keeps the last 4. With randomize on, the shuffle runs first, so the kept nodes
			// are a random subset.
			if( startingsize > questioncount)
			{
				int toremove = startingsize - questioncount;
				for (int i = 0; i < toremove; i++)
				{
					nodes.remove(0);
				}
			}
		}

		// The time is given in minutes and stored as seconds, e.g. "15" becomes 900; a value that
		// isn't an integer throws NumberFormatException.
		Object timed = inExtraInstructions.get("time");
		if (timed != null)
		{
			Integer minutes = Integer.valueOf(timed.toString());
			test.setTimed(true);
			test.setTime(minutes.intValue() * 60);
		}
		return test;
	}
	protected void aiSelect(PlanEntry inEntry, TestBench inTestBench, Test inTest) 
	{
		
	}
	protected void aiCreate(PlanEntry inEntry, TestBench inTestBench, Test inTest) 
	{
		
	}
	/**
	 * Draws from every test this user has access to: each "usertests" row for the user names a
	 * test plan, and that plan's root category joins the list. Questions in any of those
	 * categories are sorted by the bean and added.
	 */
	private void addDaily(PlanEntry inEntry, TestBench inTestbench, Test inTest, TestPlan inStruction, BaseData inExtraInstructions) throws Exception
	{
		QuestionSearcher searcher = inTestbench.getQuestionSearcher();
		Object timed = inExtraInstructions.get("time");
		if (timed != null)
		{
			Integer minutes = Integer.valueOf(timed.toString());
			inTest.setTimed(true);
			inTest.setTime(minutes.intValue() * 60);
		}
		
		ArrayList categories = new ArrayList();
		
		// Find the tests this user has access to
		Searcher other = inTestbench.getSearcher("usertests"); 
		// The test must already have a user, since its user name drives this lookup.
		HitTracker specifictests = other.query().exact("userid",inTest.getUser().getUserName()).search();
		for (Iterator iterator = specifictests.iterator(); iterator.hasNext();)
		{
			Data entry = (Data) iterator.next();
			Category cat = inTestbench.getTestRoot(entry.get("testplan"));
			categories.add(cat.getId());
		}						
		
		HitTracker hits = searcher.query().orgroup("category", categories).search();			
		ArrayList random = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();) {
			Data question = (Data) iterator.next();
			random.add(question);
		}

		QuestionSorter sorter = (QuestionSorter) inTestbench.getBean("questionSorter");
		sorter.sortQuestions(inTest.getUser(), random);

		// The count comes from the extra instructions, or from the entry when that is missing or
		// zero; one of them must supply a value, since it is unboxed into an int.
		Integer count = inExtraInstructions.getInt("count");
		if (count == null || count.intValue() == 0) 
		{
			count = (Integer) inEntry.getInt("count");
		}
		addQuestionsFromList(inEntry, inTest, searcher, null, random, count);
		
	}
	/**
	 * Picks questions from categories named in the extra instructions, taken from "categories" or,
	 * when that is absent, "category". Questions in any of them are sorted by the bean and added
	 * up to the count.
	 */
	private void addCustom(PlanEntry inEntry, TestBench inTestBench, Test inTest, TestPlan inStruction, BaseData inExtraInstructions) throws Exception
	{
		QuestionSearcher searcher = inTestBench.getQuestionSearcher();
		Object timed = inExtraInstructions.get("time");
		if (timed != null)
		{
			Integer minutes = Integer.valueOf(timed.toString());
			inTest.setTimed(true);
			inTest.setTime(minutes.intValue() * 60);
		}
		
		Collection categories = (List) inExtraInstructions.getValues("categories");
		
		if( categories == null )
		{
			categories = (List) inExtraInstructions.getValues("category");
		}
		HitTracker hits = searcher.query().orgroup("category", categories).search();			
		ArrayList random = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();) 
		{
			Data question = (Data) iterator.next();
			random.add(question);
		}

		QuestionSorter sorter = (QuestionSorter) inTestBench.getBean("questionSorter");
		sorter.sortQuestions(inTest.getUser(), random);

		// The same count rule as in addDaily: the extra instructions win unless they give null or
		// zero.
		Integer count = inExtraInstructions.getInt("count");
		if (count == null || count.intValue() == 0) 
		{
			count = (Integer) inEntry.getInt("count");
		}
		addQuestionsFromList(inEntry, inTest, searcher, null, random, count);
	}
	
	/**
	 * Adds the single question the entry names by "questionid", doing nothing if the search finds
	 * none. The node takes the entry's id and carries its timecode and plan entry id.
	 */
	public void addQuestion(PlanEntry inEntry, TestBench inTestbench, Test inTest)
	{
		QuestionSearcher searcher = inTestbench.getQuestionSearcher();
		String questionid = inEntry.get("questionid"); 
		Question q =  (Question) searcher.searchById(questionid);
		if( q == null )
		{
			return;
		}
		TestNode testNode = new TestNode();
		testNode.setProperty("planentry", inEntry.getId());
		testNode.setProperty("type","question");
		testNode.setQuestion(q);
		testNode.setProperty("timecode",inEntry.get("timecode"));
		testNode.setId(inEntry.getId());
		inTest.addNode(testNode);

	}
	

	
	/**
	 * Adds a node with no question, marked with type "seperator" and the entry's id, so it keeps
	 * its place among the questions.
	 */
	public void addSeperator(PlanEntry inEntry, TestBench inTestbench, Test inTest)
	{
		TestNode testNode = new TestNode();
		testNode.setProperty("planentry", inEntry.getId());
		testNode.setProperty("type","seperator");
		testNode.setId(inEntry.getId());
		inTest.addNode(testNode);
	}
    
	/**
	 * Takes the category from "questioncategory", falling back to "category", and stops quietly if
	 * neither names an existing category. Matching questions are searched, ordered by the sorter
	 * bean and added up to the entry's count.
	 */
	public void addCategory(PlanEntry entry, TestBench testBench, TestPlan inStructions, Test test) throws Exception{
		QuestionSearcher searcher = testBench.getQuestionSearcher();
		String categoryid = (String) entry.get("questioncategory");
		
		if( categoryid == null)
		{
			categoryid = (String) entry.get("category");
		}
		
		Category category = testBench.getCategory(categoryid);
		if (categoryid == null || category == null)
		{
			return;
		}
		
		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("category", categoryid); //Search for anything indexed in that category
		query.addSortBy("random"); //TODO: Do an or query and sort by random so that it is better?
		if( inStructions.getBoolean("enforcebatches") )
		{
		
		}
		HitTracker hits = searcher.search(query);
		
		ArrayList random = new ArrayList();
		// randomize
		for (Iterator iterator = hits.iterator(); iterator.hasNext();) 
		{
			Data question = (Data) iterator.next();
			random.add(question);
		}

		QuestionSorter sorter = (QuestionSorter) testBench.getBean("questionSorter");
		sorter.sortQuestions(test.getUser(), random);

		
		
		// An entry with no "count" takes every question of the category.
		int questionCount = entry.get("count") == null ? Integer.MAX_VALUE : Integer.parseInt((String) entry.get("count"));
		addQuestionsFromList(entry, test, searcher, query, random, questionCount);
	}
    
	/**
	 * Adds questions from the ordered list until inNumberToAdd have been added. Questions already
	 * in the test or missing from the archive are skipped and don't count. Each added question may
	 * bring one linked question, which does not count toward the limit and is not checked for
	 * repeats. Because the check follows an addition, a limit of 0 still adds one question.
	 */
	private void addQuestionsFromList(PlanEntry entry, Test test, QuestionSearcher searcher, SearchQuery query, ArrayList random, int inNumberToAdd) throws Exception
	{
		int size = 0;
		
		for (Iterator iter2 = random.iterator(); iter2.hasNext();)
		{
			Data doc = (Data) iter2.next();
			String id = doc.get("id");
			Question question = searcher.getQuestionArchive().getQuestion(id);
			if(test.getNodeForQuestion(id) != null || question == null){
				//question is already in the list or missing
				continue;
			}
			if( question != null )
			{
				TestNode testNode = new TestNode();
				testNode.setQuestion(question);
				testNode.setProperty("planentry",entry.getId());
				test.addNode(testNode);
			}
			String linkedquestion = question.get("linkedquestion");
			if( linkedquestion != null )
			{
				log.info("adding linked question");
				SearchQuery linked = searcher.createSearchQuery();
				linked.addMatches("category", linkedquestion); //Search for anything indexed in that category
				linked.addSortBy("random"); //TODO: Do an or query and sort by random so that it is better?
				HitTracker links = searcher.search(linked);
				if( links.size() > 0 )
				{
					Data d = links.get(0);
					String linkedid = d.get("id");
					Question q = searcher.getQuestionArchive().getQuestion(linkedid);
					if( q != null )
					{
						TestNode testNode = new TestNode();
						testNode.setQuestion(q);
						test.addNode(testNode);
						testNode.setProperty("planentry",entry.getId());
					}
				}
			}
			// Only questions added in this call raise size, so a limit of 2 where both questions
			// have links can add four nodes.
			if (++size >= inNumberToAdd)
			{
				break;
			}
		}
	}
	/**
	 * Pulls "question" entries from another test plan named by "testplan", after shuffling that
	 * plan's entry list in place. Entries with other types, including none, are passed over.
	 */
	public void addPlanEntry(PlanEntry entry, TestBench testBench, Test test) throws Exception{
		testBench.getQuestionSearcher();
		
		
		String testplan = (String) entry.get("testplan"); 
		TestPlan remote = testBench.getTestPlan(testplan);
		
		if( remote == null)
		{
			return;
		}
		Collections.shuffle( remote.getPlanEntries() );
		
		String countstring = (String) entry.get("count");
		int questionCount = 0;
		// With no count every entry of the other plan is a candidate; a count of "0" never matches
		// below, so it also adds them all.
		if( countstring != null)
		{
			questionCount = Integer.parseInt(countstring);
		}
		else
		{
			questionCount = remote.getPlanEntries().size();
		}
		int count = 0;
		
		for (Iterator iter2 = remote.getPlanEntries().iterator(); iter2.hasNext();)
		{
			PlanEntry remoteentry = (PlanEntry) iter2.next();
			String type = (String) remoteentry.get("type");
			if( "question".equals(type) )
			{
				//Just add first 
				addQuestion(remoteentry, testBench, test);
				// The count rises even when addQuestion finds no question, so it measures entries
				// tried, not nodes added.
				count = count + 1;
				
				if( count == questionCount)
				{
					break;
				}
			}
		}
	}
}
