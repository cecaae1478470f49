/*
 * Checks the routes page by copying the test webapp into a temporary folder, starting a server on
 * that copy and posting JSON road maps to the page. The rendered text of each answer is compared
 * with the expected shortest route and its numbered list of alternatives. The routes helper builds
 * each request, attaches the JSON, renders it and returns the trimmed output.
 */
package org.elneno.testbench.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringWriter;
import java.nio.file.Path;

import org.elneno.TestWebapp;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.BaseWebPageRequest;
import org.openedit.TestFixture;
import org.openedit.WebServer;
import org.openedit.util.RequestUtils;

/** The routes page builds the road map it is posted and lists the shortest and the k shortest routes. */
class RoutesPageTest
{
	/**
	 * JUnit supplies a fresh directory for each test, so the copied webapp is thrown away
	 * afterwards.
	 */
	@TempDir
	Path folder;

	@Test
	void listsTheShortestRoutesAndStopsWhenThereAreNoMore() throws Exception
	{
		TestFixture fixture = new TestFixture();
		// The server serves the copied webapp rather than the source tree.
		fixture.setRootPath(TestWebapp.copy(folder).toString());
		WebServer server = fixture.getWebServer();
		// The template's placeholders take the start, the end and k, in that order. Node d has no
		// name, and the expected output lists it by its id.
		String roads = "{\"nodes\":[{\"id\":\"a\",\"name\":\"Mill\"},{\"id\":\"b\",\"name\":\"Bridge\"},{\"id\":\"c\",\"name\":\"Church\"},{\"id\":\"d\"},{\"id\":\"e\",\"name\":\"End\"}],"
				+ "\"edges\":[{\"from\":\"a\",\"to\":\"b\",\"length\":2},{\"from\":\"b\",\"to\":\"d\",\"length\":2},{\"from\":\"a\",\"to\":\"c\"},{\"from\":\"c\",\"to\":\"d\",\"length\":5},"
				+ "{\"from\":\"d\",\"to\":\"e\",\"direction\":\"forward\"}],\"from\":\"%s\",\"to\":\"%s\",\"k\":%d}";
		// Slots 0 and 1 are filled by the loop over asks, and slot 2 by the separate map below.
		String[] pages = new String[3];
		// Each ask holds from, to and k as strings; k is parsed so it fits the %d placeholder.
		String[][] asks = { { "a", "d", "2" }, { "d", "e", "3" } };
		for (int i = 0; i < 2; i++)
		{
			pages[i] = routes(server, String.format(roads, asks[i][0], asks[i][1], Integer.parseInt(asks[i][2])));
		}
		// the alternatives are ranked by summed length: a-c-b (7) before a-b (10), though it has more nodes
		pages[2] = routes(server, "{\"nodes\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"c\"},{\"id\":\"d\"}],\"edges\":[{\"from\":\"a\",\"to\":\"b\",\"length\":10},"
				+ "{\"from\":\"a\",\"to\":\"c\",\"length\":2},{\"from\":\"c\",\"to\":\"d\",\"length\":2},{\"from\":\"d\",\"to\":\"b\",\"length\":2},{\"from\":\"c\",\"to\":\"b\",\"length\":5}],"
				+ "\"from\":\"a\",\"to\":\"b\",\"k\":3}");
		// Asking d to e with k 3 yields only one route, which shows the list stops when no more
		// routes exist.
		assertEquals("shortest: [Mill, Bridge, d]\nroute 1: [Mill, Bridge, d]\nroute 2: [Mill, Church, d]", pages[0]);
		assertEquals("shortest: [d, End]\nroute 1: [d, End]", pages[1]);
		assertEquals("shortest: [a, c, d, b]\nroute 1: [a, c, d, b]\nroute 2: [a, c, b]\nroute 3: [a, b]", pages[2]);
		// the shorter of two roads between a and d makes a-d-e (3) shorter than the road a-e (5)
		assertEquals("shortest: [a, d, e]\nroute 1: [a, d, e]", routes(server, "{\"nodes\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"d\"},{\"id\":\"e\"}],"
				+ "\"edges\":[{\"from\":\"a\",\"to\":\"b\",\"length\":6},{\"from\":\"a\",\"to\":\"d\",\"length\":6},{\"from\":\"a\",\"to\":\"e\",\"length\":5},"
				+ "{\"from\":\"a\",\"to\":\"d\",\"length\":1},{\"from\":\"d\",\"to\":\"e\",\"length\":2}],\"from\":\"a\",\"to\":\"e\",\"k\":1}"));
		// no alternative turns back through a node it already passed (a-b-a-d)
		assertEquals("shortest: [a, d]\nroute 1: [a, d]\nroute 2: [a, b, d]", routes(server, "{\"nodes\":[{\"id\":\"a\"},{\"id\":\"b\"},{\"id\":\"d\"}],"
				+ "\"edges\":[{\"from\":\"b\",\"to\":\"a\",\"length\":8,\"direction\":\"forward\"},{\"from\":\"a\",\"to\":\"b\",\"length\":2,\"direction\":\"forward\"},"
				+ "{\"from\":\"a\",\"to\":\"d\",\"length\":3,\"direction\":\"forward\"},{\"from\":\"b\",\"to\":\"d\",\"length\":2,\"direction\":\"forward\"}],\"from\":\"a\",\"to\":\"d\",\"k\":3}"));
		// a reverse road runs from its "to" end to its "from" end
		assertEquals("shortest: [y, x]\nroute 1: [y, x]", routes(server, "{\"nodes\":[{\"id\":\"x\"},{\"id\":\"y\"}],"
				+ "\"edges\":[{\"from\":\"x\",\"to\":\"y\",\"direction\":\"reverse\"}],\"from\":\"y\",\"to\":\"x\",\"k\":1}"));
	}

	private String routes(WebServer inServer, String inJson) throws Exception
	{
		// Each call builds a new request for the routes page.
		BaseWebPageRequest req = (BaseWebPageRequest) ((RequestUtils) inServer.getModuleManager().getBean("requestUtils")).createPageRequest("/elneno/maps/routes.html", null);
		// The posted text must parse to a JSON object, or the cast fails.
		req.setJsonRequest((JSONObject) JSONValue.parse(inJson));
		StringWriter out = new StringWriter();
		req.setWriter(out);
		inServer.getOpenEditEngine().beginRender(req);
		// Trimming drops surrounding whitespace, so the assertions compare only the listed lines.
		return out.toString().trim();
	}
}
