package org.elneno.git.torrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JGit clones and fetches torrent:// through the SwarmClient; TorrentPublish writes deltas. */
class TorrentTransportTest
{
	@TempDir
	Path folder;

	/**
	 * Commits one file and pushes main to origin, so each commit the author makes is at once in
	 * the bare repository the torrent URLs name.
	 */
	static RevCommit commit(Git inGit, String inFile, String inText) throws Exception
	{
		Files.writeString(new File(inGit.getRepository().getWorkTree(), inFile).toPath(), inText);
		inGit.add().addFilepattern(inFile).call();
		RevCommit commit = inGit.commit().setMessage("add " + inFile).setAuthor("Ann", "ann@example.com").call();
		inGit.push().setRefSpecs(new RefSpec("main:main")).call();
		return commit;
	}

	/** The number of objects in a pack, from its header. */
	static int objects(File inPublished) throws Exception
	{
		// A pack starts with 4 signature bytes and a 4-byte version, so bytes 8 to 11 hold the
		// object count, read big-endian as ByteBuffer does by default; a count field of 00 00 00
		// 06 gives 6.
		return ByteBuffer.wrap(Files.readAllBytes(new File(inPublished, TorrentPublish.PACK_FILE).toPath()), 8, 4).getInt();
	}

	@Test
	void clonesAndFetchesTorrentUrlsAndPublishesDeltas() throws Exception
	{
		TorrentTransportProtocol.register();
		TorrentTransportProtocol.setSwarmClient(new LocalSwarmClient());
		// torrent://<id> names a path relative to the working folder, torrent:///<path> an absolute one
		File relative = Files.createTempDirectory(Path.of("target"), "torrent").toFile();
		try
		{
			File bare = new File(relative, "repo.git");
			Git.init().setDirectory(bare).setBare(true).setInitialBranch("main").call().close();
			Git author = Git.init().setDirectory(folder.resolve("work").toFile()).setInitialBranch("main").call();
			author.remoteAdd().setName("origin").setUri(new org.eclipse.jgit.transport.URIish(bare.toURI().toURL())).call();
			RevCommit first = commit(author, "a.txt", "one\n");

			// Relativizes the bare repository against the working folder, giving e.g.
			// target/torrent123/repo.git, so the URL has no third slash and takes the relative
			// form.
			Git clone = Git.cloneRepository().setURI("torrent://" + Path.of("").toAbsolutePath().relativize(bare.getAbsoluteFile().toPath()))
					.setDirectory(folder.resolve("clone").toFile()).call();
			assertEquals(first, clone.log().call().iterator().next());
			RevCommit second = commit(author, "b.txt", "two\n");
			clone.fetch().setRemote("torrent://" + bare.getAbsolutePath()).setRefSpecs(new RefSpec("refs/heads/*:refs/remotes/origin/*")).call();
			assertEquals(second, clone.getRepository().resolve("origin/main"));

			File full = folder.resolve("full").toFile();
			File delta = folder.resolve("delta").toFile();
			try (Repository repo = Git.open(bare).getRepository())
			{
				TorrentPublish.publish(repo, full);
				// publishDelta returns the published refs keyed by name; main must point at the
				// second commit, though only objects new since the first are packed.
				assertEquals(second.name(), TorrentPublish.publishDelta(repo, first, delta).get("refs/heads/main"));
			}
			// two commits of one new file each: 6 objects in all, 3 new since the first
			assertEquals(6, objects(full));
			assertEquals(3, objects(delta));
			// The manifest is matched with a space after the colon, so this check depends on that
			// exact JSON spacing.
			assertTrue(Files.readString(new File(delta, TorrentPublish.MANIFEST_FILE).toPath()).contains("\"refs/heads/main\": \"" + second.name() + "\""));
		}
		finally
		{
			// The bare repository is outside the TempDir, so it is deleted here even when a check
			// fails.
			FileUtils.deleteDirectory(relative);
		}
	}
}
