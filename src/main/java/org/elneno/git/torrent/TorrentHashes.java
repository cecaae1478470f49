package org.elneno.git.torrent;

import java.io.File;
import java.nio.file.Files;

import org.libtorrent4j.Sha256Hash;
import org.libtorrent4j.TorrentInfo;

/**
 * BitTorrent info-hash helpers for a torrent file: the v1 (SHA-1) hash, the
 * v2 (SHA-256) hash, and a dual magnet link carrying both.
 */
public class TorrentHashes
{
	/** The legacy (v1, SHA-1) info-hash of a torrent file, hex-encoded, or null if it has none. */
	public static String v1(File inTorrentFile) throws Exception
	{
		TorrentInfo info = load(inTorrentFile);
		return info.infoHashes()
				   .hasV1() ? info.infoHashes()
								  .getV1()
								  .toHex() : null;
	}

	/** The (v2, SHA-256) info-hash of a torrent file, hex-encoded, or null if it has none. */
	public static String v2(File inTorrentFile) throws Exception
	{
		TorrentInfo info = load(inTorrentFile);
		if (!info.hasV2())
		{
			return null;
		}
		// Reads the v2 hash from the native info_hashes, so it is only valid when hasV2 is true.
		return new Sha256Hash(info.swig()
								  .info_hashes()
								  .getV2()).toHex();
	}

	/**
	 * A dual v1+v2 magnet, emitting {@code xt=urn:btih:} (v1) and
	 * {@code xt=urn:btmh:1220} (v2) for whichever hashes the torrent has.
	 */
	public static String dualMagnet(File inTorrentFile) throws Exception
	{
		// Each helper reparses the torrent file, so the file is read twice.
		String v1 = v1(inTorrentFile);
		String v2 = v2(inTorrentFile);
		StringBuilder magnet = new StringBuilder("magnet:?");
		if (v1 != null)
		{
			magnet.append("xt=urn:btih:")
				  .append(v1);
		}
		if (v2 != null)
		{
			if (v1 != null)
			{
				magnet.append('&');
			}
			// The prefix 1220 is the multihash header for a 32-byte SHA-256 digest.
			magnet.append("xt=urn:btmh:1220")
				  .append(v2);
		}
		// With neither hash present the result is just "magnet:?".
		return magnet.toString();
	}

	protected static TorrentInfo load(File inTorrentFile) throws Exception
	{
		return new TorrentInfo(Files.readAllBytes(inTorrentFile.toPath()));
	}
}
