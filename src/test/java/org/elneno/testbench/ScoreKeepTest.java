package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.entry;
import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.entermediadb.asset.Category;
import org.junit.jupiter.api.Test;

/** Job 3: scores, the kept test file and its index, the lists of a user's tests, and the pages that route by plan. */
class ScoreKeepTest extends BenchPagesTest
{
	static final String ACTIONS = "/elneno/test/active/actions/";

	/** Starts a test of the plan and answers each question with the given response id. */
	static String take(String inPlan, String... inAnswers) throws Exception
	{
		// reset=true discards any test in progress, so every call starts a new one.
		String page = site.get(ACTIONS + "starttest.html?reset=true&planid=" + inPlan);
		// The id is the third space-separated word of each "node " line; more answers than nodes
		// would run past the array.
		String[] nodes = page.lines().filter(one -> one.startsWith("node ")).map(one -> one.split(" ")[2]).toArray(String[]::new);
		for (int i = 0; i < inAnswers.length; i++)
		{
			page = site.post(ACTIONS + "answer.html", "questionid=" + nodes[i], "response=r", "response.value=" + inAnswers[i]);
		}
		return page;
	}

	@Test
	void aSubmittedTestIsScoredKeptListedReloadedAndArchived() throws Exception
	{
		Category first = site.category("First");
		Category second = site.category("Second");
		TestPlan plan = site.plan("scored", null, entry("type=question", "questionid=" + site.question("multiplechoice", first, "a").getId()),
				entry("type=question", "questionid=" + site.question("multiplechoice", first, "a").getId()),
				entry("type=question", "questionid=" + site.question("multiplechoice", second, "a").getId()));
		plan.setProperty("passmark", "0.6");
		site.save(plan);
		// Two of the three answers are right: 2/3 = 66.67%, and 0.6667 is at least the passmark
		// 0.6, so it passes.
		String page = take("scored", "a", "a", "b");
		String id = line(page, "test");
		page = site.get(ACTIONS + "submit.html");
		assertTrue(page.contains("score: 66.67 passmark: 0.6 passed: true"), page);
		// The first two answers are right in a row, so the longest streak is 2.
		assertEquals("longest=2 average=2", line(page, "streak"));
		assertEquals("100.00", line(page, "category " + first.getId()));
		assertEquals("0.00", line(page, "category " + second.getId()));
		Path file = site.webapp().resolve("WEB-INF/data/elneno/system/tests/ann/" + id + ".xml");
		assertTrue(Files.readString(file).contains("complete=\"true\""));

		// Only one question answered and never submitted, so this test stays incomplete.
		String other = line(take("scored", "a"), "test");
		// Drops everything from " plan=" onward so the rest of the hit line does not matter.
		assertEquals("count: 1\nhit: " + id + " status=complete", site.get("/elneno/test/results/complete.html?planid=scored").split(" plan=")[0]);
		assertEquals("count: 1\nhit: " + other + " status=incomplete", site.get("/elneno/test/results/incomplete.html?planid=scored").split(" plan=")[0]);
		for (String list : new String[] { "all", "usertests", "mytests" })
		{
			page = site.get("/elneno/test/results/" + list + ".html");
			assertTrue(page.contains("hit: " + id + " ") && page.contains("hit: " + other + " "), list + ": " + page);
		}

		// Clears the test in progress, so the score page reloads the kept file.
		site.get(ACTIONS + "reset.html");
		page = site.get("/elneno/test/results/score.html?id=" + id);
		assertTrue(page.contains("complete: true submitted: true") && page.contains("score: 66.67"), page);
		assertEquals(3, page.lines().filter(one -> one.startsWith("node ") && one.contains("answer=")).count());

		// Deleting moves the kept file to an .archive beside it.
		assertEquals("deleted: " + id, site.get("/elneno/test/results/delete.html?id=" + id).lines().findFirst().get());
		assertFalse(Files.exists(file));
		assertTrue(Files.exists(file.resolveSibling(id + ".archive")));
		page = site.get("/elneno/test/results/all.html");
		assertTrue(!page.contains(id) && page.contains(other), page);
	}

	@Test
	void aNodeASampleResponseAndTheActivityRoute() throws Exception
	{
		Question essay = site.question("textfield", null);
		site.save(site.plan("essay", null, entry("type=question", "questionid=" + essay.getId())));
		String id = line(take("essay", "my sample answer"), "test");
		assertEquals("copied: true\ncount: 1", site.get("/elneno/test/results/sampleresponse.html?id=" + id).trim());
		assertEquals("my sample answer", site.bench().getQuestion(essay.getId()).get("sampleresponse"));

		String single = site.question("multiplechoice", null, "b").getId();
		String node = site.get("/elneno/test/results/node.html?questionid=" + single + "&responseid=b");
		assertTrue(node.contains("response a: selected=false correct=false\nresponse b: selected=true correct=true"), node);

		TestPlan live = site.plan("live", null);
		live.setProperty("testmode", "livetest");
		site.save(live);
		// The room id joins class, course and plan: c1 + k1 + live.
		assertEquals("/elneno/classes/c1/courses/k1/livetest/index.html?planid=live&courseid=k1&classid=c1&roomid=c1k1live", route("live"));
		TestPlan assignment = site.plan("assignment", null, entry("type=question", "questionid=" + single));
		assignment.setProperty("testmode", "assignment");
		site.save(assignment);
		assertTrue(route("assignment").startsWith("/elneno/test/active/actions/starttest.html?planid=assignment"));
		String resumable = line(site.get(ACTIONS + "starttest.html?planid=assignment"), "test");
		// Once a test of the plan is started, launching resumes it instead of starting another.
		assertEquals("/elneno/test/active/actions/loadtest.html?id=" + resumable, route("assignment"));
	}

	/** Where the launch page sends the learner for the plan. */
	static String route(String inPlan) throws Exception
	{
		HttpResponse<String> response = site.send(site.fieldBrowser, site.request("/elneno/test/launch.html?classid=c1&courseid=k1&planid=" + inPlan));
		assertEquals(302, response.statusCode());
		// Strips scheme and host so only path and query are compared.
		return response.headers().firstValue("Location").get().replaceAll("^http://[^/]*", "");
	}
}
