/*
 * Boots one DefaultEngineRuntime over a copied test web app and points GptManager at a local
 * LlmStandInServer. Frames are then driven only through the pages under /elneno/frames/manage/.
 * page() turns name/value pairs into request parameters and returns the trimmed output, and
 * results are read back from the framenode and thought searchers. Frames are created from a source
 * or from JSON framecode with states, events and listen patterns. They are then ticked, saved,
 * reset, triggered, planned or researched, and listening frames change state when a matching event
 * fires. All tests share the runtime and its stored frames, so each test uses its own frame paths.
 */
package org.elneno.fsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.elneno.TestWebapp;
import org.elneno.llm.GptManager;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.util.RequestUtils;

import stubs.llm.LlmStandInServer;

/** The frame jobs as a person runs them: the pages under /elneno/frames/manage/ and the events they fire. */
class FrameJobsTest
{
	/**
	 * JUnit fills this before start; the web app copy and its stored data live here.
	 */
	@TempDir
	static Path folder;
	static LlmStandInServer llm;
	static DefaultEngineRuntime runtime;
	static GptManager gpt;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the server take a free port; its chat completions URL is given to the
		// manager below.
		llm = LlmStandInServer.start(0);
		runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(TestWebapp.copy(folder).toString()));
		gpt = (GptManager) runtime.getModuleManager().getBean("elneno/system", "gptManager");
		// Set on the live bean after start, so every plan and research call in these tests goes to
		// the local server.
		gpt.setApiEndpoint(llm.getChatCompletionsUrl());
		gpt.setApikey("stand-in");
	}

	@AfterAll
	static void stop()
	{
		runtime.close();
		llm.close();
	}

	/**
	 * Parameters come as name, value pairs, so callers pass an even count. Output is trimmed so
	 * tests can compare exact text.
	 */
	static String page(String inName, String... inParams)
	{
		WebPageRequest req = ((RequestUtils) runtime.getBean("requestUtils")).createPageRequest("/elneno/frames/manage/" + inName + ".html", null);
		for (int i = 0; i < inParams.length; i += 2)
		{
			req.setRequestParameter(inParams[i], inParams[i + 1]);
		}
		StringWriter out = new StringWriter();
		req.setWriter(out);
		runtime.getEngine().beginRender(req);
		return out.toString().trim();
	}

	static Searcher searcher(String inType)
	{
		// All searchers come from the elneno/system catalog.
		return ((SearcherManager) runtime.getBean("searcherManager")).getSearcher("elneno/system", inType);
	}

	/** The frame as stored. */
	static Data frame(String inPath)
	{
		// Exact match on framepath; returns null when no frame has that path.
		return (Data) searcher("framenode").query().exact("framepath", inPath).searchOne();
	}

	static String state(String inPath)
	{
		return frame(inPath).get("state");
	}

	static Data lastThought(String inPath)
	{
		// Sorting by idDown puts the highest id first, so searchOne returns the frame's thought
		// with the highest id.
		return (Data) searcher("thought").query().exact("framepath", inPath).sort("idDown").searchOne();
	}

	static String createJsonFrame(String inPath, String inFramecode)
	{
		// "field" names the value to store, here framecode holding the JSON machine.
		return page("create", "framepath", inPath, "field", "framecode", "framecode", inFramecode);
	}

	@Test
	void framesAreScannedCreatedSavedResetAndSpawned()
	{
		// Scanning must list the demo/counter source with its state, counting.
		assertTrue(page("scan").contains("demo/counter [demo/counter] counting"));
		// The limit given here overrides the source's own limit, and the create page echoes it
		// back.
		assertTrue(page("create", "framepath", "demo/two", "framesource", "demo/counter", "field", "limit", "limit", "2").contains("limit: 2"));
		page("tick", "framepath", "demo/two");
		page("save", "framepath", "demo/two", "field", "limit", "limit", "4");
		assertEquals("4", frame("demo/two").get("limit"));
		page("reset", "framepath", "demo/two");
		assertEquals("init", state("demo/two"));

		// Triggers spawn with the latest thought as dataid. This creates child1 from the same
		// source and records an edge labelled spawn on the parent.
		page("trigger", "framepath", "demo/two", "action", "spawn", "dataid", lastThought("demo/two").getId());
		assertEquals("demo/counter", frame("demo/two/child1").get("framesource"));
		assertEquals("[{to=demo/two/child1, label=spawn}]", String.valueOf(frame("demo/two").getValue("edge")));
		// The child's lookup of limit finds 4, the value saved on demo/two.
		assertTrue(page("frame", "framepath", "demo/two/child1", "key", "limit").contains("found limit: 4"));
	}

	@Test
	void ticksRunTheMachinesAndTheMeshTicksTheDueFrames() throws Exception
	{
		page("create", "framepath", "demo/tally", "framesource", "demo/counter");
		// One tick moves count from 0 to 1; with no limit given the counter reports against 3.
		assertTrue(page("tick", "framepath", "demo/tally").contains("count: 1"));
		assertEquals("demo/tally counted 1 of 3", lastThought("demo/tally").get("message").trim());
		// Init's next is taken on create, so the frame starts in waiting. A tick then runs
		// waiting's respond page and moves to done; the thought is written while the frame is
		// still waiting.
		createJsonFrame("demo/steps", "{\"states\":{\"init\":{\"next\":\"waiting\"},\"waiting\":{\"respond\":\"/frames/demo/note\",\"next\":\"done\"}}}");
		assertEquals("waiting", state("demo/steps"));
		page("tick", "framepath", "demo/steps");
		assertEquals("done", state("demo/steps"));
		assertEquals("demo/steps is waiting", lastThought("demo/steps").get("message").trim());

		// demo/boot listens for thought:boot:* and goes to booted on the boot event; after the
		// mesh run below it must be booted.
		createJsonFrame("demo/boot", "{\"states\":{\"init\":{\"next\":\"idle\"}},\"events\":{\"boot\":{\"next\":\"booted\"}},\"listen\":[\"thought:boot:*\"]}");
		page("create", "framepath", "demo/later", "framesource", "demo/counter");
		// A nextrun far in the future keeps demo/later from being due, so the mesh leaves its
		// count at 0.
		page("save", "framepath", "demo/later", "field", "nextrun", "nextrun", "2999-01-01T00:00:00Z");
		page("mesh");
		// The mesh ticks frames off the request thread, so this polls for up to about 10 s until
		// demo/tally reaches 2.
		for (int i = 0; i < 100 && !"2".equals(frame("demo/tally").get("count")); i++)
		{
			Thread.sleep(100);
		}
		assertEquals("2", frame("demo/tally").get("count"));
		assertEquals("0", frame("demo/later").get("count"));
		assertEquals("booted", state("demo/boot"));
	}

	@Test
	void eventsReachTheFramesThatListen()
	{
		// Listens only for order:placed:*. Of the next two requests, one differs in operation and
		// the other in search type, so both must leave the frame open.
		createJsonFrame("demo/orders", "{\"states\":{\"init\":{\"next\":\"open\"}},\"events\":{\"placed\":{\"respond\":\"/frames/demo/note\",\"next\":\"placed\"}},\"listen\":[\"order:placed:*\"]}");
		page("request", "searchtype", "order", "operation", "cancelled");
		page("request", "searchtype", "invoice", "operation", "placed");
		assertEquals("open", state("demo/orders"));
		page("request", "searchtype", "order", "operation", "placed");
		assertEquals("placed", state("demo/orders"));
		// The respond page runs before the state changes, so the thought still says open.
		assertEquals("demo/orders is open after the event placed", lastThought("demo/orders").get("message").trim());
	}

	@Test
	void aFunctionCallFiresItsEventsOrWaitsForApproval()
	{
		// demo/ears hears every functioncall and draft event: a reset event moves it to
		// heard-reset and a plan event to heard-draft.
		createJsonFrame("demo/ears", "{\"states\":{\"init\":{\"next\":\"listening\"}},\"events\":{\"reset\":{\"next\":\"heard-reset\"},\"plan\":{\"next\":\"heard-draft\"}},\"listen\":[\"functioncall:*:*\",\"draft:*:*\"]}");
		page("create", "framepath", "demo/planner", "framesource", "demo/counter");
		// The model's function call lists a reset event, which fires and reaches demo/ears.
		assertTrue(page("plan", "framepath", "demo/planner", "prompt", "It has counted enough; reset it.").contains("\"events\":[{\"name\":\"reset\"}]"));
		assertEquals("heard-reset", state("demo/ears"));

		// With draft=true the call is stored as a thought instead of firing. The page prints
		// "draft <id>:", and the id is cut out from between them.
		String draft = page("plan", "framepath", "demo/planner", "prompt", "Start a helper: spawn.", "draft", "true");
		String id = draft.substring("draft ".length(), draft.indexOf(':'));
		Data thought = (Data) searcher("thought").searchById(id);
		assertEquals("function_draft:plan", thought.get("messagetype") + ":" + thought.get("function"));
		assertEquals("heard-draft", state("demo/ears"));
		// The key is cleared so the approval has to reuse the stored arguments; finally restores
		// it for later tests.
		gpt.setApikey(null);
		try
		{
			String approved = page("plan", "framepath", "demo/planner", "draft", "true", "approved", "true", "thoughtid", id);
			// Compared as parsed JSON so key order and spacing do not matter.
			assertEquals(JSONValue.parse(thought.get("arguments")), JSONValue.parse(approved.substring("arguments: ".length())));
		}
		finally
		{
			gpt.setApikey("stand-in");
		}

		// plan-brief reports no tool call, with reason length, so no event fires and ears stays at
		// heard-draft.
		assertEquals("no tool call (length):", page("plan-brief", "framepath", "demo/planner", "prompt", "reset it"));
		assertEquals("heard-draft", state("demo/ears"));
	}

	@Test
	void deepResearchStartsAndFiresItsStatusOnceComplete()
	{
		// started moves the reader to waiting and completed moves it to read; it hears every
		// deepresearch event.
		createJsonFrame("demo/reader", "{\"states\":{\"init\":{\"next\":\"idle\"}},\"events\":{\"started\":{\"next\":\"waiting\"},\"completed\":{\"next\":\"read\"}},\"listen\":[\"deepresearch:*:*\"]}");
		page("create", "framepath", "demo/topic", "framesource", "demo/counter");
		// The reply is "research started: <id>", and the id is used below to ask for status.
		String started = page("research", "framepath", "demo/topic", "prompt", "how do frames count?");
		String id = started.substring("research started: ".length());
		assertEquals("waiting", state("demo/reader"));
		// The first status check reports in_progress and leaves the reader waiting; the second
		// reports completed and moves it to read.
		assertEquals("research " + id + ": in_progress", page("research", "framepath", "demo/topic", "researchid", id));
		assertEquals("waiting", state("demo/reader"));
		String done = page("research", "framepath", "demo/topic", "researchid", id);
		// The message argument prints the whole reply if the check fails.
		assertTrue(done.startsWith("research " + id + ": completed\n[medium effort, web search offered] gpt-5 stand-in") && done.contains("how do frames count?"), done);
		assertEquals("read", state("demo/reader"));
		// a frame with no machine of its own still tells the frames that listen
		page("create", "framepath", "demo/plain", "framesource", "demo/none");
		page("research", "framepath", "demo/plain", "prompt", "and plain frames?");
		// Starting research from demo/plain fires started again, which takes the reader from read
		// back to waiting.
		assertEquals("waiting", state("demo/reader"));
	}

	@Test
	void theFrameGraphShowsTheMachineAndANodeForEveryEdgeEnd()
	{
		page("create", "framepath", "demo/root", "framesource", "demo/counter");
		// Edges are built directly on FrameSearcher as a chain: root, link1 and so on up to link6.
		FrameSearcher frames = (FrameSearcher) searcher("framenode");
		ElneNo previous = frames.loadFrameByPath("demo/root");
		for (int i = 1; i <= 6; i++)
		{
			ElneNo next = frames.createFramePath("demo/link" + i);
			frames.createEdge(previous, next, "link", false);
			previous = next;
		}
		JSONObject graph = (JSONObject) JSONValue.parse(page("cyto", "framepath", "demo/root"));
		Set<String> nodes = new HashSet<String>();
		Set<String> edges = new HashSet<String>();
		// Elements whose data has a source are edges; all the others are nodes.
		for (Object element : (Iterable) graph.get("elements"))
		{
			JSONObject data = (JSONObject) ((JSONObject) element).get("data");
			if (data.get("source") == null)
			{
				// Nodes become "id label", with * after the id when active is set; edges become
				// "source>target label".
				nodes.add(data.get("id") + (data.get("active") != null ? "*" : "") + " " + data.get("label"));
			}
			else
			{
				edges.add(data.get("source") + ">" + data.get("target") + " " + data.get("label"));
			}
		}
		String root = frame("demo/root").getId();
		// State node ids are the frame id plus the state name. Counting is the active state, and
		// the reset event shows as async:reset.
		assertTrue(nodes.containsAll(Set.of(root + "_init init", root + "_counting* counting", root + "_done done", root + "_reset async:reset")), nodes.toString());
		assertTrue(edges.containsAll(Set.of(root + "_init>" + root + "_counting tick", root + "_reset>" + root + "_init reset")), edges.toString());
		// Linked frames appear as frame_<id> nodes; link4, four hops from root, must be among
		// them.
		assertTrue(nodes.stream().anyMatch(node -> node.startsWith("frame_" + frame("demo/link4").getId() + " ")), nodes.toString());
		// Every edge target must match some node, with or without the active mark.
		for (String edge : edges)
		{
			String target = edge.substring(edge.indexOf('>') + 1, edge.indexOf(' '));
			assertTrue(nodes.stream().anyMatch(node -> node.startsWith(target + " ") || node.startsWith(target + "* ")), edge + " has no node in " + nodes);
		}
	}
}
