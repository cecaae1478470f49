package org.elneno.sync.ui;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches each peer as its own OS process.
 *
 * Each child runs the classpath's {@link NodeProcessMain} with its name, a
 * distinct port and the shared root folder. The children inherit this
 * process's input and output.
 */
public class PeersLauncher {

  public static void main(String[] args) throws Exception {
    Path root = Paths.get(System.getProperty("tf.uifolder",
        System.getProperty("java.io.tmpdir") + "/tf-sync-ui"));
    // The folder is wiped before any child starts, so no child sees stale data.
    if (Boolean.getBoolean("tf.clean")) SyncUiMain.deleteRecursively(root);
    Files.createDirectories(root);

    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    String cp = System.getProperty("java.class.path");
    String lib = System.getProperty("java.library.path");

    String[] names = {"alpha", "beta", "gamma", "delta"};
    System.out.println("=========================================================");
    System.out.println("  folder: " + root + "  (peers run as separate processes)");
    for (int i = 0; i < names.length; i++) {
      // Ports run from 9091 to 9094, one per name.
      int port = 9091 + i;
      // Each child reuses this JVM's java binary, library path and classpath.
      List<String> cmd = new ArrayList<String>(Arrays.asList(
          java, "-Djava.library.path=" + lib, "-cp", cp,
          NodeProcessMain.class.getName(), names[i], String.valueOf(port), root.toString()));
      Process p = new ProcessBuilder(cmd).inheritIO().start();
      System.out.println("  " + names[i] + "  http://127.0.0.1:" + port + "/   (pid " + p.pid() + ")");
    }
    System.out.println("=========================================================");
    System.out.flush();
    // Joining its own thread never returns, so the launcher stays alive until killed. The children
    // are not waited on.
    Thread.currentThread().join();
  }
}
