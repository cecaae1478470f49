/*
 * Starts two NodeUi nodes, alpha and beta, on free local ports that share one naming folder. Alpha
 * posts, saves a media file and publishes, then beta receives from alpha's address. Beta's home
 * page must show the post and alpha online, and beta must serve alpha's media byte for byte. The
 * nodes are stopped in finally, even after a failed check.
 */
package org.elneno.sync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.elneno.git.torrent.Libtorrent;
import org.elneno.sync.ui.NodeUi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two nodes on 127.0.0.1 with a shared naming folder: post, publish, receive from the peer, its media and presence. */
class SyncNodesTest
{
	@TempDir
	Path folder;
	final HttpClient client = HttpClient.newHttpClient();

	@Test
	void nodeReceivesPeersPostsAndMedia() throws Exception
	{
		Libtorrent.assumeLoads();
		Path naming = folder.resolve("heads");
		// Each node gets a port that was free when checked.
		int a = freePort();
		int b = freePort();
		NodeUi alpha = new NodeUi("alpha", folder.resolve("alpha"), a, naming);
		NodeUi beta = new NodeUi("beta", folder.resolve("beta"), b, naming);
		try
		{
			alpha.start();
			beta.start();
			// The bytes begin with the PNG signature's first four bytes, followed by three
			// arbitrary bytes that the media check compares exactly.
			byte[] pic = new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
			Files.createDirectories(folder.resolve("alpha/media"));
			Files.write(folder.resolve("alpha/media/pic.png"), pic);
			// A successful post answers with a 303 redirect.
			assertEquals(303, post(a, "/post", "text=hello+from+alpha").statusCode());
			post(a, "/publish", "");
			// Beta is told alpha's address explicitly, and the same address identifies alpha in
			// the media request.
			post(b, "/receive", "peer=" + alpha.address());

			String page = get(b, "/").body();
			assertTrue(page.contains("hello from alpha"), page);
			assertTrue(page.contains("online</span>"), page);
			// The peer address is URL-encoded because it goes into a query parameter.
			HttpResponse<byte[]> media = client.send(request(b, "/media?name=pic.png&peer=" + URLEncoder.encode(alpha.address(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofByteArray());
			assertArrayEquals(pic, media.body());
		}
		finally
		{
			alpha.stop();
			beta.stop();
		}
	}

	static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port, and try-with-resources closes the socket before
		// the number is returned.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	HttpRequest.Builder request(int inPort, String inPath) throws Exception
	{
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + inPort + inPath));
	}

	HttpResponse<String> get(int inPort, String inPath) throws Exception
	{
		return client.send(request(inPort, inPath).build(), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<String> post(int inPort, String inPath, String inForm) throws Exception
	{
		// The form body is sent exactly as given, so callers pass it already encoded.
		return client.send(request(inPort, inPath).header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(inForm)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
