package org.elneno.git.torrent;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.internal.storage.pack.PackWriter;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Publishes a GIT repository as the contents of a git torrent.
 *
 * <p>It builds a single pack with the objects reachable from every branch, tag
 * and HEAD, and records a {@code refname → sha} manifest next to it.</p>
 */
public class TorrentPublish
{
	public static final String MANIFEST_FILE = "manifest.json";

	public static final String PACK_FILE = "objects.pack";

	/** Publish the full repository (no baseline) into {@code inOutDir}. */
	public static Map<String,String> publish(Repository inRepo, File inOutDir) throws Exception
	{
		return publishDelta(inRepo, null, inOutDir);
	}

	/**
	 * Publish only what changed since {@code inHaveTip}. When the prior tip is
	 * supplied the pack leaves out objects reachable from it; without one it
	 * contains everything.
	 */
	public static Map<String,String> publishDelta(Repository inRepo, ObjectId inHaveTip, File inOutDir) throws Exception
	{
		// The output directory is created if needed; existing pack and manifest files are
		// overwritten.
		inOutDir.mkdirs();

		Map<String,String> refs = new LinkedHashMap<>();
		Set<ObjectId> wants = new HashSet<>();
		for (Ref ref : inRepo.getRefDatabase()
							 .getRefs())
		{
			String name = ref.getName();
			if (ref.getObjectId() == null)
			{
				continue;
			}
			// Only branches and tags are published, matching what LocalSwarmClient lists.
			if (name.startsWith("refs/heads/") || name.startsWith("refs/tags/"))
			{
				refs.put(name, ref.getObjectId()
								  .name());
				wants.add(ref.getObjectId());
			}
		}
		ObjectId head = inRepo.resolve("HEAD");
		if (head != null)
		{
			refs.put("HEAD", head.name());
			wants.add(head);
		}

		// Everything reachable from the new wants, minus everything reachable from
		// the prior tip the receiver already has.
		Set<ObjectId> haves = new HashSet<>();
		// Without a prior tip haves stays empty and the pack holds every reachable object.
		if (inHaveTip != null)
		{
			haves.add(inHaveTip);
		}

		try (ObjectReader reader = inRepo.newObjectReader();
				PackWriter writer = new PackWriter(inRepo, reader);
				OutputStream out = Files.newOutputStream(new File(inOutDir, PACK_FILE).toPath()))
		{
			writer.preparePack(NullProgressMonitor.INSTANCE, wants, haves);
			writer.writePack(NullProgressMonitor.INSTANCE, NullProgressMonitor.INSTANCE, out);
		}

		Files.writeString(new File(inOutDir, MANIFEST_FILE).toPath(), toJson(refs));
		return refs;
	}

	/**
	 * Keys and values are written without escaping, so they must not contain quotes or
	 * backslashes.
	 */
	protected static String toJson(Map<String,String> inRefs)
	{
		StringBuilder json = new StringBuilder("{\n");
		boolean first = true;
		for (Map.Entry<String, String> entry : inRefs.entrySet())
		{
			if (!first)
			{
				json.append(",\n");
			}
			first = false;
			json.append("  \"")
				.append(entry.getKey())
				.append("\": \"")
				.append(entry.getValue())
				.append("\"");
		}
		return json.append("\n}\n")
					.toString();
	}
}
