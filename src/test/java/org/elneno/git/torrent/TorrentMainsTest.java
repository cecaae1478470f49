/*
 * Runs command-line checks of the torrent package, each in a child JVM through Libtorrent.run, and
 * asserts that each exits with 0. Every test is skipped where the native library does not load.
 * Child output is appended to target/torrent-mains.log, so that file is where to look when an exit
 * code differs.
 */
package org.elneno.git.torrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.elneno.TestWebapp;
import org.elneno.git.torrent.feed.FeedCheck;
import org.elneno.git.torrent.libtorrent.CompositeCheck;
import org.elneno.git.torrent.libtorrent.DedupCheck;
import org.elneno.git.torrent.libtorrent.Ed25519Probe;
import org.elneno.git.torrent.libtorrent.V2Check;
import org.elneno.git.torrent.libtorrent.V2Probe;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mains, each in its own JVM, exit 0. */
class TorrentMainsTest
{
	@TempDir
	Path folder;

	@Test
	void feedCheckSyncsTheLateFollowers() throws Exception
	{
		Libtorrent.assumeLoads();
		assertEquals(0, Libtorrent.run(FeedCheck.class.getName()));
	}

	@Test
	void torrentWebAppBuildsTheDemoAndServesItsPage() throws Exception
	{
		Libtorrent.assumeLoads();
		Path webapp = TestWebapp.copy(folder);
		// The -D options come before the class name, so the child JVM takes them as system
		// properties, and "demo" and "check" as program arguments. Afterwards the webapp copy must
		// hold a demo2 repository record and a non-empty image.
		assertEquals(0, Libtorrent.run("-Dtf.webapp=" + webapp, "-Dtf.port=0", "-Delneno.home=" + folder.resolve("home"), TorrentWebApp.class.getName(), "demo", "check"));
		assertTrue(Files.readString(webapp.resolve("WEB-INF/data/elneno/system/gitrepository.json")).contains("demo2"));
		assertTrue(Files.size(webapp.resolve("WEB-INF/data/elneno/system/torrent-media/hello-image.png")) > 0);
	}

	@Test
	void probesAndChecksPass() throws Exception
	{
		Libtorrent.assumeLoads();
		// Each main runs in its own JVM in turn; the class name is the assertion message, so a
		// failure names the main that exited nonzero.
		for (Class<?> main : new Class<?>[] { CompositeCheck.class, V2Check.class, DedupCheck.class, Ed25519Probe.class, V2Probe.class })
		{
			assertEquals(0, Libtorrent.run(main.getName()), main.getName());
		}
	}
}
