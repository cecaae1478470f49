package org.elneno.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.elneno.TestWebapp;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.TestFixture;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.users.UserManager;
import org.openedit.util.RequestUtils;

/** The search pages run each searcher with the security the bean definitions give it. */
class SearchSecurityTest
{
	@TempDir
	Path folder;
	WebServer server;

	String search(String inPath, String inUser, String... inParams)
	{
		String catalog = "elneno/system";
		// A null user makes the request without a logged-in user.
		WebPageRequest req = ((RequestUtils) server.getModuleManager().getBean("requestUtils")).createPageRequest(inPath,
				inUser == null ? null : ((UserManager) server.getModuleManager().getBean(catalog, "userManager")).getUser(inUser));
		// Parameters come as name and value pairs; an odd count runs past the array.
		for (int i = 0; i < inParams.length; i += 2)
		{
			req.setRequestParameter(inParams[i], inParams[i + 1]);
		}
		StringWriter out = new StringWriter();
		req.setWriter(out);
		server.getOpenEditEngine().beginRender(req);
		// Joins the lines with "|" and drops trailing whitespace, so each page compares as one
		// line.
		return out.toString().trim().replaceAll("\\s*\n", "|");
	}

	@Test
	void eachSearcherIsNarrowedByItsSecurity() throws Exception
	{
		Path data = TestWebapp.copy(folder).resolve("WEB-INF/data/elneno/system");
		Files.writeString(data.resolve("user.json"), "[{\"id\":\"alice\",\"groups\":[\"c1\"]},{\"id\":\"bob\"},{\"id\":\"root\",\"groups\":[\"administrators\"]}]");
		Files.writeString(data.resolve("studentclasses.json"), "[{\"id\":\"alice-c1\",\"userprofile\":\"alice\",\"learninggroup\":\"c1\"},{\"id\":\"bob-c2\",\"userprofile\":\"bob\",\"learninggroup\":\"c2\"}]");
		Files.writeString(data.resolve("test.json"), "[{\"id\":\"t1\",\"user\":\"alice\",\"class\":\"c1\"},{\"id\":\"t2\",\"user\":\"bob\",\"class\":\"c1\"},{\"id\":\"t3\",\"user\":\"bob\",\"class\":\"c2\"}]");
		Files.writeString(data.resolve("storeOrder.json"), "[{\"id\":\"o1\",\"customer\":\"alice\",\"class\":\"c1\",\"product\":[\"p2\"]},{\"id\":\"o2\",\"customer\":\"bob\",\"class\":\"c2\"}]");
		Files.writeString(data.resolve("product.json"), "[{\"id\":\"p1\",\"active\":\"true\",\"saleitem\":\"true\"},{\"id\":\"p2\",\"active\":\"true\"},{\"id\":\"p3\"}]");
		Files.writeString(data.resolve("lrsactivities.json"), "[{\"id\":\"s1\",\"learningGroup\":\"c1\"},{\"id\":\"s2\",\"learningGroup\":\"c2\"}]");
		Files.writeString(data.resolve("tuteam.json"), "[{\"id\":\"team1\",\"name\":\"Blue team\"}]");
		TestFixture fixture = new TestFixture();
		fixture.setRootPath(folder.resolve("webapp").toString());
		server = fixture.getWebServer();
		String hits = "/elneno/search/hits.html";

		assertEquals("3 test hits for|t1|t2|t3", search(hits, null, "searchtype", "test"));
		assertEquals("2 test hits for|t1|t2", search(hits, null, "searchtype", "test", "classid", "c1"));
		// Bob has tests t2 and t3, but only t2 is in c1.
		assertEquals("1 test hits for bob|t2", search("/elneno/search/mytests.html", "bob", "classid", "c1"));
		assertEquals("1 user hits for|alice alice", search(hits, null, "searchtype", "user", "classid", "c1"));
		assertEquals("0 user hits for", search(hits, null, "searchtype", "user", "classid", "c9"));
		assertEquals("1 storeOrder hits for|o2", search(hits, null, "searchtype", "storeOrder", "classid", "c2"));
		assertEquals("1 product hits for|p1", search(hits, null, "searchtype", "product", "activeonly", "true", "onsale", "true"));
		// Alice's order o1 holds p2, which is active but not on sale.
		assertEquals("1 product hits for alice|p2", search(hits, "alice", "searchtype", "product", "previousorders", "true"));
		assertEquals("1 lrsactivities hits for alice|s1", search(hits, "alice", "searchtype", "lrsactivities"));
		// Asking for c2 finds nothing, because alice belongs only to c1.
		assertEquals("0 lrsactivities hits for alice", search(hits, "alice", "searchtype", "lrsactivities", "classid", "c2"));
		// Root is in administrators and sees the statements of both classes.
		assertEquals("2 lrsactivities hits for root|s1|s2", search(hits, "root", "searchtype", "lrsactivities"));
		assertEquals("1 lrsactivities hits for root|s2", search(hits, "root", "searchtype", "lrsactivities", "classid", "c2"));

		MediaArchive archive = (MediaArchive) server.getModuleManager().getBean("elneno/system", "mediaArchive");
		// This asset is in no category, so the team search below must leave it out.
		archive.saveAsset(new Asset());
		assertEquals("0 asset hits for", search(hits, null, "searchtype", "asset", "teamid", "team1"));
		Asset inTeam = new Asset();
		// Places the asset in the category tagged with tuteam team1.
		inTeam.setValue("category", archive.getCategorySearcher().query().exact("tuteam", "team1").searchOne().getId());
		archive.saveAsset(inTeam);
		assertEquals("1 asset hits for|" + inTeam.getId(), search(hits, null, "searchtype", "asset", "teamid", "team1"));
	}
}
