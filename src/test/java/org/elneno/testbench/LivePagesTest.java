package org.elneno.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.elneno.websocket.BenchConnection;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openedit.Data;

import stubs.places.PlacesStandInServer;

/** A live class session with votes, the conference ads and sponsor report, and the Python analytics scripts. */
class LivePagesTest extends BenchPagesTest
{
	static final String LIVE = "/elneno/classes/town/livetest/";
	static final List<JSONObject> got = new ArrayList<JSONObject>();
	static BenchConnection ann;

	@BeforeAll
	static void classAndSocket()
	{
		GroupPagesTest.group("town");
		site.bench().addUserToClass("ann", "town", "student");
		site.bench().addUserToClass("bob", "town", "student");
		Data row = (Data) site.searcher("studentclasses").searchById("ann-town");
		row.setValue("proxycount", "$5");
		site.searcher("studentclasses").saveData(row);
		ann = new BenchConnection()
		{
			{
				fieldUserId = "ann";
				fieldSessionId = "live";
			}

			public synchronized void sendMessage(JSONObject inMessage)
			{
				got.add((JSONObject) inMessage.clone());
			}
		};
		site.bench().getBenchServer().addConnection(ann);
	}

	@AfterAll
	static void closeSocket()
	{
		site.bench().getBenchServer().removeConnection(ann);
	}

	static String vote(String inPlan, String inQuestion, String... inFields) throws Exception
	{
		List<String> fields = new ArrayList<String>(List.of("questionid=" + inQuestion, "response=a", "response=b", "trackascount=true"));
		fields.addAll(List.of(inFields));
		return site.post(LIVE + "record.html?planid=" + inPlan, fields.toArray(new String[0]));
	}

	@Test
	void aVoteIsCountedAndTheActiveSlideIsSentToEachClassUser() throws Exception
	{
		assertTrue(site.get(LIVE + "vote.html?planid=sample").contains("node: sample_1\nquestion: sample1 "));
		String recorded = vote("sample", "sample1", "response.value=a");
		assertTrue(recorded.contains("response: a Mercury votes=5\nresponse: b Venus votes=0\navailable: 5"), recorded);

		got.clear();
		site.get(LIVE + "activate.html?planid=sample&planentry=sample_2&pathroot=" + LIVE + "slide.html");
		assertEquals("slidechange", got.get(0).get("command"));
		assertEquals("sample_2", got.get(0).get("nodeid"));
		assertTrue(((String) got.get(0).get("content")).startsWith("slide for ann\nnode: sample_2\nquestion: sample2 "), got.toString());
		String status = site.get(LIVE + "status.html?planid=sample");
		assertTrue(status.contains("\"currentnode\":\"sample_2\"") && status.contains("\"onlinecount\":1") && status.contains("\"offlinecount\":1"), status);

		assertEquals("rating: ann 4", site.post(LIVE + "rate.html", "searchtype=asset", "dataid=7", "response.value=4").trim());
		site.get(LIVE + "reload.html?planid=sample");
		site.get(LIVE + "mute.html?planid=sample");
		assertEquals("reload", got.get(got.size() - 2).get("command"));
		assertEquals("disconnectvideoroom", got.get(got.size() - 1).get("command"));
	}

	@Test
	void splitVotesAreCappedByTheVotesAvailableAndReplaceEarlierOnes() throws Exception
	{
		Question question = site.question("multiplechoice", null);
		Question multiple = site.question("multiplechoice", null);
		multiple.setValue("allowmultipleresponses", "true");
		site.bench().getQuestionSearcher().saveData(multiple);
		TestPlan plan = site.plan("split", null, BenchSite.entry("id=s1", "questionid=" + question.getId()), BenchSite.entry("id=s2", "questionid=" + multiple.getId()));
		plan.setValue("splitvotes", "true");
		site.save(plan);
		assertTrue(vote("split", question.getId(), "a.value=3", "b.value=2").contains("votes=3\nresponse: b answer b votes=2\n"));
		assertEquals("too many votes: 6 of 5", vote("split", question.getId(), "a.value=4", "b.value=$2").trim());
		assertTrue(vote("split", question.getId(), "a.value=1").contains("votes=1\nresponse: b answer b votes=0\n"));

		vote("split", multiple.getId(), "a.value=1");
		assertTrue(vote("split", multiple.getId(), "a.value=2").contains("votes=3\nresponse: b answer b votes=0\n"));
	}

	@Test
	void aVotePackageMadeForTheClassKeepsOneRowPerSlot() throws Exception
	{
		assertEquals("plan: livetest-town town", site.get(LIVE + "package.html?planid=livetest-town").trim());
		site.bench().getLiveTestManager().getSlotInfo("town", "livetest-town", null);
		site.bench().getLiveTestManager().getSlotInfo("town", "livetest-town", null);
		assertEquals(1, site.searcher("liveteststatus").query().exact("testplan", "livetest-town").search().size());
	}

	@Test
	void theSponsorReportPagesThroughNearbyPlacesAndAdsArePromotedGroups() throws Exception
	{
		Files.writeString(folder.resolve("places.json"), "[" + place("p1", "Bean Coffee", "cafe", 51.5, "\"website\":\"http://bean.example\",\"formatted_phone_number\":\"020 1\"")
				+ place("p2", "Cup Coffee", "cafe", 51.501, "") + place("p3", "Far Coffee", "cafe", 52.5, "") + place("p4", "Crumb", "bakery", 51.502, "")
				+ place("p5", "Late Coffee", "cafe", 51.503, "").replaceAll(",$", "") + "]");
		try (PlacesStandInServer places = PlacesStandInServer.start(0, folder.resolve("places.json"), 2))
		{
			site.bench().saveSetting("places-url", places.getUrl());
			Data category = site.searcher("sponsorcat").createNewData();
			category.setId("sc1");
			category.setName("bakery");
			site.searcher("sponsorcat").saveData(category);
			Data option = site.searcher("sponsoroptions").createNewData();
			option.setValue("eventcat", "fair");
			option.setValue("sponsorcat", "sc1");
			site.searcher("sponsoroptions").saveData(option);
			String report = "/elneno/conference/sponsorreport.html?latandlong=51.5,-0.12&eventcat.value=fair&range=1000&extrakeywords.value=";
			site.get(report + "coffee");
			assertEquals("sponsor: p1 Bean Coffee | coffee | http://bean.example | 020 1\nsponsor: p4 Crumb | bakery |  | \nsponsor: p2 Cup Coffee | coffee |  | \n"
					+ "sponsor: p5 Late Coffee | coffee |  |", site.get(report + "coffee,main").trim());
		}
		GroupPagesTest.group("ad1", "promoted=true", "ordering=2");
		GroupPagesTest.group("ad2", "promoted=true", "ordering=1");
		assertEquals("ad: ad2 ad2\nad: ad1 ad1", site.get("/elneno/conference/ads.html?adcount=2").trim());
		assertTrue(site.get("/elneno/conference/ad.html").matches("\\s*ad: ad[12] ad[12]\\s*"));
		got.clear();
		site.get("/elneno/conference/broadcast.html");
		assertEquals("notify", got.get(0).get("command"));
	}

	static String place(String inId, String inName, String inType, double inLat, String inContact)
	{
		return "{\"place_id\":\"" + inId + "\",\"name\":\"" + inName + "\",\"types\":[\"" + inType + "\"],\"vicinity\":\"Main St\",\"geometry\":{\"location\":{\"lat\":" + inLat
				+ ",\"lng\":-0.12}}" + (inContact.isEmpty() ? "" : "," + inContact) + "},";
	}

	@Test
	void theLearningScriptAndTheVotesReportRunOnPython() throws Exception
	{
		vote("sample", "sample1", "response.value=b");
		assertTrue(site.get("/elneno/analytics/python.html?scriptid=responses").contains("\"sample1\": {\"b\": 1}"));
		assertTrue(site.get("/elneno/analytics/votes.html").contains("sample sample1 b 5"));
	}
}
