package org.elneno.git.torrent;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

/**
 * Pluggable source for a git torrent. Given a torrent id it exposes the
 * advertised refs and a pack stream containing the objects.
 */
public interface SwarmClient
{
	/** Refs advertised by the torrent (refname → sha). */
	Map<String,String> listRefs(String inTorrent) throws Exception;

	/**
	 * A stream containing a pack with the torrent's objects. May be {@code null}
	 * if the torrent is unknown.
	 */
	InputStream fetchPack(String inTorrent) throws Exception;

	/**
	 * Seed a local directory of artifacts as a torrent and return its id.
	 * Not supported unless an implementation overrides it.
	 */
	default String seed(File inDir, File inTorrentOut) throws Exception
	{
		throw new UnsupportedOperationException("This SwarmClient cannot seed");
	}
}
