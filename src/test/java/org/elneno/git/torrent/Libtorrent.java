package org.elneno.git.torrent;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assumptions;
import org.libtorrent4j.SettingsPack;

/**
 * libtorrent4j loads its native library from java.library.path (or libtorrent4j.jni.path); libtorrent4j-linux
 * ships it for x86-64 only, inside its jar. Tests that need it unpack it to target/native and skip where it can't
 * load.
 */
public class Libtorrent
{
	static final File NATIVE = new File("target/native");

	/**
	 * Computed once per JVM when the class loads, so the unpack and the load are tried once,
	 * however many tests call assumeLoads.
	 */
	static final boolean LOADS = loads();

	static boolean loads()
	{
		// The resource exists only where the x86-64 jar is on the classpath. Elsewhere it is null,
		// LOADS is false and the tests are skipped.
		try (InputStream in = Libtorrent.class.getResourceAsStream("/lib/x86_64/libtorrent4j.so"))
		{
			if (in == null)
			{
				return false;
			}
			NATIVE.mkdirs();
			File library = new File(NATIVE, "libtorrent4j.so");
			Files.copy(in, library.toPath(), StandardCopyOption.REPLACE_EXISTING);
			// This must be set before the first libtorrent4j class touches the native library,
			// which is the next line.
			System.setProperty("libtorrent4j.jni.path", library.getAbsolutePath());
			// Constructing a SettingsPack forces the native load here, so a failure turns into a
			// skip instead of an error inside a test.
			new SettingsPack();
			return true;
		}
		catch (LinkageError e)
		{
			return false;
		}
		catch (Exception e)
		{
			// A failed copy is an error, not a skip. Thrown from the LOADS initializer, it reaches
			// callers as an ExceptionInInitializerError.
			throw new IllegalStateException(e);
		}
	}

	public static void assumeLoads()
	{
		Assumptions.assumeTrue(LOADS, "libtorrent4j's native library does not load on " + System.getProperty("os.arch"));
	}

	/** Runs a main class in a new JVM with this classpath and the native library; its exit code. */
	public static int run(String... inArgs) throws Exception
	{
		// The child gets java.library.path because the property set in loads() does not carry into
		// a new JVM.
		List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Djava.library.path=" + NATIVE.getAbsolutePath()));
		command.addAll(List.of(inArgs));
		// the child's output goes to a file: in the test's own output it would garble surefire's channel
		Process process = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/torrent-mains.log"))).start();
		// A hung child is killed and the test fails, so it cannot block the build.
		if (!process.waitFor(5, TimeUnit.MINUTES))
		{
			process.destroyForcibly();
			throw new IllegalStateException("Still running after 5 minutes: " + command);
		}
		return process.exitValue();
	}
}
