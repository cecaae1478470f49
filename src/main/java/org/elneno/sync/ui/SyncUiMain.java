package org.elneno.sync.ui;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Spin up four nodes -- alpha, beta, gamma, delta -- each with its own folder,
 * identity, and local port, sharing one naming folder. Open a node's port in a
 * browser and use the forms to write, publish, and receive posts.
 *
 * Args: none. Optional system properties:
 *   -Dtf.uifolder=/path   folder holding the four nodes (default: tf-sync-ui in the temp dir)
 *   -Dtf.clean=true       wipe that folder first
 */
public class SyncUiMain {

  public static void main(String[] args) throws Exception {
    Path root = Paths.get(System.getProperty("tf.uifolder",
        System.getProperty("java.io.tmpdir") + "/tf-sync-ui"));
    // These are the same defaults and wipe rule that PeersLauncher uses.
    if (Boolean.getBoolean("tf.clean")) deleteRecursively(root);
    Files.createDirectories(root);
    // Naming folder shared by all nodes.
    Path naming = Files.createDirectories(root.resolve("heads"));

    String[] names = {"alpha", "beta", "gamma", "delta"};
    List<NodeUi> nodes = new ArrayList<NodeUi>();
    System.out.println("=========================================================");
    System.out.println("  folder: " + root);
    for (int i = 0; i < names.length; i++) {
      int port = 9091 + i;
      NodeUi node = new NodeUi(names[i], root.resolve(names[i]), port, naming);
      // Seeding happens before start(), so the first page already shows the post. A node with
      // existing posts is left alone, so restarts without tf.clean keep earlier posts.
      seedIfEmpty(root.resolve(names[i]), "hello from " + names[i]);
      node.start();
      nodes.add(node);
      System.out.println("  " + names[i] + "  http://127.0.0.1:" + port + "/   address=" + node.address());
    }
    System.out.println("---------------------------------------------------------");
    System.out.println("  edit one, Publish; on another, paste an address and Pull.");
    System.out.println("=========================================================");
    Thread.currentThread().join();   // serve until killed
  }

  static void seedIfEmpty(Path folder, String text) throws IOException {
    Path posts = folder.resolve("posts");
    if (Files.isDirectory(posts)) {
      try (Stream<Path> s = Files.list(posts)) { if (s.findAny().isPresent()) return; }
    }
    Files.createDirectories(posts);
    // "post-000" sorts before the millisecond-stamped names written by NodeUi.post, so the seed
    // post is listed first.
    Files.writeString(posts.resolve("post-000.json"),
        "{\"text\":\"" + text + "\"}\n", StandardCharsets.UTF_8);
  }

  static void deleteRecursively(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      // Reverse path order deletes children before their parent directories, which must be empty
      // to delete.
      s.sorted(Comparator.reverseOrder()).forEach(q -> {
        try { Files.delete(q); } catch (IOException e) { throw new UncheckedIOException(e); }
      });
    } catch (UncheckedIOException e) { throw e.getCause(); }
  }
}
