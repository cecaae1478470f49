/*
 * Drives a DefaultEngineRuntime directly, as an IDE host would, over a copied webapp whose
 * settings row points the chat model at a local LLM server. Each test uses its own session name,
 * which the runtime stores as the frame path tui/<name>. All tests share one runtime and one
 * database, so keeping their thoughts apart depends on those distinct names. RecordingBridge
 * answers workspace capture with a fixed map and logs each invoked action, which lets the tests
 * see what the engine and its pages pass through the bridge. The thoughts helper reads the stored
 * transcript in date order so that turn order can be asserted.
 */
package org.elneno.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.elneno.TestWebapp;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.elneno.runtime.WorkspaceBridge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.util.RequestUtils;

import stubs.llm.LlmStandInServer;

/** The engine as an IDE host drives it: ask, slash commands, agent steps, render, pump and the workspace bridge. */
class EngineAskTest
{
	/**
	 * Workspace bridge given to the runtime at start. It is shared static state, so tests that
	 * inspect actions either clear the list first or look only for their own entry.
	 */
	static class RecordingBridge implements WorkspaceBridge
	{
		List<String> actions = new ArrayList<String>();

		public Map<String, Object> captureContext()
		{
			return Map.of("file", "Frame.java");
		}

		public Object invokeAction(String inName, Map<String, Object> inArgs)
		{
			// Records the name followed by the map's toString: organizeImports with no arguments
			// gives organizeImports{}, and open with path A.java gives open{path=A.java}.
			actions.add(inName + inArgs);
			return "did " + inName;
		}
	}

	@TempDir
	static Path folder;
	static LlmStandInServer llm;
	static DefaultEngineRuntime runtime;
	static RecordingBridge bridge = new RecordingBridge();

	/**
	 * Runs once for all tests. The runtime must be started before the settings row can be fetched
	 * through its searcher manager. The endpoint and key are saved into row default so that later
	 * asks reach the local server.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		llm = LlmStandInServer.start(0);
		runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(TestWebapp.copy(folder).toString()).withBridge(bridge));
		Searcher settings = searcher("testbenchsetting");
		Data row = (Data) settings.searchById("default");
		row.setValue("deepseek-endpoint", llm.getChatCompletionsUrl());
		row.setValue("deepseek-key", "stand-in");
		settings.saveData(row);
	}

	@AfterAll
	static void stop()
	{
		runtime.close();
		llm.close();
	}

	/**
	 * Looks up a searcher of catalog elneno/system through the runtime's searcherManager bean, so
	 * it works only after start has run.
	 */
	static Searcher searcher(String inType)
	{
		return ((SearcherManager) runtime.getBean("searcherManager")).getSearcher("elneno/system", inType);
	}

	static List<String> thoughts(String inFramepath, String inField)
	{
		List<String> values = new ArrayList<String>();
		// Sorting by dateUp returns thoughts oldest first, which the index-based checks rely on.
		HitTracker hits = searcher("thought").query().exact("framepath", inFramepath).sort("dateUp").search();
		for (Object hit : hits)
		{
			// Each entry is the messagetype, a colon, then the chosen field, for example
			// chat:hello there.
			values.add(((Data) hit).get("messagetype") + ":" + ((Data) hit).get(inField));
		}
		return values;
	}

	@Test
	void chatTurnsAreRecordedAndSeeEarlierTurns()
	{
		Map<String, Object> first = runtime.ask("turns", "hello there", null);
		assertTrue(((String) first.get("answer")).contains("Your last message was: \"hello there\""), first.toString());
		assertEquals("deepseek", first.get("kind"));
		assertEquals("ready", first.get("framestate"));
		assertEquals("ask", first.get("action"));
		assertTrue(((String) first.get("subtitle")).startsWith("deepseek-chat · session=turns"));
		// The first ask also creates the frame node tui/turns with framesource tui/session.
		assertEquals("tui/session", searcher("framenode").query().exact("framepath", "tui/turns").searchOne().get("framesource"));

		Map<String, Object> second = runtime.ask("turns", "and now?", null);
		// The second reply quotes the first prompt, so earlier stored turns are sent back to the
		// model with each ask.
		assertTrue(((String) second.get("answer")).contains("your first message was: \"hello there\""), second.toString());
		List<String> recorded = thoughts("tui/turns", "message");
		assertEquals("chat:hello there", recorded.get(0));
		assertTrue(recorded.get(1).startsWith("airesponse:deepseek-chat stand-in"), recorded.toString());
		assertEquals("chat:and now?", recorded.get(2));
	}

	@Test
	void theWorkspaceSnapshotGoesToTheModelButNotIntoTheTranscript()
	{
		// An explicit workspace map is passed. The reply shows that the model saw the snapshot
		// marker, while the stored chat thought holds only the typed prompt.
		Map<String, Object> reply = runtime.ask("snapshot", "look at this", Map.of("file", "A.java"));
		assertTrue(((String) reply.get("answer")).contains(DefaultEngineRuntime.SNAPSHOT_MARKER), reply.toString());
		assertEquals("chat:look at this", thoughts("tui/snapshot", "message").get(0));
	}

	@Test
	void anEmptyPromptIsAnError()
	{
		// A prompt of only whitespace counts as empty and returns an error entry instead of an
		// answer.
		assertTrue(((String) runtime.ask("empty", " ", null).get("error")).startsWith("No prompt"));
	}

	@Test
	void slashCommandsClearCompactAndFireEvents()
	{
		runtime.ask("cmds", "first words", null);
		// Slash commands are answered by the frame rather than the model, as kind frame shows;
		// /clear removes all thoughts of the session.
		Map<String, Object> cleared = runtime.ask("cmds", "/clear", null);
		assertEquals("frame", cleared.get("kind"));
		assertTrue(thoughts("tui/cmds", "message").isEmpty());

		runtime.ask("cmds", "one", null);
		runtime.ask("cmds", "two", null);
		// After two more turns, /compact stamps summarydate on the frame node and stores a summary
		// thought.
		assertEquals("Compacted: the thread now starts at the summary.", runtime.ask("cmds", "/compact", null).get("answer"));
		assertNotNull(searcher("framenode").query().exact("framepath", "tui/cmds").searchOne().getValue("summarydate"));
		assertTrue(thoughts("tui/cmds", "messagetype").contains("summary:summary"));
		String after = (String) runtime.ask("cmds", "three", null).get("answer");
		// The next ask shows 2 system, 1 user, 0 assistant and 0 tool messages, so the turns
		// before the summary are no longer sent one by one.
		assertTrue(after.contains("(2 system, 1 user, 0 assistant, 0 tool)"), after);

		// /cmd key=value sets a frame value, and the answer lists it as note  = milk.
		Map<String, Object> note = runtime.ask("cmds", "/cmd note=milk", null);
		assertEquals("frame", note.get("kind"));
		assertTrue(((String) note.get("answer")).contains("note  = milk"), note.toString());
	}

	@Test
	void anAgentStepRunsTheToolTheModelCalls()
	{
		// The stored thread is expected to hold both a function call and its response, and that
		// response is the bridge's captured context {file=Frame.java}.
		Map<String, Object> reply = runtime.ask("agent", "please call workspace", null);
		List<String> recorded = thoughts("tui/agent", "messagetype");
		assertTrue(recorded.contains("function_call:function_call") && recorded.contains("function_response:function_response"), recorded.toString());
		assertTrue(thoughts("tui/agent", "function_response").contains("function_response:{file=Frame.java}"), thoughts("tui/agent", "function_response").toString());
		assertTrue(((String) reply.get("answer")).contains("The tool workspace"), reply.toString());
		assertEquals("ready", reply.get("framestate"));
	}

	@Test
	void rendersATemplateWithValuesAndMarkdown()
	{
		assertTrue(runtime.render("/elneno/frames/tui/cli/bubble.html", Map.of("answer", "**hi**")).startsWith("<div class=\"bubble\"><p><strong>hi</strong></p>"));
		// A runtime that was never started cannot render and throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new DefaultEngineRuntime().render("/index.html", Map.of()));
	}

	@Test
	void pumpRunsTheOrganizeAndFormatSteps()
	{
		// Setting state=organize through /cmd is what makes pump act on this frame. The actions
		// list is cleared so that only the calls made by pump are compared.
		runtime.ask("tidy", "/cmd state=organize", null);
		bridge.actions.clear();
		// pump runs organize then format, each calling one bridge action with empty arguments, and
		// leaves the frame state ready.
		assertEquals(List.of("organize", "format"), runtime.pump("tui/tidy"));
		assertEquals(List.of("organizeImports{}", "format{}"), bridge.actions);
		assertEquals("ready", searcher("framenode").query().exact("framepath", "tui/tidy").searchOne().get("state"));
	}

	/**
	 * Renders a page in process without HTTP: it builds a request for the path, sets each
	 * parameter, captures the output in a StringWriter and returns it trimmed.
	 */
	static String page(String inPath, Map<String, String> inParams)
	{
		WebPageRequest req = ((RequestUtils) runtime.getBean("requestUtils")).createPageRequest(inPath, null);
		inParams.forEach(req::setRequestParameter);
		StringWriter out = new StringWriter();
		req.setWriter(out);
		runtime.getEngine().beginRender(req);
		return out.toString().trim();
	}

	@Test
	void workspacePagesReachTheRegisteredBridge()
	{
		// workspace.html prints the bridge context as JSON. invoke.html turns the args JSON into a
		// map, passes it with the name to invokeAction, and prints the result.
		assertEquals("{\"file\":\"Frame.java\"}", page("/elneno/frames/tui/cli/workspace.html", Map.of()));
		assertEquals("did open", page("/elneno/frames/tui/cli/invoke.html", Map.of("name", "open", "args", "{\"path\":\"A.java\"}")));
		assertTrue(bridge.actions.contains("open{path=A.java}"));
		assertFalse(runtime.captureWorkspace().isEmpty());
	}
}
