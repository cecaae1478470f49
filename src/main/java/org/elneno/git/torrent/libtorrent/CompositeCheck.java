package org.elneno.git.torrent.libtorrent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Full two-process Git push-to / clone-from over the libtorrent swarm, carrying a JSON index that embeds a
 * magnet to an externally-seeded image.
 *
 * <p>The seeder pushes an index.json commit into a "repo" torrent and separately seeds an image torrent; the
 * puller (a different process/session) clones the repo, reads index.json, extracts the image magnet, and
 * downloads it over the swarm, exercising Git transport + JSON metadata end to end.
 */
public class CompositeCheck
{
    /**
     * Drives the demo end to end: starts the seeder, waits for its repo infohash, runs the puller
     * against it, then checks the image landed under media-out. Exits 0 only when the puller
     * exited 0 and the image is non-empty.
     */
    public static void main(String[] args) throws Exception
    {
        File root = Files.createTempDirectory("tf-comp-check-").toFile();
        // Children run on the same JVM, classpath and native library path as this process, so the
        // libtorrent native library resolves the same way in all three.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String cp = System.getProperty("java.class.path");
        String libPath = System.getProperty("java.library.path");

        // --- Start the publishing process ---------------------------------------------------------
        List<String> seedCmd = new ArrayList<>(Arrays.asList(java, "-Djava.library.path=" + libPath, "-cp", cp,
            CompositeSeed.class.getName()));
        seedCmd.add(root.getAbsolutePath());
        // Stderr is merged into stdout so one reader sees everything and the child cannot block on
        // a full, unread error pipe.
        Process seeder = new ProcessBuilder(seedCmd).redirectErrorStream(true).start();

        String repoInfohash = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(seeder.getInputStream())))
        {
            String line;
            while ((line = out.readLine()) != null)
            {
                System.out.println("[A] " + line);
                if (line.startsWith("REPO_INFOHASH="))
                {
                    repoInfohash = line.substring("REPO_INFOHASH=".length()).trim();
                    // Reading stops at the infohash line, so later seeder output is never drained.
                    // The seeder prints only one more line and then sleeps, so it does not block
                    // on a full pipe.
                    break;
                }
            }
        }
        // The loop also ends on EOF, which happens when the seeder exits before announcing, for
        // example after an exception.
        if (repoInfohash == null)
        {
            System.out.println("Seeder produced no repo infohash.");
            seeder.destroyForcibly();
            System.exit(1);
        }

        // --- Start the pulling process (sequential, after the seeder is up) -----------------------
        List<String> pullCmd = new ArrayList<>(Arrays.asList(java, "-Djava.library.path=" + libPath, "-cp", cp,
            CompositePull.class.getName()));
        pullCmd.add(repoInfohash);
        pullCmd.add(root.getAbsolutePath());
        Process puller = new ProcessBuilder(pullCmd).redirectErrorStream(true).start();

        String downloadedBytes = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(puller.getInputStream())))
        {
            String line;
            while ((line = out.readLine()) != null)
            {
                System.out.println("[B] " + line);
                // The last matching line wins. If the puller never prints it, the SUCCESS message
                // shows null for the byte count.
                if (line.startsWith("IMAGE_DOWNLOADED_BYTES="))
                {
                    downloadedBytes = line.substring("IMAGE_DOWNLOADED_BYTES=".length()).trim();
                }
            }
        }
        // The stream is read to EOF before waitFor, so the puller cannot stall on a full output
        // pipe.
        int rc = puller.waitFor();
        // The seeder otherwise sleeps for ten minutes, so it is killed once the puller is finished
        // with it.
        seeder.destroyForcibly();

        // The puller's output path is searched rather than built, because the torrent may nest the
        // file under a directory named after the seeded folder.
        File image = findFile(new File(root, "media-out"), "hello-image.png");
        boolean ok = rc == 0 && image != null && image.length() > 0;
        System.out.println(ok
            ? "SUCCESS: node B cloned the index, read index.json, and pulled the image ("
                + downloadedBytes + " bytes) over its magnet."
            : "FAILED: puller rc=" + rc);
        System.exit(ok ? 0 : 1);
    }

    /**
     * Depth-first search for the first regular file with this exact name. Returns null when dir is
     * missing or unreadable, since listFiles then returns null.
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
