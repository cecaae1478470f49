/*
 * Clones the repo named by the infohash in args[0] into a bare repository under args[1]/clone,
 * through a swarm client whose cache lives in cacheB. It then reads index.json from the main tip,
 * pulls the first magnet out of it, downloads that torrent into media-out and prints the saved
 * path and byte count. The transport must be registered and given nodeB before the clone, and the
 * KEY=value lines it prints are what the launching process scans. It exits with 2 when index.json
 * holds no magnet, otherwise 0.
 */
package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.elneno.git.torrent.TorrentTransportProtocol;

/**
 * The "pulling" process of the cross-process demo: a peer with an independent libtorrent session that, given
 * only an index repo's infohash, clones the repo over the {@code torrent://} transport, reads
 * {@code index.json}, extracts the embedded image magnet, and downloads the external image over the swarm.
 */
public class CompositePull
{
    public static void main(String[] args) throws Exception
    {
        // Both arguments are required: args[0] is the repo infohash in hex, and args[1] is the
        // shared working root.
        String repoInfohash = args[0];
        File root = new File(args[1]);
        File dest = new File(root, "clone");

        try (LibtorrentSwarmClient nodeB = new LibtorrentSwarmClient(new File(root, "cacheB")))
        {
            TorrentTransportProtocol.register();
            TorrentTransportProtocol.setSwarmClient(nodeB);

            // The infohash goes in as the URI path with an empty host.
            try (Git git = Git.cloneRepository()
                .setURI("torrent:///" + repoInfohash)
                .setDirectory(dest)
                .setBare(true)
                .call())
            {
                Repository repo = git.getRepository();
                System.out.println("CLONED HEAD=" + repo.resolve("refs/heads/main"));

                String json = readFile(repo, "index.json");
                // Collapsing every whitespace run keeps the JSON on one stdout line, so a
                // line-reading parent sees it as a single record.
                System.out.println("INDEX_JSON=" + json.replace("\n", " ").replaceAll("\\s+", " ").trim());

                // find() takes the first match only, and the match stops at the first non-hex
                // character. For example, "image": "magnet:?xt=urn:btih:ab12" yields
                // magnet:?xt=urn:btih:ab12 without the closing quote.
                Matcher m = MAGNET.matcher(json);
                if (!m.find())
                {
                    System.out.println("NO_MAGNET_IN_JSON");
                    // System.exit here ends the JVM without running the try-with-resources closes.
                    System.exit(2);
                }
                String magnet = m.group();
                System.out.println("MAGNET=" + magnet);

                File mediaOut = new File(root, "media-out");
                nodeB.downloadAll(magnet, mediaOut);
                File image = findFile(mediaOut, "hello-image.png");
                System.out.println("IMAGE_SAVED=" + (image == null ? "<missing>" : image.getAbsolutePath()));
                // A missing file is reported as 0 bytes, so the line is always printed.
                System.out.println("IMAGE_DOWNLOADED_BYTES=" + (image == null ? 0L : image.length()));
            }
        }
        System.exit(0);
    }

    /**
     * Only hex btih values match, so a magnet carrying a base32 infohash would not be found.
     */
    static final Pattern MAGNET = Pattern.compile("magnet:\\?xt=urn:btih:[0-9a-fA-F]+");

    /**
     * Resolves refs/heads/main, parses that commit and locates path in its tree, returning the
     * blob decoded as UTF-8. Both the main ref and the path must exist in the tip.
     */
    static String readFile(Repository repo, String path) throws Exception
    {
        ObjectId head = repo.resolve("refs/heads/main");
        try (RevWalk walk = new RevWalk(repo))
        {
            RevCommit commit = walk.parseCommit(head);
            try (TreeWalk tw = TreeWalk.forPath(repo, path, commit.getTree()))
            {
                // Index 0 is the only tree this walk was given, so it holds the blob id for path.
                return new String(repo.open(tw.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        }
    }

    /**
     * Depth-first search that returns the first file named name, in listFiles order. It returns
     * null when dir is missing or unreadable, because listFiles then gives null.
     */
    static File findFile(File dir, String name)
    {
        File[] kids = dir.listFiles();
        if (kids == null)
        {
            return null;
        }
        for (File k : kids)
        {
            if (k.isDirectory())
            {
                File f = findFile(k, name);
                if (f != null)
                {
                    return f;
                }
            }
            else if (k.getName().equals(name))
            {
                return k;
            }
        }
        return null;
    }
}
