package org.elneno.git.torrent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * A {@link SwarmClient} that treats the torrent id as a local path to a bare GIT repo.
 * It lists refs and serves the pack by running {@code git gc} and reading the produced pack.
 * It does no torrent transfer.
 */
public class LocalSwarmClient implements SwarmClient
{

	/**
	 * Only branches, tags and HEAD are listed; symbolic refs without an object id are skipped.
	 */
	@Override
	public Map<String, String> listRefs(String inTorrent) throws Exception
	{
		Map<String, String> refs = new LinkedHashMap<>();
		try (Repository repo = open(inTorrent))
		{
			for (Ref ref : repo.getRefDatabase()
							   .getRefs())
			{
				if (ref.getObjectId() == null)
				{
					continue;
				}
				String name = ref.getName();
				if (name.startsWith("refs/heads/") || name.startsWith("refs/tags/"))
				{
					refs.put(name, ref.getObjectId()
									  .name());
				}
			}
			// HEAD is added last, after the refs it may point to.
			ObjectId head = repo.resolve("HEAD");
			if (head != null)
			{
				refs.put("HEAD", head.name());
			}
		}
		return refs;
	}

	/**
	 * Repacks the repository with gc on every call, then returns all pack files concatenated in
	 * memory; null when none exist.
	 */
	@Override
	public InputStream fetchPack(String inTorrent) throws Exception
	{
		File packDir;
		try (Repository repo = open(inTorrent);
				Git git = new Git(repo))
		{
			git.gc()
			   .call();
			packDir = new File(repo.getDirectory(), "objects/pack");
			File[] packs = packDir.listFiles((dir, name) -> name.endsWith(".pack"));
			if (packs == null || packs.length == 0)
			{
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (File pack : packs)
			{
				out.write(Files.readAllBytes(pack.toPath()));
			}
			return new ByteArrayInputStream(out.toByteArray());
		}
	}

	/**
	 * The torrent id is used directly as the path of the bare git directory.
	 */
	protected Repository open(String inTorrent) throws Exception
	{
		File dir = new File(inTorrent);
		return new FileRepositoryBuilder().setGitDir(dir)
										  .setBare()
										  .build();
	}
}
