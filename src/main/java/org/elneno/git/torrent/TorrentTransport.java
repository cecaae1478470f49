/*
 * Connects JGit to a SwarmClient for torrent URIs: each openFetch builds a new fetch connection
 * over the local repository with the torrent id taken from the URI, and push is always refused.
 */
package org.elneno.git.torrent;

import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.FetchConnection;
import org.eclipse.jgit.transport.PushConnection;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;

/**
 * A JGit {@link Transport} that fetches from a git torrent. The torrent id is
 * derived from the URI ({@code torrent://<torrentId>}).
 */
public class TorrentTransport extends Transport
{
	protected final SwarmClient fieldSwarmClient;

	public TorrentTransport(Repository inLocal, URIish inUri, SwarmClient inSwarmClient)
	{
		super(inLocal, inUri);
		fieldSwarmClient = inSwarmClient;
	}

	public SwarmClient getSwarmClient()
	{
		return fieldSwarmClient;
	}

	public Repository getRepository()
	{
		return local;
	}

	public String getTorrentId()
	{
		URIish uri = getURI();
		String path = uri.getPath() == null ? "" : uri.getPath();
		if (uri.getHost() != null && !uri.getHost().isEmpty())
		{
			return uri.getHost() + path;
		}
		if (!path.isEmpty())
		{
			return path;
		}
		return uri.toString().replaceFirst("^torrent://", "");
	}

	@Override
	public FetchConnection openFetch() throws TransportException
	{
		return new TorrentFetchConnection(this, local, fieldSwarmClient, getTorrentId());
	}

	@Override
	public PushConnection openPush() throws TransportException
	{
		throw new TransportException("Push over a torrent is not supported");
	}

	@Override
	public void close()
	{
		// stateless
	}
}
