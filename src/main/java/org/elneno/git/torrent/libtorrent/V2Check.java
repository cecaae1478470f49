package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.elneno.git.torrent.TorrentHashes;
import org.elneno.git.torrent.TorrentPublish;

/**
 * End-to-end check of "hybrid" (v1+v2) torrents through the libtorrent4j backend.
 *
 * <p>This program seeds a generated repository with the default build, derives both
 * info-hashes from the resulting .torrent, then fetches it a second time using a dual magnet that
 * lists BOTH hashes.
 */
public class V2Check
{
	public static void main(String[] args) throws Exception
	{
		// Every working directory, client state folder and torrent file lives under this one temp
		// root, which is never deleted.
		File root = Files.createTempDirectory("tf-v2check-").toFile();

		// 1. a real git repo
		File work = new File(root, "work");
		try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call())
		{
			Files.writeString(new File(work, "posts.jsonl").toPath(),
					"{\"id\":1,\"text\":\"hello v2\"}\n", StandardCharsets.UTF_8);
			git.add().addFilepattern(".").call();
			git.commit().setMessage("first post").setAuthor("alice", "a@example.com").call();
		}
		File bare = new File(root, "repo.git");
		// The torrent is built from a bare clone, so the working tree's files never end up in the
		// seeded content.
		Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(bare).setBare(true).setCloneAllBranches(true).call().close();

		// 2. ONE torrent — the default build
		File seedDir = new File(root, "seed");
		seedDir.mkdirs();
		try (Repository repo = new FileRepositoryBuilder().setGitDir(bare).setBare().build())
		{
			// The repository is closed before seeding starts, so the seeder only reads what was
			// published into seedDir.
			TorrentPublish.publish(repo, seedDir);
		}
		LibtorrentSwarmClient seeder = new LibtorrentSwarmClient(new File(root, "A"));
		File torrent = new File(root, "repo.torrent");
		// seed() returns the v1 info-hash; the v2 hash is read back from the written .torrent, not
		// from the seeder.
		String v1 = seeder.seed(seedDir, torrent);
		String v2 = TorrentHashes.v2(torrent);

		// 3. derive BOTH identities from that single torrent
		String magnet = TorrentHashes.dualMagnet(torrent);
		System.out.println("v1 (btih) = " + v1);
		System.out.println("v2 (btmh) = " + v2);
		System.out.println("magnet    = " + magnet);

		// 4. fetch with the DUAL magnet
		try (LibtorrentSwarmClient leecher = new LibtorrentSwarmClient(new File(root, "B")))
		{
			// listRefs and fetchPack both resolve the same dual magnet; a failure in either throws
			// and skips the exit status below.
			System.out.println("refs via dual magnet = " + leecher.listRefs(magnet));
			try (InputStream pack = leecher.fetchPack(magnet))
			{
				System.out.println("pack bytes via dual magnet = " + pack.readAllBytes().length);
			}
		}

		// A hybrid torrent gives a 40-hex-char SHA-1 btih and a 64-hex-char SHA-256 btmh; the
		// check tests only these lengths, not that the fetch matched.
		boolean ok = v1 != null && v1.length() == 40 && v2 != null && v2.length() == 64;
		System.out.println(ok
				? "SUCCESS: hybrid torrent — addressed by btih AND btmh, fetched via a dual magnet."
				: "FAILED: v1=" + v1 + " v2=" + v2);
		// The exit code is the result, so a script or CI job can check it without reading the
		// output.
		System.exit(ok ? 0 : 1);
	}
}
