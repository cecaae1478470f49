package org.elneno.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elneno.TestWebapp;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.users.BaseUser;
import org.openedit.users.StringEncryption;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

/** Runs the launcher as a person does, from a folder holding webapp/, and talks to it on port 8080. */
class ElneNoLauncherTest
{
	@TempDir
	static Path folder;
	/**
	 * The launcher child process, killed forcibly in stop().
	 */
	static Process launcher;
	static Path webapp;
	/**
	 * Holds the child's merged stdout and stderr, read by the registration check.
	 */
	static Path log;

	@BeforeAll
	static void start() throws Exception
	{
		webapp = TestWebapp.copy(folder);
		// Replaces the user list with alice/a1 and bob/b2, the pairs connect() builds keys from.
		Files.writeString(webapp.resolve("WEB-INF/data/elneno/system/user.json"),
				"[{\"id\":\"alice\",\"password\":\"a1\"},{\"id\":\"bob\",\"password\":\"b2\"}]");
		log = folder.resolve("launcher.log");
		// The java binary of this JVM, run with this classpath, so the child sees the test classes
		// and their dependencies.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		launcher = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ElneNoLauncher.class.getName())
				.directory(folder.toFile()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls up to 120 times at 500 ms, about 60 seconds; the loop ends without failing if the
		// server never answers, and the tests then fail on a null page.
		for (int i = 0; i < 120 && get("/") == null; i++)
		{
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stop()
	{
		launcher.destroyForcibly();
	}

	static String get(String inPath)
	{
		try
		{
			// A new client on each call; any non-200 status or exception, such as a refused
			// connection before the server is up, gives null, which the startup loop relies on.
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8080" + inPath)).build(), HttpResponse.BodyHandlers.ofString());
			return response.statusCode() == 200 ? response.body() : null;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Test
	void servesTheRenderedStartPageAndRegistersTheBenchEndpoint() throws Exception
	{
		assertTrue(get("/").contains("Page /index.html of catalog elneno/system, rendered by the engine."));
		// The launcher logs each websocket endpoint it registers; this path must match the one
		// connect() opens.
		assertTrue(Files.readString(log).contains("registered: /entermedia/services/websocket/org/elneno/websocket/BenchConnection"));
	}

	static BlockingQueue<JSONObject> connect(String inUser, String inPassword, WebSocket[] inSocket) throws Exception
	{
		BaseUser user = new BaseUser();
		user.setId(inUser);
		user.setPassword(inPassword);
		// The key is built from a BaseUser holding the same id and plain password written to
		// user.json, and it is URL-encoded because it goes in the query.
		String key = new StringEncryption("elneno/system").getEnterMediaKey(user);
		BlockingQueue<JSONObject> received = new LinkedBlockingQueue<JSONObject>();
		inSocket[0] = new WebSocketFactory().createSocket("ws://127.0.0.1:8080/entermedia/services/websocket/org/elneno/websocket/BenchConnection?catalogid=elneno/system&entermedia.key="
				+ URLEncoder.encode(key, StandardCharsets.UTF_8)).addListener(new WebSocketAdapter()
				{
					public void onTextMessage(WebSocket inSocket, String inText)
					{
						// Every text frame is parsed and queued, so the test can poll for it with
						// a time limit instead of blocking.
						received.add((JSONObject) JSONValue.parse(inText));
					}
				}).connect();
		return received;
	}

	@Test
	void relaysChatAndRtcBetweenConnections() throws Exception
	{
		WebSocket[] alice = new WebSocket[1];
		WebSocket[] bob = new WebSocket[1];
		BlockingQueue<JSONObject> toAlice = connect("alice", "a1", alice);
		BlockingQueue<JSONObject> toBob = connect("bob", "b2", bob);

		alice[0].sendText("{\"command\":\"messagereceived\",\"content\":\"hello bench\",\"framepath\":\"chat/general\"}");
		// poll returns null after 10 s, so a missing relay fails with a NullPointerException on
		// the next line rather than hanging.
		JSONObject echoed = toBob.poll(10, TimeUnit.SECONDS);
		assertEquals("hello bench", echoed.get("content"));
		assertEquals("alice", echoed.get("user"));
		assertEquals("hello bench", toAlice.poll(10, TimeUnit.SECONDS).get("content"));
		// The chat message is also stored: its messageid must appear as an id in thought.json,
		// together with its content.
		String thoughts = Files.readString(webapp.resolve("WEB-INF/data/elneno/system/thought.json"));
		assertTrue(thoughts.contains("\"id\":\"" + echoed.get("messageid") + "\"") && thoughts.contains("hello bench"), thoughts);

		alice[0].sendText("{\"command\":\"rtc-join\",\"rtc-session\":\"room1\"}");
		// A pause so that alice's join is handled before bob's; bob's join is then announced to
		// alice, which the next assertion waits for.
		Thread.sleep(300);
		bob[0].sendText("{\"command\":\"rtc-join\",\"rtc-session\":\"room1\"}");
		assertEquals("rtc-join", toAlice.poll(10, TimeUnit.SECONDS).get("command"));
		alice[0].sendText("{\"command\":\"rtc-offer\",\"sessionid\":\"room1\",\"sdp\":\"v=0\"}");
		assertEquals("v=0", toBob.poll(10, TimeUnit.SECONDS).get("sdp"));
		// The offer goes only to the other peer: alice, who sent it, gets nothing within 500 ms.
		assertNull(toAlice.poll(500, TimeUnit.MILLISECONDS));

		alice[0].disconnect();
		// With alice gone, bob's message still comes back to bob, so a closed connection does not
		// stop the relay for the rest.
		bob[0].sendText("{\"command\":\"messagereceived\",\"content\":\"still here\",\"framepath\":\"chat/general\"}");
		assertEquals("still here", toBob.poll(10, TimeUnit.SECONDS).get("content"));
		bob[0].disconnect();
	}
}
