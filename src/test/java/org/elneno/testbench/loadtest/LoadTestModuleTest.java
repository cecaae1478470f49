/*
 * Starts an embedded web stack on a free port over a copied webapp with two users. It checks that
 * a form login with a derived key works. It then posts both users' keys to the load test page and
 * waits until the bench server lists both users as connected. Both requests authenticate with keys
 * from the key helper, so it has to derive them from the same ids and passwords written to
 * user.json.
 */
package org.elneno.testbench.loadtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.elneno.TestWebapp;
import org.elneno.runtime.EmbeddedWebStack;
import org.elneno.websocket.BenchServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.users.BaseUser;
import org.openedit.users.StringEncryption;

/** The load test page logs test users in to this server and opens their bench websockets. */
class LoadTestModuleTest
{
	@TempDir
	Path folder;

	/**
	 * Derives a user's login key from the id and password with catalog id elneno/system, the
	 * catalog whose user.json the test writes, so the key matches that account.
	 */
	static String key(String inUser, String inPassword)
	{
		BaseUser user = new BaseUser();
		user.setId(inUser);
		user.setPassword(inPassword);
		return new StringEncryption("elneno/system").getEnterMediaKey(user);
	}

	@Test
	void testUsersLogInAndJoinTheBench() throws Exception
	{
		Path webapp = TestWebapp.copy(folder);
		// Replaces the copied user list so that only alice and bob exist, with the passwords that
		// are passed to the key helper below.
		Files.writeString(webapp.resolve("WEB-INF/data/elneno/system/user.json"), "[{\"id\":\"alice\",\"password\":\"a1\"},{\"id\":\"bob\",\"password\":\"b2\"}]");
		// Port 0 lets the stack pick a free port, and getPort then reports the bound port that
		// every URL below is built from.
		EmbeddedWebStack stack = new EmbeddedWebStack().withWebappRoot(webapp.toString()).withPort(0);
		stack.start();
		try
		{
			String root = "127.0.0.1:" + stack.getPort();
			HttpClient client = HttpClient.newHttpClient();
			String login = client.send(HttpRequest.newBuilder(URI.create("http://" + root + "/elneno/system/authentication/login.html"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("entermedia.key=" + URLEncoder.encode(key("bob", "b2"), StandardCharsets.UTF_8))).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertEquals("Logged in as bob", login.trim());

			// Both keys are joined by a newline and URL-encoded as one keys field, so the page
			// gets one key per line; socketroot ends in a slash and serverroot does not.
			String form = "serverroot=http://" + root + "&socketroot=ws://" + root + "/&keys=" + URLEncoder.encode(key("alice", "a1") + "\n" + key("bob", "b2"), StandardCharsets.UTF_8);
			String page = client.send(HttpRequest.newBuilder(URI.create("http://" + root + "/elneno/loadtest/quicktest.html"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(),
					HttpResponse.BodyHandlers.ofString()).body();
			assertTrue(page.contains("test user alice: BenchConnection=open") && page.contains("test user bob: BenchConnection=open"), page);
			BenchServer bench = (BenchServer) stack.getWebServer().getModuleManager().getBean("benchServer");
			// Registration on the bench server can lag behind the page's report, so this polls up
			// to 50 times at 100 ms (about five seconds) and stops early once two users are
			// listed.
			for (int i = 0; i < 50 && bench.getConnectedUsers().size() < 2; i++)
			{
				Thread.sleep(100);
			}
			assertTrue(bench.getConnectedUsers().containsAll(List.of("alice", "bob")), bench.getConnectedUsers().toString());
		}
		finally
		{
			// Runs in finally so that a failed assertion still stops the server and frees its
			// port.
			stack.stop();
		}
	}
}
