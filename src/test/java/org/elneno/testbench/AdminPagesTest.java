/*
 * Drives the admin pages of the running bench site through the shared browser, logged in as ann,
 * and checks what they change in the bench's searchers and plan archive. The single test depends
 * on its order: it saves a plan, sets the pass mark, starts a test, rebuilds the test index, edits
 * a plan file and clears the catalog cache, then orders the question types.
 */
package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.entry;
import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.openedit.Data;
import org.openedit.data.Searcher;

/** Job 6: the admin pages reindex tests, clear the caches, save sort orders and settings. */
class AdminPagesTest extends BenchPagesTest
{

	@Test
	void reindexClearSortsAndSettings() throws Exception
	{
		site.save(site.plan("plan", null, entry("type=question", "questionid=" + site.question("multiplechoice", null, "a").getId())));
		// The settings page prints settings as "key: value" lines, and the filter keeps the
		// passmark line; get() throws if no line starts with it.
		assertEquals("passmark: 0.5", site.get("/elneno/test/admin/settings.html?key=passmark&value=0.5").lines().filter(one -> one.startsWith("passmark")).findFirst().get());
		// The id of the started test is taken from the "test: " line of the page.
		String id = line(site.get("/elneno/test/active/actions/starttest.html?planid=plan"), "test");
		assertTrue(site.get("/elneno/test/active/index.html").contains("passmark: 0.5"));

		// test.json is emptied before the index is cleared, so the hits found next cannot come
		// from that file.
		Files.writeString(site.webapp().resolve("WEB-INF/data/elneno/system/test.json"), "[]");
		site.bench().getTestSearcher().clearIndex();
		// a cleared index is built again from the test files on its next use
		assertTrue(site.get("/elneno/test/results/all.html").contains("hit: " + id + " status=incomplete plan=plan user=ann"));
		// Only one test has been started, so the reindex reports a count of 1.
		assertEquals("tests indexed: 1", site.get("/elneno/test/admin/reindextests.html").trim());
		assertTrue(site.get("/elneno/test/results/all.html").contains("hit: " + id + " status=incomplete plan=plan user=ann"));

		assertEquals("plan", site.bench().getTestPlan("plan").getName());
		Path file = site.webapp().resolve("WEB-INF/data/elneno/system/testplans/plan.xml");
		Files.writeString(file, Files.readString(file).replace("name=\"plan\"", "name=\"Renamed\""));
		// The archive still holds the cached plan, so editing its file alone leaves the old name.
		assertEquals("plan", site.bench().getTestPlan("plan").getName());
		// Only after the catalog is cleared is the plan read again from its edited file.
		assertEquals("cleared", site.get("/elneno/test/admin/clear.html?catalogid=elneno/system").trim());
		assertEquals("Renamed", site.bench().getTestPlan("plan").getName());

		Searcher types = site.searcher("questiontype");
		// The types are saved as one, two, three, and the sorts page receives them in the reverse
		// order through repeated order parameters.
		for (String type : new String[] { "one", "two", "three" })
		{
			Data row = types.createNewData();
			row.setId(type);
			types.saveData(row);
		}
		// Each id gets its place in the order list as its ordering value, so three gets 0 and one
		// gets 2.
		assertEquals("three: 0\ntwo: 1\none: 2", site.get("/elneno/test/admin/sorts.html?searchtype=questiontype&sortfield=ordering&order=three&order=two&order=one").trim());
		// A fresh search sorted on ordering returns three first, which shows the values were saved
		// and not only printed.
		assertEquals("three", ((Data) site.searcher("questiontype").query().sort("ordering").search().first()).getId());
	}
}
