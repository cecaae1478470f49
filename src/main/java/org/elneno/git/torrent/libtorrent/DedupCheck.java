package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;

import org.eclipse.jgit.api.Git;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.swig.torrent_flags_t;

/**
 * v2 file-level dedup between two separate torrents. Two snapshots contain a large file unchanged plus one
 * tiny added file; snapshot 2 is a *different* torrent (a different infohash) that holds all of snapshot 1's
 * bytes plus the new file. A fresh leecher downloads snapshot 1 then snapshot 2, and we measure how many
 * payload bytes transfer for snapshot 2 — with real file-level dedup this is just the new object, not the
 * whole second torrent.
 */
public class DedupCheck
{
    /**
     * The fixed Random seed makes the big post, and so its object, identical on every run.
     */
    public static void main(String[] args) throws Exception
    {
        File root = Files.createTempDirectory("tf-dedup-").toFile();
        File work = new File(root, "work");

        try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call())
        {
            File gitObjects = new File(git.getRepository().getDirectory(), "objects");

            // Snapshot 1 and 2 both start from the same large post.
            Random rnd = new Random(42);
            String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
            // 12,000 lines of about 100 characters each give roughly 1.2 MB of text, far above the
            // 256 KiB pass threshold.
            StringBuilder big = new StringBuilder(1_200_000);
            for (int i = 0; i < 12_000; i++)
            {
                big.append("{\"id\":\"").append(i).append("\",\"seed\":\"");
                for (int j = 0; j < 80; j++)
                {
                    big.append(alphabet.charAt(rnd.nextInt(alphabet.length())));
                }
                big.append("\"}\n");
            }

            // Snapshot 1: the big post.
            commitPost(git, work, "0001.json", big.toString(), "post 1");
            String tip1 = git.getRepository().resolve("refs/heads/main").name();
            File feed1 = new File(root, "a/feed");
            // Both feeds are full copies of the object directory at that moment. Feed 2 is
            // therefore a superset of feed 1, with the unchanged big blob at the same relative
            // path.
            copyObjects(gitObjects, new File(feed1, "objects"));
            writeRef(feed1, tip1);

            // Snapshot 2: a tiny second post. Snapshot 2 contains all of snapshot 1 plus what's new.
            commitPost(git, work, "0002.json", "{\"id\":2,\"text\":\"tiny second post\"}\n", "post 2");
            String tip2 = git.getRepository().resolve("refs/heads/main").name();
            File feed2 = new File(root, "b/feed");
            copyObjects(gitObjects, new File(feed2, "objects"));
            writeRef(feed2, tip2);

            long size1 = dirSize(feed1);
            long size2 = dirSize(feed2);
            System.out.println("snapshot1 payload = " + size1 + " bytes (" + countFiles(feed1) + " files)");
            System.out.println("snapshot2 payload = " + size2 + " bytes (" + countFiles(feed2) + " files)");
            // Objects are stored compressed, so this difference is the compressed size of the few
            // new loose objects (blob, trees, commit).
            System.out.println("new bytes between them = " + (size2 - size1));

            // Seed both snapshots (different torrents) on this node's client.
            LibtorrentSwarmClient seeder = new LibtorrentSwarmClient(new File(root, "cacheA"));
            String id1 = seeder.seed(feed1, new File(root, "s1.torrent"));
            String id2 = seeder.seed(feed2, new File(root, "s2.torrent"));

            // A fresh leecher downloads snapshot 1 to completion, forgets it, then downloads snapshot 2.
            // Both downloads share one save directory, so snapshot 1's files are already on disk when
            // snapshot 2 is added.
            File save = new File(root, "save");
            save.mkdirs();
            try (LibtorrentSwarmClient leecher = new LibtorrentSwarmClient(new File(root, "cacheB")))
            {
                SessionManager session = leecher.getSession();

                TorrentHandle h1 = downloadAndWait(session, id1, save);
                long d1 = h1.status().totalPayloadDownload();
                // Only the handle is removed. The files stay in the shared save directory, and
                // snapshot 2 is expected to find them there.
                session.remove(h1);

                TorrentHandle h2 = downloadAndWait(session, id2, save);
                long d2 = h2.status().totalPayloadDownload();

                System.out.println("--- transfer ---");
                System.out.println("snapshot1 downloaded = " + d1 + " bytes  (payload " + size1 + ")");
                System.out.println("snapshot2 downloaded = " + d2 + " bytes  (different torrent, payload " + size2 + ")");

                // This passes when snapshot 2 moves less than 256 KiB, well below the big post's
                // size, so a full re-download fails the check.
                boolean deduped = d2 < 256 * 1024;
                System.out.println(deduped
                    ? "SUCCESS: snapshot 2 transferred only its new objects (" + d2
                        + " bytes) — v2 file dedup across torrents works."
                    : "NO DEDUP: snapshot 2 re-downloaded " + d2 + " bytes.");
                System.exit(deduped ? 0 : 1);
            }
        }
    }

    static void commitPost(Git git, File work, String name, String content, String message) throws Exception
    {
        File posts = new File(work, "posts");
        posts.mkdirs();
        Files.writeString(new File(posts, name).toPath(), content, StandardCharsets.UTF_8);
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).setAuthor("alice", "a@example.com").call();
    }

    /**
     * Adds the torrent by magnet and polls every 200 ms, for up to 120 s, until metadata is
     * present and progress reaches 1.0. Throws on timeout.
     */
    static TorrentHandle downloadAndWait(SessionManager inSession, String inInfohash, File inSave) throws Exception
    {
        Sha1Hash hash = LibtorrentSwarmClient.parseBtih(inInfohash);
        inSession.download("magnet:?xt=urn:btih:" + inInfohash, inSave, new torrent_flags_t());
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline)
        {
            TorrentHandle h = inSession.find(hash);
            // find may return null until the session has registered the magnet, so every check
            // guards against that.
            if (h != null && h.isValid() && h.status().hasMetadata() && h.status().progress() >= 1.0f)
            {
                return h;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("Timed out waiting for " + inInfohash);
    }

    /** Copies the loose-object layout ({@code aa/} fan-out dirs) from a repo's objects directory into a feed. */
    static void copyObjects(File inObjects, File inOut) throws Exception
    {
        inOut.mkdirs();
        File[] subs = inObjects.listFiles();
        if (subs == null)
        {
            return;
        }
        for (File sub : subs)
        {
            // Only two-hex-digit fan-out directories are copied. The pack and info directories are
            // skipped, so packed objects would be lost.
            if (sub.isDirectory() && sub.getName().matches("[0-9a-f]{2}"))
            {
                File outSub = new File(inOut, sub.getName());
                outSub.mkdirs();
                for (File obj : sub.listFiles())
                {
                    Files.copy(obj.toPath(), new File(outSub, obj.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void writeRef(File inFeed, String inTip) throws Exception
    {
        Files.writeString(new File(inFeed, "refs.json").toPath(),
            "{\"refs/heads/main\":\"" + inTip + "\"}\n", StandardCharsets.UTF_8);
    }

    static long dirSize(File inDir)
    {
        long total = 0;
        File[] kids = inDir.listFiles();
        if (kids != null)
        {
            for (File kid : kids)
            {
                total += kid.isDirectory() ? dirSize(kid) : kid.length();
            }
        }
        return total;
    }

    static int countFiles(File inDir)
    {
        int n = 0;
        File[] kids = inDir.listFiles();
        if (kids != null)
        {
            for (File kid : kids)
            {
                n += kid.isDirectory() ? countFiles(kid) : 1;
            }
        }
        return n;
    }
}
