package org.elneno.testbench;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Boots the bench site once for each test class, with its browser logged in as ann. */
abstract class BenchPagesTest
{
	/**
	 * Static, so one folder and one site serve every test of a class, and state carries over
	 * between them.
	 */
	@TempDir
	static Path folder;
	static BenchSite site;

	@BeforeAll
	static void startSite() throws Exception
	{
		site = BenchSite.start(folder);
		site.login("ann", "a1");
	}

	@AfterAll
	static void stopSite()
	{
		site.close();
	}
}
