package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.entry;
import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 2: a learner starts, answers, moves through, pauses, submits, restarts and resets a test from its pages. */
class TakeTestTest extends BenchPagesTest
{
	/**
	 * Every learner action page in this class lives under this prefix.
	 */
	static final String ACTIONS = "/elneno/test/active/actions/";

	@BeforeAll
	static void start() throws Exception
	{
		// The node order the tests rely on comes from here: node 0 is a multiple choice question
		// answered by "a", node 1 a multiselect answered by "a" and "c", and node 2 a file upload
		// with no answer key.
		site.save(site.plan("quiz", null, entry("type=question", "questionid=" + site.question("multiplechoice", null, "a").getId()),
				entry("type=question", "questionid=" + site.question("multiselect", null, "a", "c").getId()),
				entry("type=question", "questionid=" + site.question("fileupload", null).getId())));
	}

	/** The node lines: id, then the rest. */
	static List<String[]> nodes(String inPage)
	{
		// Turns a line such as "node 3: n7 question=q1 answer=a" into ["n7", "question=q1
		// answer=a"].
		List<String[]> nodes = new ArrayList<String[]>();
		for (String line : inPage.split("\n"))
		{
			if (line.startsWith("node "))
			{
				// The split limit of 2 keeps the rest of the line whole, spaces and all.
				nodes.add(line.substring(line.indexOf(": ") + 2).split(" ", 2));
			}
		}
		return nodes;
	}

	@Test
	void aLearnerTakesATestFromItsPages() throws Exception
	{
		// Starting the same plan twice without a reset resumes the open test, so the test id stays
		// the same.
		String first = line(site.get(ACTIONS + "starttest.html?planid=quiz"), "test");
		assertEquals(first, line(site.get(ACTIONS + "starttest.html?planid=quiz"), "test"));
		// With reset=true a new test is made, and its page gives the node ids used below.
		String page = site.get(ACTIONS + "starttest.html?planid=quiz&reset=true");
		assertNotEquals(first, line(page, "test"));
		List<String[]> nodes = nodes(page);
		String[] ids = { nodes.get(0)[0], nodes.get(1)[0], nodes.get(2)[0] };
		String[] questions = new String[3];
		for (int i = 0; i < 3; i++)
		{
			// Keeps only the value after "question=". A line without that token is left whole.
			questions[i] = nodes.get(i)[1].replaceAll(".*question=(\\S*).*", "$1");
		}

		// The test opens on question 0. Next and previous step by one, jump goes by node id, and
		// jumpindex goes by zero-based position.
		assertEquals(questions[1], line(site.get(ACTIONS + "next.html"), "current"));
		assertEquals(questions[0], line(site.get(ACTIONS + "previous.html"), "current"));
		assertEquals(questions[2], line(site.get(ACTIONS + "jump.html?questionid=" + ids[2]), "current"));
		assertEquals(questions[1], line(site.get(ACTIONS + "jumpindex.html?index=1"), "current"));

		// "response" names the answer field. Each "response.value" is one chosen option, so the
		// multiselect below sends two.
		page = site.post(ACTIONS + "answer.html", "questionid=" + ids[0], "response=one", "response.value=a");
		assertTrue(nodes(page).get(0)[1].contains("answer=a text=answer a correct=true"), page);
		page = site.post(ACTIONS + "answer.html", "questionid=" + ids[1], "response=two", "response.value=a", "response.value=c");
		assertTrue(nodes(page).get(1)[1].contains("correct=true"), page);
		assertEquals(questions[0], line(site.get(ACTIONS + "previousanswered.html"), "current"));
		// An upload answer is stored as a file under the learner's test folder, keyed by test id
		// and node id, and is also imported as an asset.
		page = site.upload(ACTIONS + "answer.html", Map.of("essay.txt", "my essay"), "questionid=" + ids[2], "response=three");
		// The asset id runs from "asset=" to the end of the node line.
		String asset = nodes(page).get(2)[1].replaceAll(".*asset=", "");
		assertEquals("my essay", Files.readString(site.webapp().resolve("WEB-INF/data/elneno/system/originals/userassets/ann/tests/" + line(page, "test") + "/" + ids[2] + "/essay.txt")));
		assertEquals("essay.txt", site.bench().getMediaArchive().getAsset(asset).getPrimaryFile());
		// Every question now has an answer, so the test is complete, but nothing is submitted
		// until submit.html.
		assertTrue(page.contains("complete: true submitted: false"), page);

		assertTrue(line(site.get(ACTIONS + "pause.html"), "started").contains("paused: true"));
		assertTrue(line(site.get(ACTIONS + "resume.html"), "started").contains("paused: false"));
		// The result of the save is not checked. The call is here so the event list below contains
		// test:saved.
		site.get(ACTIONS + "save.html");
		page = site.get(ACTIONS + "submit.html");
		assertTrue(page.contains("complete: true submitted: true") && page.contains("score: 100.00"), page);
		page = site.get(ACTIONS + "restart.html");
		// Restart keeps the plan but clears the answers, so the score drops back to 0.00.
		assertTrue(page.contains("complete: false submitted: false") && page.contains("score: 0.00"), page);
		assertEquals("no test", site.get(ACTIONS + "reset.html").trim());

		// This checks the events as an ordered subsequence, not as a set. Each event must come
		// after the one matched before it, so test:attempted has to appear twice. The copy keeps
		// subList from being a view of site.events.
		List<String> events = new ArrayList<String>(site.events);
		for (String event : List.of("test:attempted", "question:answered", "question:multiselect", "question:fileupload", "test:completed", "testplan:completed",
				"test:paused", "test:resumed", "test:saved", "test:submitted", "test:attempted", "test:suspended"))
		{
			assertTrue(events.indexOf(event) >= 0, event + " in " + events);
			events = events.subList(events.indexOf(event) + 1, events.size());
		}
		// Only the presence of the upload event is checked, not its position.
		assertTrue(site.events.contains("asset:importing/assetsuploaded"), site.events.toString());
	}

	@Test
	void aTimedTestCountsDownAndOnceTimedOutCountsAsSubmitted() throws Exception
	{
		TestPlan plan = site.plan("timed", null, entry("type=question", "questionid=" + site.question("multiplechoice", null, "a").getId()));
		plan.setTimed(true);
		plan.setTime(2);
		site.save(plan);
		String page = site.get(ACTIONS + "starttest.html?planid=timed");
		// The first render can come after a tick has passed, so either 2 or 1 remaining is
		// accepted.
		assertTrue(page.contains("timed: true remaining: 2") || page.contains("timed: true remaining: 1"), page);
		// Polls at most 40 × 200 ms = 8 s for the timer to run out.
		for (int i = 0; i < 40 && !page.contains("complete: true"); i++)
		{
			Thread.sleep(200);
			page = site.get("/elneno/test/active/index.html");
		}
		// Running out of time both completes and submits the test.
		assertTrue(page.contains("remaining: 0") && page.contains("complete: true submitted: true"), page);
	}

	@Test
	void prepareAndDailyTestsStartForTheLearner() throws Exception
	{
		site.save(site.plan("prepared", null, entry("type=question", "questionid=" + site.question("multiplechoice", null, "a").getId())));
		assertEquals("prepared", line(site.get(ACTIONS + "preparetest.html?testplan=prepared"), "plan"));

		String examquestion = site.question("multiplechoice", null, "a").getId();
		TestPlan exam = site.plan("exam", null, entry("type=question", "questionid=" + examquestion));
		exam.setProperty("testmode", "exam");
		site.save(exam);
		site.save(site.plan("daily", null, entry("type=question", "questionid=" + site.question("multiplechoice", null, "b").getId())));
		// These two settings turn on the daily test. Until an exam plan has been submitted,
		// dailytest.html keeps the learner on the current plan.
		site.bench().saveSetting("dailytestplan", "daily");
		site.bench().saveSetting("enabledailytestcreation", "true");
		assertEquals("prepared", line(site.get(ACTIONS + "dailytest.html"), "plan"), "no exam yet, no daily test");

		// Starts the exam plan with the questionbatch field set to b1 and takes its first node id.
		String node = nodes(site.get(ACTIONS + "starttest.html?planid=exam&field=questionbatch&questionbatch.value=b1")).get(0)[0];
		site.post(ACTIONS + "answer.html", "questionid=" + node, "response=one", "response.value=a");
		site.get(ACTIONS + "submit.html");
		String daily = site.get(ACTIONS + "dailytest.html");
		assertEquals("daily", line(daily, "plan"));
		assertEquals("improve", line(daily, "mode"));
		// A second call on the same day gives back the same daily test rather than a new one.
		assertEquals(line(daily, "test"), line(site.get(ACTIONS + "dailytest.html"), "test"), "today's daily test is resumed");
	}
}
