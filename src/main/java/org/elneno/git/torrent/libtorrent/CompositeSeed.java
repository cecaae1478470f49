package org.elneno.git.torrent.libtorrent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.elneno.git.torrent.TorrentPublish;

/**
 * The "publishing" process of the cross-process demo: seeds a PNG image torrent, then pushes an
 * {@code index.json} commit — whose {@code image} field is the image's magnet — into a second torrent (the
 * repo). A separate {@link CompositePull} process clones the repo, reads the magnet, and downloads the image.
 *
 * <p>Protocol on stdout (one line each, flushed): {@code IMAGE_INFOHASH=<hex>}, then {@code REPO_INFOHASH=<hex>}.
 */
public class CompositeSeed
{
    /**
     * args[0] is the shared root. The IMAGE_INFOHASH line must come before REPO_INFOHASH, because
     * the check process stops reading at the repo line.
     */
    public static void main(String[] args) throws Exception
    {
        File root = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("tf-comp-").toFile();
        File media = new File(root, "media");
        media.mkdirs();
        File image = new File(media, "hello-image.png");
        writeGradient(image);

        LibtorrentSwarmClient nodeA = new LibtorrentSwarmClient(new File(root, "cacheA"));

        // Seed the external image in its own torrent.
        String imageInfohash = nodeA.seed(media, new File(root, "image.torrent"));
        System.out.println("IMAGE_INFOHASH=" + imageInfohash);
        System.out.println("IMAGE_BYTES=" + image.length());
        System.out.flush();

        // Build a repo whose HEAD commit holds index.json, pointing to the image magnet.
        File work = new File(root, "work");
        try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call())
        {
            String json = "{\n  \"message\": \"hello world\",\n  \"image\": \"magnet:?xt=urn:btih:"
                + imageInfohash + "\"\n}\n";
            Files.writeString(new File(work, "index.json").toPath(), json, StandardCharsets.UTF_8);
            git.add().addFilepattern(".").call();
            git.commit().setMessage("add index.json").setAuthor("A", "a@example.com").call();
        }
        File bare = new File(root, "repo.git");
        // The repo is published from a bare clone of the working repo, taken with all branches, so
        // main is present in it.
        Git.cloneRepository().setURI(work.toURI().toString()).setDirectory(bare)
            .setBare(true).setCloneAllBranches(true).call().close();

        // Publish the repo as a torrent and seed it too.
        File seedDir = new File(root, "seed");
        seedDir.mkdirs();
        try (Repository repo = new FileRepositoryBuilder().setGitDir(bare).setBare().build())
        {
            TorrentPublish.publish(repo, seedDir);
        }
        String repoInfohash = nodeA.seed(seedDir, new File(root, "repo.torrent"));
        // This must be the last line the check process needs. It stops reading after it, and
        // nothing after it is consumed.
        System.out.println("REPO_INFOHASH=" + repoInfohash);
        System.out.println("seeding repo + image ... (holding)");
        System.out.flush();
        // Holding for ten minutes keeps both torrents seeded. The check process kills this process
        // once the puller exits.
        Thread.sleep(600_000L);
    }

    /** Writes a recognisable PNG: a colour gradient. */
    static void writeGradient(File out) throws Exception
    {
        int w = 96, h = 64;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                // Red ramps from 0 at x=0 to 255 at x=95, and green from 0 at y=0 to 255 at y=63.
                // For example, at x=48, r = 48*255/95 = 128.
                int r = (x * 255) / (w - 1);
                int g = (y * 255) / (h - 1);
                int b = 0x66;
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ImageIO.write(img, "png", out);
    }
}
