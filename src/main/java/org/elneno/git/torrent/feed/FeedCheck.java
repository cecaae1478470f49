package org.elneno.git.torrent.feed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.elneno.git.torrent.libtorrent.LibtorrentSwarmClient;

/**
 * Delta-feed harness over LibtorrentSwarmClient. A publisher commits and
 * publishes units (each a delta torrent); a late follower joins after some
 * units already exist (reconstructing from base+deltas), then pulls only the
 * deltas it is missing as the feed grows.
 */
public class FeedCheck {
    public static void main(final String[] args) throws Exception {
        // A fresh temp root per run, so no unit, head or cache from an earlier run can affect the
        // counts.
        final File root = Files.createTempDirectory("tf-feed-").toFile();
        // Publisher and all followers share one file-backed pointer, which is how followers find
        // the feed.
        final HeadPointer pointer = new FileHeadPointer(new File(root, "heads"));
        final File units = new File(root, "units");
        units.mkdirs();

        // Publisher: a working repo + a seeding swarm client.
        final File authorDir = new File(root, "author");
        try (Git git = Git.init().setDirectory(authorDir).setInitialBranch("main").call()) {
            Repository author = git.getRepository();
            // Each party gets its own cache directory so followers really fetch units instead of
            // reading the publisher's cache.
            LibtorrentSwarmClient swarmA = new LibtorrentSwarmClient(new File(root, "cacheA"));
            FeedPublisher publisher = new FeedPublisher(author, swarmA, pointer, units, "alice");

            // Build incrementally: publish a new unit as each post lands.
            post(git, authorDir, 1, "hello world");
            publisher.publishUnit();                 // base = post1
            post(git, authorDir, 2, "second post");
            publisher.publishUnit();                 // delta = post2
            post(git, authorDir, 3, "third post");
            publisher.publishUnit();                 // delta = post3

            // Follower 1 joins LATE (feed already has base + 2 deltas).
            Repository repo1 = bare(new File(root, "f1"));
            LibtorrentSwarmClient swarmB = new LibtorrentSwarmClient(new File(root, "cacheB"));
            FeedFollower follower1 = new FeedFollower(repo1, swarmB, pointer, "alice");
            // Three units already exist here (base plus two deltas), so the first sync fetches 3.
            int n1 = follower1.sync();
            System.out.println("follower1  sync#1  fetched=" + n1 + "  posts=" + count(follower1.readFile("posts.jsonl")));

            // Feed grows; follower pulls only the new delta.
            post(git, authorDir, 4, "fourth post");
            publisher.publishUnit();                 // delta = post4
            // fieldApplied is 3 now, so only the fourth unit is fetched.
            int n2 = follower1.sync();
            System.out.println("follower1  sync#2  fetched=" + n2 + "  posts=" + count(follower1.readFile("posts.jsonl")));

            // A second late joiner catches up from the WHOLE feed.
            Repository repo2 = bare(new File(root, "f2"));
            LibtorrentSwarmClient swarmC = new LibtorrentSwarmClient(new File(root, "cacheC"));
            FeedFollower follower2 = new FeedFollower(repo2, swarmC, pointer, "alice");
            // A fresh follower starts at unit 0 and must fetch all 4.
            int n3 = follower2.sync();
            System.out.println("follower2  late    fetched=" + n3 + "  posts=" + count(follower2.readFile("posts.jsonl")));

            // Print the reconstructed log.
            System.out.println("--- follower1 posts.jsonl ---");
            System.out.print(follower1.readFile("posts.jsonl"));

            // Expected counts follow from the publish order above: 3 at late join, then 1, then
            // all 4.
            boolean ok = n1 == 3 && n2 == 1 && n3 == 4;
            System.out.println(ok
                ? "SUCCESS: base+2 deltas, then only the 1 new delta; late joiner caught up."
                : "FAILED: n1=" + n1 + " n2=" + n2 + " n3=" + n3);
            System.exit(ok ? 0 : 1);
        }
    }

    /** Appends a line to posts.jsonl and commits it. */
    static void post(final Git inGit, final File inDir, final int inId, final String inText)
            throws Exception {
        File file = new File(inDir, "posts.jsonl");
        // The text is inserted without JSON escaping, so quotes in it would break the line.
        String line = "{\"id\":" + inId + ",\"text\":\"" + inText + "\"}\n";
        // The whole file is rewritten with the new line appended, keeping one post per line.
        String previous = file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
        Files.writeString(file.toPath(), previous + line, StandardCharsets.UTF_8);
        inGit.add().addFilepattern("posts.jsonl").call();
        inGit.commit().setMessage("post " + inId).setAuthor("alice", "alice@example.com").call();
    }

    static Repository bare(final File inDir) throws Exception {
        return Git.init().setDirectory(inDir).setBare(true).setInitialBranch("main").call().getRepository();
    }

    static int count(final String inJsonl) {
        int n = 0;
        // Blank lines, such as after the trailing newline, are not counted.
        for (String line : inJsonl.split("\n")) {
            if (!line.trim().isEmpty()) {
                n++;
            }
        }
        return n;
    }
}
