/*
 * Builds a test from every indexed question in random order, stopping once it holds the plan's
 * total question count; the plan's timing is copied into the test.
 */
package org.elneno.testbench;

import java.util.Iterator;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class RandomTestBuilder implements TestBuilder
{

	public RandomTestBuilder()
	{

	}

	public Test createTest(TestBench testBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception
	{
		int totalquestions = inStructions.getTotalQuestions();

		inStructions.isAllowDuplicates();

		QuestionSearcher searcher = testBench.getQuestionSearcher();

		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("*");
		query.addSortBy("random");

		HitTracker hits = searcher.search(query);

		Test test = new Test(testBench);
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());
		
		for (Iterator iter2 = hits.iterator(); iter2.hasNext();)
		{
			Data doc = (Data) iter2.next();
			String id = doc.get("id");

			// Each hit's id is loaded from the archive, and hits with no stored question are
			// skipped, so the test comes out shorter than the total when too few load.
			Question question = searcher.getQuestionArchive().getQuestion(id);
			if (question != null)
			{
				TestNode testNode = new TestNode();

				testNode.setQuestion(question);

				test.addNode(testNode);
			}
			if (test.getNodes().size() >= totalquestions)
			{
				break;
			}
		}

		return test;

	}

}
