/*
 * Tests that DefaultEngineRuntime boots an engine on a copy of the test webapp, either as an
 * in-process fixture with no port or with an HTTP listener, and that close releases it. The first
 * test shows that a second start keeps the first engine and port. The second test fetches a page
 * over HTTP and reads the instance record written under elneno.home.
 */
package org.elneno.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.elneno.TestWebapp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.servlet.OpenEditEngine;

class DefaultEngineRuntimeTest
{
	@TempDir
	Path folder;

	@Test
	void bootsAsAFixtureOnceAndCloses() throws Exception
	{
		String root = TestWebapp.copy(folder).toString();
		DefaultEngineRuntime runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(root));
		OpenEditEngine engine = runtime.getEngine();
		assertTrue(runtime.isReady());
		// With no port configured the runtime has no listener and reports -1.
		assertEquals(-1, runtime.getPort());
		// The workspace bridge is the no-op one, so capturing the workspace yields nothing.
		assertTrue(runtime.getBean("workspaceBridge") instanceof NoOpWorkspaceBridge);
		assertTrue(runtime.captureWorkspace().isEmpty());

		// A second start, even with a port, keeps the engine from the first start and opens no
		// listener.
		runtime.start(EngineConfig.create().withWebappRoot(root).withPort(0));
		assertSame(engine, runtime.getEngine());
		assertEquals(-1, runtime.getPort());

		runtime.close();
		assertNull(runtime.getEngine());
		assertTrue(!runtime.isReady());
	}

	@Test
	void servesPagesOnItsPortAndRecordsTheInstance() throws Exception
	{
		String root = TestWebapp.copy(folder).toString();
		// Points elneno.home into the temp folder so the instance record lands where the test can
		// list it.
		System.setProperty("elneno.home", folder.resolve("home").toString());
		DefaultEngineRuntime runtime = new DefaultEngineRuntime();
		// Port 0 asks for any free port, and getPort then returns the port actually bound.
		runtime.start(EngineConfig.create().withWebappRoot(root).withPort(0));
		int port = runtime.getPort();
		assertTrue(port > 0);
		HttpClient client = HttpClient.newHttpClient();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/")).build();
		assertTrue(client.send(request, HttpResponse.BodyHandlers.ofString()).body().contains("rendered by the engine"));
		// Only the first file in home/instances is read, and it must hold this run's port and the
		// webstack mode.
		try (Stream<Path> files = Files.list(folder.resolve("home/instances")))
		{
			String instance = Files.readString(files.findFirst().get());
			assertTrue(instance.contains("\"port\":" + port) && instance.contains("\"mode\":\"webstack\""), instance);
		}

		runtime.close();
		assertEquals(-1, runtime.getPort());
		// Once closed nothing listens on the port, so the same request must fail.
		assertThrows(Exception.class, () -> client.send(request, HttpResponse.BodyHandlers.ofString()));
	}
}
