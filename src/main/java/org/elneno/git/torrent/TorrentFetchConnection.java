/*
 * Serves a JGit fetch from a SwarmClient for one torrent id. Refs are read from the client once,
 * on first request, and cached. Each fetch ignores the wanted and held objects and pulls the
 * torrent's whole pack, either copying its bytes to a given stream or parsing it into the local
 * repository through an object inserter.
 */
package org.elneno.git.torrent;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectIdRef;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.PackLock;
import org.eclipse.jgit.transport.PackParser;
import org.eclipse.jgit.transport.Transport;

/**
 * A {@link FetchConnection} that advertises refs from a {@link SwarmClient} and
 * ingests a torrent's pack into the local repository (or streams it to an
 * output stream when one is given).
 */
public class TorrentFetchConnection implements FetchConnection
{
	protected final Transport fieldTransport;

	protected final Repository fieldRepository;

	protected final SwarmClient fieldSwarmClient;

	protected final String fieldTorrentId;

	/**
	 * Null until the first refs() call; after that the same map is returned for the life of the
	 * connection.
	 */
	protected Map<String, Ref> fieldRefs;

	protected String fieldPackLockMessage;

	public TorrentFetchConnection(Transport inTransport, Repository inRepository, SwarmClient inSwarmClient,
			String inTorrentId)
	{
		fieldTransport = inTransport;
		fieldRepository = inRepository;
		fieldSwarmClient = inSwarmClient;
		fieldTorrentId = inTorrentId;
	}

	/**
	 * A failed listRefs or a value that is not a valid object id is wrapped in
	 * IllegalStateException and leaves the cache null, so the next call tries again.
	 */
	protected Map<String, Ref> refs()
	{
		if (fieldRefs == null)
		{
			Map<String, Ref> refs = new LinkedHashMap<>();
			try
			{
				for (Map.Entry<String, String> entry : fieldSwarmClient.listRefs(fieldTorrentId)
																	   .entrySet())
				{
					// Every entry, tags included, is advertised as a loose ref pointing straight
					// at the given id with no peeled target.
					refs.put(entry.getKey(), new ObjectIdRef.PeeledNonTag(Ref.Storage.LOOSE, entry.getKey(),
							ObjectId.fromString(entry.getValue())));
				}
			}
			catch (Exception e)
			{
				throw new IllegalStateException("Could not read refs for torrent " + fieldTorrentId, e);
			}
			fieldRefs = refs;
		}
		return fieldRefs;
	}

	@Override
	public Map<String, Ref> getRefsMap()
	{
		return refs();
	}

	@Override
	public Collection<Ref> getRefs()
	{
		return new ArrayList<>(refs().values());
	}

	@Override
	public Ref getRef(String inName)
	{
		return refs().get(inName);
	}

	@Override
	public void fetch(ProgressMonitor inMonitor, Collection<Ref> inWant, Set<ObjectId> inHave)
			throws TransportException
	{
		// Wanted refs and held ids are not passed on: the full pack is fetched regardless.
		ingest(inMonitor, null);
	}

	@Override
	public void fetch(ProgressMonitor inMonitor, Collection<Ref> inWant, Set<ObjectId> inHave,
			OutputStream inOut) throws TransportException
	{
		ingest(inMonitor, inOut);
	}

	protected void ingest(ProgressMonitor inMonitor, OutputStream inOut) throws TransportException
	{
		// A null resource is allowed here; the check below turns it into a TransportException.
		try (InputStream pack = fieldSwarmClient.fetchPack(fieldTorrentId))
		{
			if (pack == null)
			{
				throw new TransportException("Unknown torrent: " + fieldTorrentId);
			}
			if (inOut != null)
			{
				// Raw pack bytes go to the caller's stream; nothing is inserted into the local
				// repository on this path.
				pack.transferTo(inOut);
				return;
			}
			// Parse the pack through an inserter of the local repository and flush it.
			ObjectInserter inserter = fieldRepository.newObjectInserter();
			try
			{
				PackParser parser = inserter.newPackParser(pack);
				parser.parse(inMonitor);
				// Flushing before close makes the parsed objects part of the repository.
				inserter.flush();
			}
			finally
			{
				inserter.close();
			}
		}
		catch (TransportException e)
		{
			// Rethrown as is so it is not wrapped a second time by the catch below.
			throw e;
		}
		catch (Exception e)
		{
			throw new TransportException("Fetch from torrent failed: " + fieldTorrentId, e);
		}
	}

	@Override
	public boolean didFetchIncludeTags()
	{
		return false;
	}

	@Override
	public boolean didFetchTestConnectivity()
	{
		return false;
	}

	@Override
	public void setPackLockMessage(String inMessage)
	{
		fieldPackLockMessage = inMessage;
	}

	@Override
	public Collection<PackLock> getPackLocks()
	{
		return Collections.emptyList();
	}

	@Override
	public void close()
	{
		// stateless
	}

	@Override
	public String getMessages()
	{
		return null;
	}

	@Override
	public String getPeerUserAgent()
	{
		return "torrent";
	}
}
