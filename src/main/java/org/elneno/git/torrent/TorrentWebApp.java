package org.elneno.git.torrent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.eclipse.jgit.api.Git;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.elneno.git.torrent.libtorrent.LibtorrentSwarmClient;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;

/**
 * Boots the ElneNo engine over the config webapp and serves the
 * torrent UI at {@code http://127.0.0.1:<port>/torrent/torrent.html}.
 *
 * <ul>
 *   <li>default — start the engine and block.</li>
 *   <li>{@code check} — also fetch and print the page, then exit 0/1.</li>
 *   <li>{@code demo} — also build the demo state first (id=demo referencing a
 *       seeded torrent image, id=demo2 a pull target).</li>
 * </ul>
 */
public class TorrentWebApp {

    public static void main(final String[] args) throws Exception {
        final boolean check = has(args, "check");
        final boolean demo = has(args, "demo");

        // Registration and the swarm client must be in place before the engine starts, so torrent
        // URIs resolve from the first request.
        TorrentTransportProtocol.register();
        LibtorrentSwarmClient swarm = new LibtorrentSwarmClient();
        TorrentTransportProtocol.setSwarmClient(swarm);

        final Path webapp = resolveWebapp();
        System.out.println("Webapp: " + webapp);

        DefaultEngineRuntime runtime = new DefaultEngineRuntime();
        // Port from -Dtf.port, default 9095.
        final int requestedPort =
            Integer.getInteger("tf.port", 9095);
        runtime.start(EngineConfig.create()
            .withWebappRoot(webapp.toString())
            .withCatalogId("elneno/system")
            .withPort(requestedPort));

        // Read the port back from the runtime, which may differ from the requested one.
        final int port = runtime.getPort();
        final String url = "http://127.0.0.1:" + port + "/torrent/torrent.html";
        System.out.println("Torrents: " + url);

        if (demo) {
            // The demo is built after start because it needs the running engine's searcher
            // manager.
            createDemo(runtime, webapp, swarm);
            System.out.println("Seed with repositoryid=demo, then read index.json -> magnet -> image.");
        }

        if (check) {
            HttpClient client = HttpClient.newHttpClient();
            HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(URI.create(url)).GET().build(),
                HttpResponse.BodyHandlers.ofString());
            System.out.println("HTTP " + response.statusCode());
            System.out.println(response.body());
            // Close the engine before System.exit; exit code 0 only on HTTP 200.
            runtime.close();
            System.exit(response.statusCode() == 200 ? 0 : 1);
        }

        System.out.println("Engine ready. Ctrl-C to stop.");
        // Joining the current thread never returns, so the process runs until killed.
        Thread.currentThread().join();
    }

    /**
     * Builds the demo state against the running engine's searcher:
     * a deterministic image is generated and seeded (its info-hash logged), then an
     * id=demo repo is committed whose HEAD index.json references that magnet,
     * and id=demo2 is cleared as a pull target.
     */
    static void createDemo(final DefaultEngineRuntime inRuntime, final Path inWebapp,
            final LibtorrentSwarmClient inSwarm) throws Exception {
        final File data = new File(inWebapp.toFile(), "WEB-INF/data/elneno/system");
        final File repos = new File(data, "gitrepositories");

        // 1) Deterministic image, generated and seeded via the swarm client.
        final File media = new File(data, "torrent-media");
        media.mkdirs();
        writeGradient(new File(media, "hello-image.png"));
        // Seeds the whole torrent-media directory, not only the PNG; the returned info-hash goes
        // into index.json below.
        final String infoHash = inSwarm.seed(media, new File(data, "image.torrent"));
        System.out.println("IMAGE_INFOHASH=" + infoHash);

        // 2) id=demo bare repo (recreated each run).
        final File bare = new File(repos, "demo");
        // Old bare repo and work tree are removed first so every run starts from one fresh commit.
        deleteRecursively(bare);
        repos.mkdirs();
        final File work = new File(System.getProperty("java.io.tmpdir"), "tf-demo-work");
        deleteRecursively(work);
        try (Git git = Git.init().setDirectory(work).setInitialBranch("main").call()) {
            Files.writeString(new File(work, "hello.txt").toPath(), "hello from elneno\n", StandardCharsets.UTF_8);
            Files.writeString(new File(work, "index.json").toPath(),
                "{\n  \"message\": \"hello world\",\n  \"image\": \"magnet:?xt=urn:btih:" + infoHash + "\"\n}\n",
                StandardCharsets.UTF_8);
            git.add().addFilepattern(".").call();
            git.commit().setMessage("add index.json").setAuthor("demo", "demo@example.com").call();
        }
        // The bare id=demo repo is cloned from the temp work tree; the work tree stays behind
        // afterwards.
        org.eclipse.jgit.api.Git.cloneRepository()
            .setURI(work.toURI().toString()).setDirectory(bare).setBare(true)
            .setCloneAllBranches(true).call().close();
        deleteRecursively(new File(repos, "demo2")); // id=demo2 is a clean pull target

        // 3) Register both repositories in the searcher.
        final SearcherManager manager = (SearcherManager) inRuntime.getModuleManager().getBean("searcherManager");
        final Searcher searcher = manager.getSearcher("elneno/system", "gitrepository");
        // Upsert by id, so rerunning the demo updates the records instead of duplicating them.
        upsert(searcher, "demo", "Demo repository");
        upsert(searcher, "demo2", "Demo pull target");
        System.out.println("Demo ready: id=demo (index.json -> " + infoHash + "), id=demo2");
    }

    /** Writes a deterministic gradient PNG that stands in for a real image. */
    static void writeGradient(final File inOut) throws Exception {
        final int w = 96;
        final int h = 64;
        final BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Channels scale to 0..255 over the edges: x=0 gives r=0, x=95 gives
                // r=95*255/95=255.
                final int r = x * 255 / (w - 1);
                final int g = y * 255 / (h - 1);
                // Blue is fixed, so the output is identical on every run.
                img.setRGB(x, y, (r << 16) | (g << 8) | 0x66);
            }
        }
        ImageIO.write(img, "png", inOut);
    }

    static void deleteRecursively(final File inFile) {
        if (inFile == null || !inFile.exists()) {
            return;
        }
        // listFiles is null for plain files, which are then deleted directly; failed deletes are
        // ignored.
        File[] kids = inFile.listFiles();
        if (kids != null) {
            for (File kid : kids) {
                deleteRecursively(kid);
            }
        }
        inFile.delete();
    }

    static void upsert(final Searcher inSearcher, final String inId, final String inName) {
        // Reuses an existing record with this id, otherwise creates one; bare is always marked
        // true.
        Data data = inSearcher.query().exact("id", inId).searchOne();
        if (data == null) {
            data = inSearcher.createNewData();
        }
        data.setValue("id", inId);
        data.setValue("name", inName);
        data.setValue("bare", "true");
        data.setValue("externalpath", "");
        inSearcher.saveData(data);
    }

    static boolean has(final String[] inArgs, final String inFlag) {
        for (String arg : inArgs) {
            if (inFlag.equals(arg)) {
                return true;
            }
        }
        return false;
    }

    /** Resolves the config webapp: -Dtf.webapp, $TF_WEBAPP, or paths relative to the working directory. */
    static Path resolveWebapp() {
        // The system property wins over TF_WEBAPP, and a blank value counts as unset.
        String configured = System.getProperty("tf.webapp");
        if (configured == null || configured.trim().isEmpty()) {
            configured = System.getenv("TF_WEBAPP");
        }
        if (configured != null && !configured.trim().isEmpty()) {
            return Paths.get(configured.trim()).toAbsolutePath().normalize();
        }
        // Guesses relative to the working directory.
        Path[] candidates = {
            Paths.get("elneno", "webapp"),
            Paths.get("..", "elneno", "webapp"),
        };
        for (Path candidate : candidates) {
            // The first existing directory wins, so running from inside the checkout is preferred
            // over its parent.
            if (Files.isDirectory(candidate)) {
                return candidate.toAbsolutePath().normalize();
            }
        }
        throw new IllegalStateException("Could not find elneno/webapp from "
            + Paths.get("").toAbsolutePath() + ". Set -Dtf.webapp=<path>.");
    }
}
