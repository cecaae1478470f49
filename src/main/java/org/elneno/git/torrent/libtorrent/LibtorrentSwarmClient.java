package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.elneno.git.torrent.SwarmClient;
import org.elneno.git.torrent.TorrentPublish;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.libtorrent4j.AlertListener;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.SessionParams;
import org.libtorrent4j.SettingsPack;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TcpEndpoint;
import org.libtorrent4j.TorrentBuilder;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.TorrentInfo;
import org.libtorrent4j.TorrentStatus;
import org.libtorrent4j.alerts.AddTorrentAlert;
import org.libtorrent4j.alerts.Alert;
import org.libtorrent4j.alerts.AlertType;
import org.libtorrent4j.swig.settings_pack;
import org.libtorrent4j.swig.torrent_flags_t;

/**
 * A {@link SwarmClient} over one libtorrent session. The session listens on 127.0.0.1 only, with DHT, LSD, UPnP
 * and NAT-PMP off; it writes its port into a registry folder shared by the clients of this machine
 * ({@code -Dtf.swarm.registry}, default {@code <java.io.tmpdir>/tf-swarm-registry}) and connects every torrent
 * added to its session to the other registered ports. A torrent it already holds is read from where it lies.
 */
public class LibtorrentSwarmClient implements SwarmClient, AutoCloseable
{
	public static final String REGISTRY_PROPERTY = "tf.swarm.registry";

	protected static final long TIMEOUT_MS = 120_000L;

	/**
	 * Pulls the 40-hex-digit v1 info-hash out of any string containing "btih:", such as a magnet
	 * link.
	 */
	protected static final Pattern BTIH = Pattern.compile("btih:([0-9a-fA-F]{40})");

	protected final File fieldCacheDir;

	protected final File fieldRegistryDir;

	protected final SessionManager fieldSession;

	protected int fieldPort;

	public LibtorrentSwarmClient()
	{
		// The cache folder is named by process id, so two processes on one machine never share it.
		this(new File(System.getProperty("java.io.tmpdir"), "tf-swarm-" + ProcessHandle.current().pid()));
	}

	public LibtorrentSwarmClient(File inCacheDir)
	{
		fieldCacheDir = inCacheDir;
		fieldCacheDir.mkdirs();
		fieldRegistryDir = new File(System.getProperty(REGISTRY_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "tf-swarm-registry").getPath()));
		fieldRegistryDir.mkdirs();
		SettingsPack settings = new SettingsPack();
		settings.setBoolean(settings_pack.bool_types.enable_dht.swigValue(), false);
		settings.setBoolean(settings_pack.bool_types.enable_lsd.swigValue(), false);
		settings.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
		settings.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
		settings.setBoolean(settings_pack.bool_types.allow_multiple_connections_per_ip.swigValue(), true);
		// Port 0 lets the system pick a free port; the chosen port is read back below.
		settings.listenInterfaces("127.0.0.1:0");
		fieldSession = new SessionManager();
		// Registered before start(), so every later torrent add is routed to connectPeers.
		fieldSession.addListener(new AlertListener()
		{
			public int[] types()
			{
				return new int[] { AlertType.ADD_TORRENT.swig() };
			}

			public void alert(Alert<?> inAlert)
			{
				connectPeers(((AddTorrentAlert) inAlert).handle());
			}
		});
		fieldSession.start(new SessionParams(settings));
		long deadline = System.currentTimeMillis() + 10_000;
		// Spins for up to 10 seconds until the session reports a real port.
		while ((fieldPort = fieldSession.swig().listen_port()) <= 0 && System.currentTimeMillis() < deadline)
		{
			Thread.onSpinWait();
		}
		if (fieldPort <= 0)
		{
			throw new IllegalStateException("The libtorrent session does not listen on 127.0.0.1");
		}
		try
		{
			// The entry is a file named by the port, holding this process id. connectPeers uses
			// the id to tell live clients from dead ones.
			Files.writeString(new File(fieldRegistryDir, String.valueOf(fieldPort)).toPath(),
					String.valueOf(ProcessHandle.current().pid()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Could not register in " + fieldRegistryDir, e);
		}
	}

	public SessionManager getSession()
	{
		return fieldSession;
	}

	/** Connects the torrent to the registered ports of the other live clients; forgets those of ended processes. */
	protected void connectPeers(TorrentHandle inHandle)
	{
		File[] entries = fieldRegistryDir.listFiles();
		if (entries == null || !inHandle.isValid())
		{
			return;
		}
		for (File entry : entries)
		{
			try
			{
				int port = Integer.parseInt(entry.getName());
				// A name or content that is not a number throws and lands in the catch, so that
				// entry is skipped but not deleted.
				long pid = Long.parseLong(Files.readString(entry.toPath()).trim());
				if (!ProcessHandle.of(pid).isPresent())
				{
					// Only entries whose process has ended are removed; this client's own entry is
					// skipped by the port check.
					entry.delete();
				}
				else if (port != fieldPort)
				{
					inHandle.swig().connect_peer(new TcpEndpoint("127.0.0.1", port).swig());
				}
			}
			catch (Exception e)
			{
				// not a registry entry, or one being written
			}
		}
	}

	/** Builds a hybrid v1+v2 torrent of the folder, writes it, seeds it and returns its v1 info-hash. */
	@Override
	public String seed(File inDir, File inTorrentOut) throws Exception
	{
		byte[] torrent = new TorrentBuilder().path(inDir.getAbsoluteFile()).generate().entry().bencode();
		Files.write(inTorrentOut.toPath(), torrent);
		TorrentInfo info = new TorrentInfo(torrent);
		String hex = info.infoHashes().getV1().toHex();
		// The save path is the folder's parent, so savePath/name points back at inDir. The session
		// then finds the content already in place and seeds it.
		if (fieldSession.find(parseBtih(hex)) == null)
		{
			fieldSession.download(info, inDir.getAbsoluteFile().getParentFile());
		}
		// Returns once the session reports the torrent finished, which for local content means its
		// check has passed.
		waitFor(hex, TIMEOUT_MS);
		return hex;
	}

	@Override
	public Map<String, String> listRefs(String inTorrent) throws Exception
	{
		File manifest = new File(fetch(inTorrent), TorrentPublish.MANIFEST_FILE);
		// The manifest is expected to be one JSON object of ref name to id; a value that is not a
		// string fails the cast.
		JSONObject json = (JSONObject) JSONValue.parse(Files.readString(manifest.toPath(), StandardCharsets.UTF_8));
		Map<String, String> refs = new LinkedHashMap<>();
		for (Object key : json.keySet())
		{
			refs.put((String) key, (String) json.get(key));
		}
		return refs;
	}

	@Override
	public InputStream fetchPack(String inTorrent) throws Exception
	{
		return new FileInputStream(new File(fetch(inTorrent), TorrentPublish.PACK_FILE));
	}

	public void downloadAll(String inMagnetOrHash, File inOutDir) throws Exception
	{
		downloadAll(inMagnetOrHash, inOutDir, TIMEOUT_MS);
	}

	/** Downloads the torrent's content into {@code inOutDir/<torrent name>}; throws after the timeout. */
	public void downloadAll(String inInfohash, File inOutDir, long inTimeoutMs) throws Exception
	{
		String hex = toHex(inInfohash);
		TorrentHandle held = fieldSession.find(parseBtih(hex));
		// A handle that is held but no longer valid is added again, saving into inOutDir.
		if (held == null || !held.isValid())
		{
			inOutDir.mkdirs();
			add(hex, inOutDir);
		}
		File from = contentOf(waitFor(hex, inTimeoutMs));
		File to = new File(inOutDir, from.getName());
		// The copy is skipped when the content was downloaded straight into inOutDir.
		if (!from.getAbsoluteFile().equals(to.getAbsoluteFile()))
		{
			FileUtils.copyDirectory(from, to);
		}
	}

	/** The folder holding the torrent's content, fetched into the cache unless the session holds it. */
	protected File fetch(String inTorrent) throws Exception
	{
		String hex = toHex(inTorrent);
		if (fieldSession.find(parseBtih(hex)) == null)
		{
			// Each torrent gets its own cache folder, named by its hex hash.
			add(hex, new File(fieldCacheDir, hex));
		}
		return contentOf(waitFor(hex, TIMEOUT_MS));
	}

	protected void add(String inHex, File inSaveDir)
	{
		// The magnet carries only the hash, so metadata has to come from peers. This is why
		// waitFor also checks hasMetadata.
		fieldSession.download("magnet:?xt=urn:btih:" + inHex, inSaveDir, new torrent_flags_t());
	}

	protected File contentOf(TorrentHandle inHandle)
	{
		return new File(inHandle.savePath(), inHandle.getName());
	}

	/** Waits until the torrent is complete, connecting it to the registered peers again while it has none. */
	protected TorrentHandle waitFor(String inHex, long inTimeoutMs) throws Exception
	{
		Sha1Hash hash = parseBtih(inHex);
		long deadline = System.currentTimeMillis() + inTimeoutMs;
		// Starting at 0 makes the first pass without peers reconnect at once. After that it
		// reconnects at most every 2 seconds.
		long reconnect = 0;
		while (System.currentTimeMillis() < deadline)
		{
			TorrentHandle handle = fieldSession.find(hash);
			if (handle != null && handle.isValid())
			{
				TorrentStatus status = handle.status();
				if (status.hasMetadata() && status.isFinished())
				{
					return handle;
				}
				if (System.currentTimeMillis() > reconnect && status.numPeers() == 0)
				{
					connectPeers(handle);
					reconnect = System.currentTimeMillis() + 2000;
				}
			}
			Thread.sleep(100);
		}
		throw new IllegalStateException("Timed out waiting for torrent " + inHex);
	}

	/** The v1 info-hash of a bare hex id, a {@code /<hex>} id (from {@code torrent:///<hex>}) or a magnet. */
	protected static String toHex(String inId)
	{
		Matcher magnet = BTIH.matcher(inId);
		if (magnet.find())
		{
			return magnet.group(1).toLowerCase();
		}
		// For example "/ABCD…" becomes "abcd…". The slash is stripped before trimming, so a space
		// before the slash is kept.
		return (inId.startsWith("/") ? inId.substring(1) : inId).trim().toLowerCase();
	}

	public static Sha1Hash parseBtih(String inHex)
	{
		return Sha1Hash.parseHex(inHex);
	}

	@Override
	public void close()
	{
		// The registry entry goes first, so other clients no longer pick up this port while the
		// session stops.
		new File(fieldRegistryDir, String.valueOf(fieldPort)).delete();
		fieldSession.stop();
	}
}
