package org.elneno.git.torrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.elneno.git.torrent.libtorrent.LibtorrentSwarmClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A second client finds the first on 127.0.0.1 through the registry, clones and downloads what it seeds. */
class LibtorrentSwarmClientTest
{
	@TempDir
	Path folder;

	@Test
	void aSecondClientClonesAndDownloadsWhatTheFirstSeeds() throws Exception
	{
		Libtorrent.assumeLoads();
		File work = folder.resolve("work").toFile();
		RevCommit tip;
		try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call())
		{
			Files.writeString(new File(work, "a.txt").toPath(), "one\n");
			git.add().addFilepattern("a.txt").call();
			tip = git.commit().setMessage("one").setAuthor("Ann", "ann@example.com").call();
			// publish writes the repository's pack into published/, the folder the seeder turns
			// into a torrent below.
			TorrentPublish.publish(git.getRepository(), folder.resolve("published").toFile());
		}
		// Two clients with their own folders, a and b; both are closed before the finally block
		// runs.
		try (LibtorrentSwarmClient seeder = new LibtorrentSwarmClient(folder.resolve("a").toFile());
				LibtorrentSwarmClient leecher = new LibtorrentSwarmClient(folder.resolve("b").toFile()))
		{
			String infohash = seeder.seed(folder.resolve("published").toFile(), folder.resolve("repo.torrent").toFile());
			TorrentTransportProtocol.register();
			TorrentTransportProtocol.setSwarmClient(leecher);
			try (Git clone = Git.cloneRepository().setURI("torrent:///" + infohash).setDirectory(folder.resolve("clone").toFile()).call())
			{
				assertEquals(tip, clone.getRepository().resolve("origin/main"));
			}
			// The files land under out/, keeping the seeded folder's name, published/, as the next
			// check expects.
			leecher.downloadAll("magnet:?xt=urn:btih:" + infohash, folder.resolve("out").toFile(), 60_000);
			assertTrue(Files.exists(folder.resolve("out/published/" + TorrentPublish.PACK_FILE)));
		}
		finally
		{
			// Runs whether the clone and download pass or fail, so later tests in this JVM get a
			// local client rather than a closed libtorrent one.
			TorrentTransportProtocol.setSwarmClient(new LocalSwarmClient());
		}
	}
}
