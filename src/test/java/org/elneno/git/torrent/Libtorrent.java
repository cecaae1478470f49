package org.elneno.git.torrent;

import org.junit.jupiter.api.Assumptions;
import org.libtorrent4j.SettingsPack;

/** Tests that need libtorrent4j's native library skip where it can't load (it ships for x86-64 Linux only). */
public class Libtorrent
{
	static final boolean LOADS = loads();

	static boolean loads()
	{
		try
		{
			new SettingsPack();
			return true;
		}
		catch (LinkageError e)
		{
			return false;
		}
	}

	public static void assumeLoads()
	{
		Assumptions.assumeTrue(LOADS, "libtorrent4j's native library does not load on " + System.getProperty("os.arch"));
	}
}
