/*
 * Drives the start-test page through plans of each entry type and several test types, and checks
 * the question nodes it lists. start() makes the questions once, three in Math and two in History,
 * and keeps their ids in static lists that both tests read; the second test also edits two Math
 * questions. nodes() fetches the page and reduces each node line to the two words the assertions
 * compare.
 */
package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.Category;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the start-test page builds a test with the builder its plan's test type names. */
class BuildTestTest extends BenchPagesTest
{
	static Category math;
	static Category history;
	static List<String> mathids = new ArrayList<String>();
	static List<String> historyids = new ArrayList<String>();

	@BeforeAll
	static void start() throws Exception
	{
		math = site.category("Math");
		history = site.category("History");
		for (int i = 0; i < 3; i++)
		{
			mathids.add(site.question("multiplechoice", math, "a").getId());
		}
		for (int i = 0; i < 2; i++)
		{
			historyids.add(site.question("multiplechoice", history, "a").getId());
		}
	}

	/** The "type question=id" of each node the start page shows for the plan. */
	static List<String> nodes(String inQuery) throws Exception
	{
		// The plan id is appended unescaped, so callers can add further form parameters after it,
		// as the custom category draw does.
		String page = site.get("/elneno/test/active/actions/starttest.html?reset=true&planid=" + inQuery);
		List<String> nodes = new ArrayList<String>();
		for (String line : page.split("\n"))
		{
			if (line.startsWith("node "))
			{
				String[] words = line.split(" ");
				// Keeps the fourth and fifth words, such as "question question=<id>"; a separator
				// has no question, so it gives "seperator question=".
				nodes.add(words[3] + " " + words[4]);
			}
		}
		return nodes;
	}

	static String q(String inId)
	{
		return "question=" + inId;
	}

	@Test
	void planEntriesGiveQuestionsSeparatorsCategoryDrawsAndOtherPlansEntries() throws Exception
	{
		site.save(site.plan("other", null, entry("type=question", "questionid=" + mathids.get(1)), entry("type=question", "questionid=" + mathids.get(2))));
		site.save(site.plan("mixed", null, entry("type=question", "questionid=" + mathids.get(0)), entry("type=seperator"),
				entry("type=category", "category=" + history.getId(), "count=1"), entry("type=planentry", "testplan=other", "count=1")));

		List<String> mixed = nodes("mixed");
		assertEquals(4, mixed.size(), mixed.toString());
		assertEquals("question " + q(mathids.get(0)), mixed.get(0));
		assertEquals("seperator question=", mixed.get(1));
		// A category entry with count=1 draws one of the two History questions, not a fixed one,
		// so only membership is checked; the same holds for the single entry taken from the other
		// plan.
		assertTrue(historyids.contains(mixed.get(2).split("=")[1]), mixed.toString());
		assertTrue(mixed.get(3).equals("question " + q(mathids.get(1))) || mixed.get(3).equals("question " + q(mathids.get(2))), mixed.toString());

		site.save(site.plan("allhistory", null, entry("type=category", "category=" + history.getId())));
		// With no count the category entry takes all of its questions, here both History ones.
		assertEquals(2, nodes("allhistory").size());

		// a category chosen on the form makes every entry draw from it
		List<String> custom = nodes("mixed&field=category&category.value=" + history.getId() + "&field=count&count.value=2");
		// The form's category and count replace the plan's own choices, so exactly the two History
		// questions come back; sorting makes the draw order irrelevant.
		assertEquals(List.of(q(historyids.get(0)), q(historyids.get(1))), custom.stream().map(one -> one.split(" ")[1]).sorted().toList());
	}

	@Test
	void theTestTypeNamesTheBuilder() throws Exception
	{
		site.save(site.plan("bycategory", "category", entry("type=category", "category=" + math.getId(), "count=2")));
		assertEquals(2, nodes("bycategory").stream().filter(one -> mathids.contains(one.split("=")[1])).count());

		site.save(site.plan("unknowntype", "nosuch", entry("type=category", "category=" + history.getId(), "count=1")));
		// An unknown test type still builds from the plan's entries, giving the one History
		// question asked for.
		assertEquals(1, nodes("unknowntype").stream().filter(one -> historyids.contains(one.split("=")[1])).count());

		site.save(site.plan("onecategory", "randomcategory", entry("type=category", "category=" + history.getId(), "count=5")));
		// count=5 can yield only the two History questions that exist.
		assertEquals(2, nodes("onecategory").stream().filter(one -> historyids.contains(one.split("=")[1])).count());

		TestPlan random = site.plan("random", "random");
		random.setTotalQuestions(4);
		site.save(random);
		assertEquals(4, nodes("random").size());

		for (int i = 0; i < 2; i++)
		{
			Question question = site.bench().getQuestion(mathids.get(i));
			question.setValue("quizid", "internal");
			// The first Math question gets ordering 2 and the second gets 1. With questioncount 1
			// only the second, lowest in ordering, is listed, and its node has an empty type word,
			// hence the leading space.
			question.setValue("ordering", String.valueOf(2 - i));
			site.bench().getQuestionSearcher().saveData(question);
		}
		TestPlan internal = site.plan("internal", "internal");
		internal.setProperty("questioncount", "1");
		site.save(internal);
		assertEquals(List.of(" " + q(mathids.get(1))), nodes("internal"));
	}
}
