/*
 * Runs the tutor chat pages over real HTTP against an embedded web stack, as alice with her bench
 * websocket open and with both model managers pointed at a local LLM server. Setup order matters:
 * the stack must be running before its beans can be reconfigured, and alice's key is needed both
 * for the socket URL and for every page request. Incoming socket messages are parsed into a shared
 * queue. next drains that queue until a message matches, so the messages it skips are lost to
 * later calls. Asynchronous results are checked by polling chats.html through waitFor, and the
 * streaming test drives ChatStreamer directly against a small HttpServer.
 */
package org.elneno.workflow;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.elneno.TestWebapp;
import org.elneno.ai.ChatStreamer;
import org.elneno.llm.GptManager;
import org.elneno.runtime.EmbeddedWebStack;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.TestPlanArchive;
import org.elneno.testbench.learninggroup.LearningGroupSearcher;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.users.BaseUser;
import org.openedit.users.StringEncryption;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.sun.net.httpserver.HttpServer;

import stubs.llm.LlmStandInServer;

/** The tutor chat pages under /elneno/learning/ as alice uses them, with her bench websocket open. */
class LearningFlowTest
{
	@TempDir
	static Path folder;
	static LlmStandInServer llm;
	static EmbeddedWebStack stack;
	static ModuleManager beans;
	static String key;
	static WebSocket socket;
	/**
	 * Filled by the socket listener thread and consumed by next; all tests in this class share it.
	 */
	static BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();

	@BeforeAll
	static void start() throws Exception
	{
		llm = LlmStandInServer.start(0);
		Path webapp = TestWebapp.copy(folder);
		// Only alice is listed, so her derived key matches the account the server loads.
		Files.writeString(webapp.resolve("WEB-INF/data/elneno/system/user.json"), "[{\"id\":\"alice\",\"password\":\"a1\"}]");
		stack = new EmbeddedWebStack().withWebappRoot(webapp.toString()).withPort(0);
		stack.start();
		beans = stack.getWebServer().getModuleManager();
		// Points both the gptManager and responsesManager beans at the local server, with the chat
		// completions URL and the responses path.
		manager("gptManager", llm.getChatCompletionsUrl());
		manager("responsesManager", llm.getBaseUrl() + LlmStandInServer.RESPONSES_PATH);
		BaseUser alice = new BaseUser();
		alice.setId("alice");
		alice.setPassword("a1");
		key = new StringEncryption("elneno/system").getEnterMediaKey(alice);
		// Connects to the BenchConnection endpoint with the catalog id and the URL-encoded key so
		// that the server can tie the socket to alice; it sends a ping every 5 seconds.
		socket = new WebSocketFactory().createSocket("ws://127.0.0.1:" + stack.getPort() + "/entermedia/services/websocket/org/elneno/websocket/BenchConnection?catalogid=elneno/system&entermedia.key="
				+ URLEncoder.encode(key, StandardCharsets.UTF_8)).addListener(new WebSocketAdapter()
				{
					public void onTextMessage(WebSocket inSocket, String inText)
					{
						received.add((JSONObject) JSONValue.parse(inText));
					}
				}).setPingInterval(5000).connect();
	}

	@AfterAll
	static void stop() throws Exception
	{
		socket.disconnect();
		stack.stop();
		llm.close();
	}

	/**
	 * Fetches the named GptManager bean from the catalog and sets its endpoint and key in place,
	 * so later page requests that use this bean reach the given URL.
	 */
	static GptManager manager(String inBean, String inEndpoint)
	{
		GptManager manager = (GptManager) beans.getBean("elneno/system", inBean);
		manager.setApiEndpoint(inEndpoint);
		manager.setApikey("stand-in");
		return manager;
	}

	/** The page, requested by alice; a chat page gets a JSON body as the chat client sends one. */
	static String page(String inPath, String... inParams) throws Exception
	{
		// Puts the key first, then each name and value pair from inParams. inParams needs an even
		// length, otherwise inParams[i + 1] throws; for example framepath with tutor/chat1 adds
		// &framepath=tutor%2Fchat1.
		StringBuilder query = new StringBuilder("entermedia.key=" + URLEncoder.encode(key, StandardCharsets.UTF_8));
		for (int i = 0; i < inParams.length; i += 2)
		{
			query.append("&" + inParams[i] + "=" + URLEncoder.encode(inParams[i + 1], StandardCharsets.UTF_8));
		}
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stack.getPort() + inPath + "?" + query));
		// Paths containing /send, which include send-responses.html, are posted with a JSON body
		// for the chat channel; all other pages are GET requests with only the query.
		if (inPath.contains("/send"))
		{
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"channeltype\":\"chat\"}"));
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// Any status other than 200 fails the test, with the response body as the message.
		assertEquals(200, response.statusCode(), response.body());
		return response.body().trim();
	}

	static String chats(String inFramepath) throws Exception
	{
		return page("/elneno/learning/chats.html", "framepath", inFramepath, "sortorder", "dateUp");
	}

	static void waitFor(BooleanSupplier inCondition) throws Exception
	{
		// Polls up to 100 times at 100 ms (about ten seconds), then checks once more so that a
		// timeout fails the test instead of passing silently.
		for (int i = 0; i < 100 && !inCondition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(inCondition.getAsBoolean());
	}

	/**
	 * Wraps chats so it fits a BooleanSupplier, which cannot throw checked exceptions.
	 */
	static boolean chatsContain(String inFramepath, String inText)
	{
		try
		{
			return chats(inFramepath).contains(inText);
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** The next websocket message whose inKey is inValue. */
	static JSONObject next(String inKey, String inValue) throws Exception
	{
		// Each poll waits up to 10 seconds. Messages that do not match are discarded, and 10
		// seconds without any message ends the loop with an AssertionError.
		for (JSONObject message = received.poll(10, TimeUnit.SECONDS); message != null; message = received.poll(10, TimeUnit.SECONDS))
		{
			if (inValue.equals(message.get(inKey)))
			{
				return message;
			}
		}
		throw new AssertionError("no message with " + inKey + " " + inValue);
	}

	static void createFrame(String inPath) throws Exception
	{
		// Creates a frame at inPath with framesource tutor/chat, for the tests to chat in.
		page("/elneno/frames/manage/create.html", "framepath", inPath, "framesource", "tutor/chat");
	}

	@Test
	void aChatIsSavedAndBroadcastAndSlashCommandsAreFrameEvents() throws Exception
	{
		createFrame("tutor/chat1");
		// A slash command with a quoted key=value sets the topic; afterwards the frame summary
		// shows it and the commands counter reads 1.
		page("/elneno/learning/send.html", "framepath", "tutor/chat1", "content", "/topic \"subject=long division\" extra");
		assertTrue(chats("tutor/chat1").startsWith("frame tutor/chat1: chatting, topic long division"));
		assertEquals("1", frame("tutor/chat1").get("commands"));

		page("/elneno/learning/send.html", "framepath", "tutor/chat1", "content", "I am stuck");
		// A plain message is broadcast over the socket with alice as its user.
		assertEquals("alice", next("content", "I am stuck").get("user"));
		page("/elneno/learning/welcome.html", "framepath", "tutor/chat1");
		// The welcome greeting arrives over the socket as messagereceived and is stored as an
		// airesponse thought only later, which is why waitFor is used.
		assertTrue(((String) next("command", "messagereceived").get("content")).startsWith("Welcome, alice. Ask me anything about long division"));
		waitFor(() -> chatsContain("tutor/chat1", "agent [airesponse]: Welcome, alice."));
		assertTrue(chats("tutor/chat1").contains("alice: I am stuck\n"));
		// clear.html removes the chat lines and returns only the frame summary line.
		assertEquals("frame tutor/chat1: chatting, topic long division", page("/elneno/learning/clear.html", "framepath", "tutor/chat1"));

		// Requested without a key, guest.html creates a user and answers with "user " followed by
		// its id; that user's groups value is guest.
		String guest = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + stack.getPort() + "/elneno/learning/guest.html")).build(), HttpResponse.BodyHandlers.ofString()).body().trim();
		assertEquals("guest", ((Data) searcher("user").searchById(guest.substring("user ".length()))).get("groups"));
	}

	/** The text of the appended deltas up to the "done" message. */
	static String streamed() throws Exception
	{
		StringBuilder text = new StringBuilder();
		// Joins the append deltas for frame tutor/chat2 until a done command arrives. Other
		// commands are skipped, and next throws if nothing arrives for 10 seconds.
		for (JSONObject message = next("frame", "tutor/chat2"); !"done".equals(message.get("command")); message = next("frame", "tutor/chat2"))
		{
			if ("append".equals(message.get("command")))
			{
				text.append(message.get("content"));
			}
		}
		return text.toString();
	}

	@Test
	void repliesStreamOverTheHubAndFireTheFrameEvents() throws Exception
	{
		createFrame("tutor/chat2");
		page("/elneno/learning/send.html", "framepath", "tutor/chat2", "command", "messagereceived", "content", "What is a fraction?");
		String reply = streamed();
		// The first reply counts one system message and one user message, and the frame's replies
		// counter reaches 1 once the reply is saved.
		assertTrue(reply.startsWith("gpt-4o stand-in: I received 2 message(s) (1 system, 1 user"), reply);
		waitFor(() -> "1".equals(frame("tutor/chat2").get("replies")));
		String chats = chats("tutor/chat2");
		assertTrue(chats.endsWith("agent [airesponse]: " + reply), chats);

		page("/elneno/learning/send-responses.html", "framepath", "tutor/chat2", "command", "messagereceived", "content", "And 7 divided by 2?");
		reply = streamed();
		// Through the responses page the thread now holds four messages, and the model still sees
		// the first question.
		assertTrue(reply.startsWith("[default effort] gpt-4o stand-in: I received 4 message(s)") && reply.contains("your first message was: \"What is a fraction?\""), reply);
		waitFor(() -> "2".equals(frame("tutor/chat2").get("replies")));

		page("/elneno/learning/send.html", "framepath", "tutor/chat2", "command", "messagereceived", "content", "Can I have a hint?");
		// A hint request is stored as a function_call thought holding the hint argument as JSON;
		// replies stays at 2 after both hint requests.
		waitFor(() -> chatsContain("tutor/chat2", "agent [function_call]: Hint for tutor/chat2: {\"hint\":\"Can I have a hint?\"}"));
		page("/elneno/learning/send-responses.html", "framepath", "tutor/chat2", "command", "messagereceived", "content", "One more hint please");
		waitFor(() -> chatsContain("tutor/chat2", "{\"hint\":\"One more hint please\"}"));
		waitFor(() -> "chatting".equals(frame("tutor/chat2").get("state")));
		assertEquals("2", frame("tutor/chat2").get("replies"));
	}

	@Test
	void streamsEndWithoutTheirEndMarkerAndWithoutAKey() throws Exception
	{
		// Keeps the /open handler blocked until the test ends, so that stream stays open without
		// sending more data after its first events.
		CountDownLatch finished = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			// The path picks the stream. responses sends one text delta, and chat completions
			// sends one content delta, neither with an end marker. /open sends a tool call with
			// index x followed by [DONE].
			out.write((path.endsWith("/responses") ? "data: {\"type\":\"response.output_text.delta\",\"delta\":\"Hi\"}\n\n"
					: path.startsWith("/open") ? "data: {\"choices\":[{\"delta\":{\"tool_calls\":[{\"index\":\"x\"}]}}]}\n\ndata: [DONE]\n\n"
					: "data: {\"choices\":[{\"delta\":{\"content\":\"Hi\"}}]}\n\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			if (path.startsWith("/open"))
			{
				try
				{
					finished.await();
				}
				catch (InterruptedException ex)
				{
					// the server stops
				}
			}
			exchange.close();
		});
		server.start();
		// The streamer is given a saved thought with framepath tutor/chat3 as its current chat.
		Data chat = searcher("thought").createNewData();
		chat.setValue("framepath", "tutor/chat3");
		searcher("thought").saveData(chat);
		try
		{
			for (String path : new String[] { "/v1/chat/completions", "/v1/responses", "/open/v1/chat/completions" })
			{
				ChatStreamer streamer = streamer("http://127.0.0.1:" + server.getAddress().getPort() + path, "k", chat);
				// Each run must finish within 10 seconds or it is interrupted, so a streamer that
				// waits forever on a stream without an end marker fails the test.
				assertTimeoutPreemptively(Duration.ofSeconds(10), streamer::run, path);
			}
			// Running with a null key against the local LLM server must not throw.
			assertDoesNotThrow(streamer(llm.getChatCompletionsUrl(), null, chat)::run);
		}
		finally
		{
			// Releasing the latch lets the /open handler close its exchange and return before the
			// server is stopped.
			finished.countDown();
			server.stop(0);
		}
	}

	/**
	 * Builds a new GptManager rather than the catalog bean, and wires its streamer to the test
	 * bench, the manager, an empty JSON input and the given chat.
	 */
	static ChatStreamer streamer(String inEndpoint, String inKey, Data inChat)
	{
		GptManager manager = new GptManager();
		manager.setApiEndpoint(inEndpoint);
		manager.setApikey(inKey);
		ChatStreamer streamer = manager.getChatStreamer();
		streamer.setTestBench(bench());
		streamer.setLLMManager(manager);
		streamer.setInput("{}");
		streamer.setCurrentChat(inChat);
		return streamer;
	}

	@Test
	void aiHelpersAnalyzeATranscriptAndACodeSubmission() throws Exception
	{
		String notes = page("/elneno/learning/transcript.html", "transcript", "seventeen over five is three remainder two");
		assertTrue(notes.startsWith("notes: A student answered a question out loud. Transcript of the answer: seventeen over five is three remainder two Write notes"), notes);
		String review = page("/elneno/learning/review.html", "code", "def total(xs): return sum(xs)");
		// The review body is "review: " followed by JSON; its summary echoes the code, and its
		// score parses as the Long 0.
		JSONObject json = (JSONObject) JSONValue.parse(review.substring("review: ".length()));
		assertTrue(((String) json.get("summary")).contains("def total(xs): return sum(xs)"), review);
		assertEquals(0L, json.get("score"));
	}

	@Test
	void theChatFrameIsMadeForTheUserAndForAnActivity() throws Exception
	{
		TestPlanArchive plans = bench().getTestPlanArchive();
		// Skips the test instead of failing it when the bench has no test plan archive or the
		// learningGroup searcher is of another type.
		assumeTrue(plans != null && searcher("learningGroup") instanceof LearningGroupSearcher, "the test plan archive and learning group searcher come with the test bench beans");
		TestPlan plan = plans.createTestPlan("tutorplan");
		// Frame path template built from userid and planid; for alice and tutorplan the activity
		// page yields tutor/alice/tutorplan.
		plan.setValue("framepath", "tutor/${userid}/${planid}");
		plan.setValue("framesource", "tutor/chat");
		plans.saveTestPlan(plan, null);
		// start.html makes alice's own frame, tutor/alice, with no plan.
		assertEquals("frame tutor/alice: chatting", page("/elneno/learning/start.html"));
		assertEquals("frame tutor/alice/tutorplan: chatting, plan tutorplan", page("/elneno/learning/activity.html", "planid", "tutorplan"));
		page("/elneno/learning/send.html", "framepath", "tutor/alice/tutorplan", "content", "hello");
		assertTrue(chats("tutor/alice/tutorplan").endsWith("alice: hello"));
		// clearthoughts=true resets the activity frame's chat, leaving only its summary line.
		page("/elneno/learning/activity.html", "planid", "tutorplan", "clearthoughts", "true");
		assertEquals("frame tutor/alice/tutorplan: chatting, plan tutorplan", chats("tutor/alice/tutorplan"));
	}

	static Searcher searcher(String inType)
	{
		return bench().getSearcher(inType);
	}

	/**
	 * The testBench bean of catalog elneno/system; both the searcher helper and the plan archive
	 * are reached through it.
	 */
	static TestBench bench()
	{
		return (TestBench) beans.getBean("elneno/system", "testBench");
	}

	static Data frame(String inPath)
	{
		return (Data) searcher("framenode").query().exact("framepath", inPath).searchOne();
	}
}
