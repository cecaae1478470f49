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
	@TempDir
	Path folder;

	@Test
	void listsTheShortestRoutesAndStopsWhenThereAreNoMore() throws Exception
	{
		TestFixture fixture = new TestFixture();
		fixture.setRootPath(TestWebapp.copy(folder).toString());
		WebServer server = fixture.getWebServer();
		String roads = "{\"nodes\":[{\"id\":\"a\",\"name\":\"Mill\"},{\"id\":\"b\",\"name\":\"Bridge\"},{\"id\":\"c\",\"name\":\"Church\"},{\"id\":\"d\"},{\"id\":\"e\",\"name\":\"End\"}],"
				+ "\"edges\":[{\"from\":\"a\",\"to\":\"b\",\"length\":2},{\"from\":\"b\",\"to\":\"d\",\"length\":2},{\"from\":\"a\",\"to\":\"c\"},{\"from\":\"c\",\"to\":\"d\",\"length\":5},"
				+ "{\"from\":\"d\",\"to\":\"e\",\"direction\":\"forward\"}],\"from\":\"%s\",\"to\":\"%s\",\"k\":%d}";
		String[] pages = new String[2];
		String[][] asks = { { "a", "d", "2" }, { "d", "e", "3" } };
		for (int i = 0; i < 2; i++)
		{
			BaseWebPageRequest req = (BaseWebPageRequest) ((RequestUtils) server.getModuleManager().getBean("requestUtils")).createPageRequest("/elneno/maps/routes.html", null);
			req.setJsonRequest((JSONObject) JSONValue.parse(String.format(roads, asks[i][0], asks[i][1], Integer.parseInt(asks[i][2]))));
			StringWriter out = new StringWriter();
			req.setWriter(out);
			server.getOpenEditEngine().beginRender(req);
			pages[i] = out.toString().trim();
		}
		assertEquals("shortest: [Mill, Bridge, d]\nroute 1: [Mill, Bridge, d]\nroute 2: [Mill, Church, d]", pages[0]);
		assertEquals("shortest: [d, End]\nroute 1: [d, End]", pages[1]);
	}
}
