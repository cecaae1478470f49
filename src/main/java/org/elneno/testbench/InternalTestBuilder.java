package org.elneno.testbench;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class InternalTestBuilder implements TestBuilder
{
	private static final Log log = LogFactory.getLog(InternalTestBuilder.class);

	/**
	 * Builds a test from the questions tagged with this plan's quiz id, in random order or by
	 * "ordering", up to "questioncount" questions.
	 */
	public Test createTest(TestBench testBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception
	{
		inStructions.isAllowDuplicates();
		QuestionSearcher searcher = testBench.getQuestionSearcher();
		testBench.getSearcherManager().getSearcher(testBench.getCatalogId(), "testnode");

		//Use the generic form for now
		Test test = new Test(testBench);
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());

		//Get the questions 
		
		SearchQuery query = searcher.createSearchQuery();		
		query.addMatches("quizid", inStructions.getId()); //Search for the questions of this quiz
		if( inStructions.getBoolean("random") )
		{
			query.addSortBy("random"); //TODO: Do an or query and sort by random so that it is better?
		}
		else
		{
			query.addSortBy("ordering");
		}
		HitTracker hits = searcher.search(query);
		int questioncount = 0;
		// A missing "questioncount" means no limit; otherwise it must be a valid integer.
		String count = inStructions.get("questioncount");
		int size = count == null ? Integer.MAX_VALUE : Integer.parseInt( count ); //TODO: Search by Quiz to figure out how many the user passes in with listbuilders
		for (Iterator iter2 = hits.iterator(); iter2.hasNext();)
		{
			
			Data doc = (Data) iter2.next();
			String id = doc.get("id");
			Question question = searcher.getQuestionArchive().getQuestion(id);
			if( question != null )
			{
				TestNode testNode = new TestNode();
				testNode.setQuestion(question);
				test.addNode(testNode);
				questioncount++;
			}
			// Only questions that were found count toward the limit, so missing ids do not use up
			// slots.
			if (questioncount >= size)
			{
				break;
			}
		}
		return test;
	}
}
