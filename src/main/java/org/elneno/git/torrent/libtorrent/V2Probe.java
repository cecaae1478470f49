package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.libtorrent4j.InfoHash;
import org.libtorrent4j.Sha256Hash;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.swig.create_flags_t;

/**
 * Probes whether libtorrent4j exposes v2 metainfo, and whether one torrent can be
 * BOTH v1 (SHA-1, 20-byte) and v2 (SHA-256, 32-byte).
 *
 * Prints the info-hashes produced by the default TorrentBuilder flags and by the explicit
 * V2_ONLY and V1_ONLY flags.
 */
public class V2Probe {

	public static void main(String[] args) throws Exception {
		// A single small file is enough to make a valid torrent in each of the three modes.
		File dir = Files.createTempDirectory("tf-v2-").toFile();
		Files.writeString(new File(dir, "hello.txt").toPath(), "hello v2 world\n", StandardCharsets.UTF_8);

		probe("default", dir, null);
		probe("v2only", dir, TorrentBuilder.V2_ONLY);
		probe("v1only", dir, TorrentBuilder.V1_ONLY);
		// Exit explicitly so the JVM stops even if native libtorrent threads are still running.
		System.exit(0);
	}

	/** @param flags create_flags_t to apply, or null for the TorrentBuilder default. */
	static void probe(String label, File dir, create_flags_t flags) throws Exception {
		TorrentBuilder builder = new TorrentBuilder().path(dir).creator("probe");
		if (flags != null) {
			builder.flags(flags);
		}
		// A fresh builder is used per label, so flags from one probe never carry into the next.
		TorrentBuilder.Result result = builder.generate();
		// round-trip through bencode
		TorrentInfo info = new TorrentInfo(result.entry().bencode());
		InfoHash ih = info.infoHashes();
		String v2 = null;
		if (info.hasV2()) {
			// The v2 hash is read through the swig layer and wrapped as a Sha256Hash, because only
			// getV1() is used from InfoHash here.
			v2 = new Sha256Hash(info.swig().info_hashes().getV2()).toHex();
		}
		System.out.println(label + ":  hasV1=" + ih.hasV1() + "  hasV2=" + ih.hasV2()
				+ "  v1=" + (ih.hasV1() ? ih.getV1().toHex() : "-")
				+ "  v2=" + (v2 == null ? "-" : v2));
	}
}
