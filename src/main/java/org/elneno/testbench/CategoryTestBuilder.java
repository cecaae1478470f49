/*
 * Builds a test by walking the plan's category ids, searching the question searcher for questions
 * in each category with a random sort, and adding a node for each question found until that
 * category holds the plan's count. Ids with no matching category are skipped. A question with a
 * "linkedquestion" value also pulls in the first random hit from the category that value names,
 * placed right after it.
 */
package org.elneno.testbench;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public class CategoryTestBuilder implements TestBuilder
{
	private static final Log log = LogFactory.getLog(CategoryTestBuilder.class);

	public Test createTest(TestBench testBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception
	{
		inStructions.isAllowDuplicates();
		QuestionSearcher searcher = testBench.getQuestionSearcher();

		//Use the generic form for now
		Test test = new Test(testBench);
		test.setTime(inStructions.getTime());
		test.setTimed(inStructions.isTimed());
	
		for (Iterator iterator = inStructions.getCategoryList().iterator(); iterator.hasNext();)
		{
			String categoryid = (String) iterator.next();
			Category category = testBench.getCategory(categoryid);
			if (category == null)
			{
				continue;
			}
			
			SearchQuery query = searcher.createSearchQuery();
			query.addMatches("category", categoryid); //Search for anything indexed in that category
			query.addSortBy("random"); //TODO: Do an or query and sort by random so that it is better?
			HitTracker hits = searcher.search(query);
			// The per-category limit is checked after each hit, against the nodes the test reports
			// for this category, rather than by counting hits.
			int questionCount = inStructions.getQuestionCount(categoryid);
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
				}
				// The linked question is added before the limit check, so with a count of 3 a
				// third question that has a link can leave four nodes.
				String linkedquestion = question == null ? null : question.get("linkedquestion");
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
						}
					}
				}
				int size = test.getNodesForCategory(categoryid).size();
				// Hits whose id has no question in the archive add nothing, so the loop just moves
				// on to the next hit.
				if (size >= questionCount)
				{
					break;
				}
			}
		}

		return test;
	}
}
