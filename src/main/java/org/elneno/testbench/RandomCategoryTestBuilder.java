/*
 * Builds a test from one category picked at random from the plan, filling it with that category's
 * questions in random order until the plan's count for that category is met. The plan's time
 * settings are copied into the test.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class RandomCategoryTestBuilder implements TestBuilder
{

	public RandomCategoryTestBuilder()
	{

	}

	public Test createTest(TestBench testBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception
	{

		inStructions.isAllowDuplicates();

		QuestionSearcher searcher = testBench.getQuestionSearcher();

		Test test = new Test(testBench);
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());

		int categorycount = inStructions.getCategories().size();

		Random random = new Random();
		random.setSeed(System.currentTimeMillis());

		// The plan needs at least one category, because nextInt(0) throws; with three categories
		// the index is 0, 1 or 2 into the key list built below.
		int selected = random.nextInt(categorycount);

		ArrayList categories = new ArrayList();
		categories.addAll(inStructions.getCategories().keySet());

		String categoryid = (String) categories.get(selected);

		testBench.getCategory(categoryid);

		SearchQuery query = searcher.createSearchQuery();
		// QuestionSearcher fills this field with ancestor ids too, so a parent category also draws
		// questions from its subcategories.
		query.addMatches("category", categoryid);
		query.addSortBy("random");
		HitTracker hits = searcher.search(query);

		int questionCount = inStructions.getQuestionCount(categoryid); // find out which question set to use

		for (Iterator iter2 = hits.iterator(); iter2.hasNext();)
		{
			Data doc = (Data) iter2.next();
			String id = doc.get("id");

			Question question = searcher.getQuestionArchive().getQuestion(id);
			if (question != null)
			{
				TestNode testNode = new TestNode();

				testNode.setQuestion(question);

				test.addNode(testNode);
			}
			int size = test.getNodesForCategory(categoryid).size();
			if (size >= questionCount)
			{
				break;
			}
		}

		return test;
	}

}
