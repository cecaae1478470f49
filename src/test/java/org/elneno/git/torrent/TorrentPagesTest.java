/*
 * Drives the torrentseed and torrentpull pages of one BenchSite shared by all tests, against a
 * bare repository cloned once from a single-commit work tree. pull first saves a gitrepository
 * record, then asks the page to fill that record's folder through the transport. The tests differ
 * in which SwarmClient the transport uses, and the static client is reset to a LocalSwarmClient
 * after all tests.
 */
package org.elneno.git.torrent;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.elneno.git.torrent.libtorrent.LibtorrentSwarmClient;
import org.elneno.testbench.BenchSite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;

/** GitModule.torrentSeed and torrentPull on their pages. */
class TorrentPagesTest
{
	@TempDir
	static Path folder;
	/**
	 * Shared by every test: started in start() and closed in stop().
	 */
	static BenchSite site;
	/**
	 * The single commit that main must point at in every pulled or seeded repository.
	 */
	static RevCommit tip;
	/**
	 * A bare clone of the work tree; the local test pulls it by its path, and the seed test clones
	 * it into a record's folder.
	 */
	static File source;

	@BeforeAll
	static void start() throws Exception
	{
		site = BenchSite.start(folder);
		File work = folder.resolve("work").toFile();
		try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call())
		{
			Files.writeString(new File(work, "index.json").toPath(), "{}\n");
			git.add().addFilepattern("index.json").call();
			tip = git.commit().setMessage("index").setAuthor("Ann", "ann@example.com").call();
		}
		source = folder.resolve("source.git").toFile();
		// close() releases the returned Git, since only the folder it wrote is needed.
		Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(source).setBare(true).call().close();
	}

	@AfterAll
	static void stop()
	{
		// The swarm client is static, so it is restored before the site closes to keep a
		// libtorrent client from leaking into other test classes.
		TorrentTransportProtocol.setSwarmClient(new LocalSwarmClient());
		site.close();
	}

	/** A record whose folder is made by the pull, not by saving it. */
	static void record(String inId)
	{
		Data data = site.searcher("gitrepository").createNewData();
		data.setId(inId);
		data.setValue("bare", "true");
		site.searcher("gitrepository").saveData(data);
	}

	static String pull(String inId, String inInfohash) throws Exception
	{
		record(inId);
		// line picks out the page's line labelled pullresult; the infohash is URL-encoded because
		// the local test passes a filesystem path full of slashes.
		return line(site.get("/elneno/git/torrentpull.html?repositoryid=" + inId + "&infohash=" + BenchSite.encode(inInfohash)), "pullresult");
	}

	static File folder(String inId)
	{
		// Where a record's repository lives inside the site's webapp; the tests open it with JGit
		// to check main.
		return site.webapp().resolve("WEB-INF/data/elneno/system/gitrepositories/" + inId).toFile();
	}

	@Test
	void pullsARepositoryThroughThePage() throws Exception
	{
		TorrentTransportProtocol.setSwarmClient(new LocalSwarmClient());
		// LocalSwarmClient reads the id torrent:///<id> as the path of a bare repository
		assertTrue(pull("copy", source.getAbsolutePath().substring(1)).contains(tip.name()));
		assertEquals(tip, Git.open(folder("copy")).getRepository().resolve("main"));
		assertTrue(site.get("/torrent/torrent.html").contains("action=\"/elneno/git/torrentpull.html\""));
	}

	@Test
	void seedsARepositoryAndPullsItByItsInfohash() throws Exception
	{
		Libtorrent.assumeLoads();
		try (LibtorrentSwarmClient swarm = new LibtorrentSwarmClient(folder.resolve("cache").toFile()))
		{
			TorrentTransportProtocol.setSwarmClient(swarm);
			record("seeded");
			// The record's folder is filled by cloning source into it, so the seed page has a
			// repository with main at tip to publish.
			Git.cloneRepository().setURI(source.toURI().toString()).setDirectory(folder("seeded")).setBare(true).call().close();
			String seeded = site.get("/elneno/git/torrentseed.html?repositoryid=seeded");
			assertEquals("refs/heads/main " + tip.name(), line(seeded, "ref"));
			String infohash = line(seeded, "infohash");
			// 40 characters is the length of a SHA-1 infohash written in hex.
			assertEquals(40, infohash.length());
			// Pulled into a second record by the infohash the seed page printed, with the
			// transport using the client set above.
			assertTrue(pull("pulled", infohash).contains(tip.name()));
			assertEquals(tip, Git.open(folder("pulled")).getRepository().resolve("main"));
		}
	}
}
