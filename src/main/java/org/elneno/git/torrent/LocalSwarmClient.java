package org.elneno.git.torrent;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

/**
 * A {@link SwarmClient} that treats the torrent id as a local path to a bare GIT repo.
 * It lists refs and serves one pack of the objects they reach.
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
	 * Writes one pack of everything the listed refs reach, as {@link TorrentPublish} does, and returns it
	 * from memory.
	 */
	@Override
	public InputStream fetchPack(String inTorrent) throws Exception
	{
		File dir = Files.createTempDirectory("tf-local-").toFile();
		try (Repository repo = open(inTorrent))
		{
			TorrentPublish.publish(repo, dir);
			return new ByteArrayInputStream(Files.readAllBytes(new File(dir, TorrentPublish.PACK_FILE).toPath()));
		}
		finally
		{
			FileUtils.deleteDirectory(dir);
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
