package org.elneno.sync.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.elneno.git.torrent.libtorrent.LibtorrentSwarmClient;
import org.elneno.sync.SyncConfig;
import org.elneno.sync.SyncService;

		/**
		 * Sync service on the local filesystem. Every git operation is performed
		 * with JGit directly against the local repository. Snapshots of the git
		 * objects are published and fetched over a libtorrent swarm. Where head
		 * records are published is a construction-time choice:
		 * <ul>
		 * <li>with the DHT enabled in the {@link SyncConfig}, heads live in the
		 * libtorrent DHT;</li>
		 * <li>otherwise a naming folder holds a {@link FileHeadStore file-based}
		 * naming service plus a presence heartbeat.</li>
		 * </ul>
		 * The swarm transport is libtorrent in both cases.
		 */
		public class LocalSyncService implements SyncService
	{
		/** Local git root. */
		final protected Path fieldFolder;
		
		/** Content cache and published torrents. */
		final protected Path fieldCache;
		
		/** Signing identity. */
		final protected Identity fieldIdentity;
		
		/** Derived public address. */
		final protected String fieldAddress;
		
		/** The JGit repository. */
		final protected Repository fieldRepo;
		
		/** libtorrent swarm client. */
		final protected LibtorrentSwarmClient fieldSwarm;
		
		/** Published head records: the DHT or a file store, chosen at construction. */
		final protected HeadStore fieldHeads;
		
		/** Live-presence directory, or null when there is no file naming service. */
		protected File fieldPresenceDir;
		
		/** Presence heartbeat scheduler, or null when there is no file naming service. */
		protected java.util.concurrent.ScheduledExecutorService fieldHeartbeat;
		
		/** Monotonic head sequence number. */
		protected long fieldSeq = 0L;

		/**
		 * Create a sync service on the local filesystem. The addressable folder is a
		 * git repository, the cache holds the transport (libtorrent) data and
		 * published torrents. The config chooses the addressing.
		 * 
		 * @param inConfig folder, cache, identity and whether heads go to the DHT or
		 *            to a file-based naming folder
		 */
		public LocalSyncService(SyncConfig inConfig) throws Exception
			{
				fieldFolder  = inConfig.getFolder();     
				fieldCache   = inConfig.getCache();
				fieldIdentity= new Identity(fieldCache.resolve(inConfig.getIdentity() + ".key"));
				fieldAddress = fieldIdentity.address();
				java.nio.file.Files.createDirectories(fieldFolder);
				java.nio.file.Files.createDirectories(fieldCache);
				fieldRepo = openOrInit(fieldFolder);
				fieldSwarm= new LibtorrentSwarmClient(fieldCache.resolve("swarm").toFile());
				if (inConfig.isDht())
					{
						// This peer's published head lives in the libtorrent DHT, under this peer's address.
						fieldHeads = new DhtHeadStore(fieldSwarm.getSession(), fieldIdentity);
					} else
					{
						// File-based naming service: snapshots still travel over the swarm.
						// Publish records into the naming folder and run a presence heartbeat so peers can discover each other without the DHT.
						Path naming = inConfig.getNaming();
						java.nio.file.Files.createDirectories(naming);
						fieldHeads = new FileHeadStore(naming.toFile());
						fieldPresenceDir = new File(naming.toFile(), "presence");
						fieldPresenceDir.mkdirs();
						fieldHeartbeat = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r ->
								{
									Thread t = new Thread(r, "sync-presence");
									t.setDaemon(true);
									return t;
								});
						fieldHeartbeat.scheduleAtFixedRate(this::beat, 0, 5, java.util.concurrent.TimeUnit.SECONDS);
					}
			}

		/**
		 * This peer's address, derived from its identity.
		 * 
		 * @return the address
		 */
		@Override
		public String getAddress()
			{
				return fieldAddress;
			}

		/**
		 * The current lineage commit (git HEAD), if any, else {@code null}.
		 * 
		 * @return the HEAD commit id
		 */
		@Override
		public String getHead()
			{
				try
					{
						ObjectId head = fieldRepo.resolve("HEAD");
						return head == null ? null : head.name();
					} catch (Exception e)
					{
						return null;
					}
			}
		
		// ---- live presence ("is this peer online?") ----------------------------------------------------------------------

		/**
		 * Whether a peer is considered online - its presence heartbeat was seen within
		 * the last 15 seconds. Only the file-based naming service tracks presence; with
		 * the DHT this is always false.
		 * 
		 * @param inPeer peer address
		 * @return true if online
		 */
		@Override
		public boolean isOnline(String inPeer)
			{
				if (fieldPresenceDir == null)
					return false;
				java.io.File f = new java.io.File(fieldPresenceDir, inPeer + ".json");
				if (!f.exists())
					return false;
				try
					{
						org.json.simple.JSONObject o = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(java.nio.file.Files.readString(f.toPath(), StandardCharsets.UTF_8));
						long seen = ((Number) o.get("seen")).longValue();
						return System.currentTimeMillis() - seen < 3 * 5000; // ~3 missed beats
					} catch (Exception x)
					{
						return false;
					}
			}

		protected void beat()
			{
				try
					{
						org.json.simple.JSONObject o = new org.json.simple.JSONObject();
						o.put("peer", fieldAddress);
						o.put("seen", System.currentTimeMillis());
						java.nio.file.Files.writeString(new java.io.File(fieldPresenceDir, fieldAddress + ".json").toPath(), o.toJSONString(), StandardCharsets.UTF_8);
					} catch (Exception ignored) {}
			}

		// ---- publish -----------------------------------------------------------------------------------------------------

		@Override
		public void publish() throws Exception
			{
				// Media blobs live in a media/ subfolder, NOT in git: ensure it is ignored, then snapshot text/meta to the git lineage and seed media separately.
				ensureIgnored();
				externalizeMedia();
				// 1. snapshot the folder into the git lineage
				try (Git git = new Git(fieldRepo))
					{
						git.add().addFilepattern(".").call();
						git.add().setUpdate(true).addFilepattern(".").call();      // stage deletions
						if (!git.status().call().isClean())
							git.commit().setMessage("publish").setAuthor(shortAddress(), "sync@local").call();
					}
				ObjectId commit = fieldRepo.resolve("HEAD");
				// 2. package all loose and packed git objects into a torrent
				Path stage = fieldCache.resolve("pub").resolve(fieldAddress).resolve("objects");
				deleteRecursively(stage.getParent());
				copyLooseObjects(new File(fieldRepo.getDirectory(), "objects"), stage.toFile());
				File torrent = fieldCache.resolve("pub").resolve(fieldAddress + ".torrent").toFile();
				// 3. seed it, and publish the head record under OUR OWN address
				String snapshot = fieldSwarm.seed(stage.toFile(), torrent);
				fieldSeq++;
				Head record = new Head();
				record.peer = fieldAddress;                                // published under our own address
				record.seq = fieldSeq;
				record.commit = commit.name();
				record.snapshot = snapshot;
				record.signature = fieldIdentity.sign(record.signingPayload().getBytes(StandardCharsets.UTF_8));
				fieldHeads.put(record);
			}

		// ---- receive ---------------------------------------------------------------------------------------------------
		
		/**
		 * Ask a peer for its head (under its public address), verify the signature
		 * against that address, download the snapshot (torrent) by infohash with
		 * retry, and materialize its files into {@code peers/<address>/}.
		 * 
		 * @param inPeer peer address
		 * @return 1 once the peer's files are materialized
		 */
		@Override
		public int receive(String inPeer) throws Exception
		{
			Head head = fieldHeads.get(inPeer);
			if (head == null) 
				throw new IllegalArgumentException("Unknown peer: " + inPeer);
			// Verify the record claims to be by this peer and is signed by that peer's key.
			if (!inPeer.equals(head.peer)) 
				throw new SecurityException("Head claims " + head.peer + " but was asked as " + inPeer);
			if (!Identity.verify(head.peer, head.signingPayload().getBytes(StandardCharsets.UTF_8), head.signature))
			throw new SecurityException("Bad signature for " + inPeer);
			// Download the snapshot by infohash with retry
			Exception last = null;
			for (int i = 0; i < 3; i++)
			{
				try 
				{ 
					fieldSwarm.downloadAll(head.snapshot, fieldRepo.getDirectory(), 45_000); 
					last = null; 
					break; 
				} 
				catch (Exception e) 
				{ 
					last = e; 
					Thread.sleep(1000); 
				}
			}
			if (last != null) throw last;
			ObjectId theirs = ObjectId.fromString(head.commit);
			if (!fieldRepo.getObjectDatabase().has(theirs))
			throw new IllegalStateException("Did not receive commit " + head.commit + " from " + inPeer);
			// Record their tip keyed by their address (inside the repo).
			RefUpdate ru = fieldRepo.updateRef("refs/remotes/" + inPeer + "/main");
			ru.setNewObjectId(theirs);
			ru.setForceUpdate(true);
			ru.update();
			// Materialize their files into peers/<address>/ (media excluded)
			ensureIgnored();
			Path view = fieldFolder.resolve("peers").resolve(inPeer);
			deleteRecursively(view);
			Files.createDirectories(view);
			materialize(theirs, view);
			return 1;
		}

		@Override
		public void close()
		{
		if (fieldHeartbeat != null) { fieldHeartbeat.shutdownNow(); }
			if (fieldPresenceDir != null) new File(fieldPresenceDir, fieldAddress + ".json").delete();
			fieldSwarm.close();
			fieldRepo.close();
		}

		// ---- helpers -----------------------------------------------------------------------------------------------------

		protected void materialize(ObjectId inCommit, Path inOut) throws Exception
		{
		try (RevWalk rw = new RevWalk(fieldRepo))
		{
			RevCommit commit = rw.parseCommit(inCommit);
			try (TreeWalk tw = new TreeWalk(fieldRepo))
			{
			tw.addTree(commit.getTree());
			tw.setRecursive(true);
			while (tw.next())
			{
				Path out = inOut.resolve(tw.getPathString()).toAbsolutePath().normalize();
				if (!out.startsWith(inOut.toAbsolutePath().normalize()))
					throw new SecurityException("Entry outside view: " + tw.getPathString());
				Files.createDirectories(out.getParent());
				Files.write(out, fieldRepo.open(tw.getObjectId(0)).getBytes());
			}
			}
		}
		}

		protected String shortAddress()
		{
		return fieldAddress.substring(0, 12);
		}

		/** Ensure the local folder's .gitignore excludes the downloaded peers and media blobs. */
		protected void ensureIgnored() throws java.io.IOException
		{
		Path gi = fieldFolder.resolve(".gitignore");
		String existing = java.nio.file.Files.exists(gi) ? java.nio.file.Files.readString(gi) : "";
		StringBuilder add = new StringBuilder();
		for (String entry : new String[]{ "peers/", "media/" })
			if (!existing.contains(entry)) add.append(entry).append('\n');
		if (add.length() > 0)
		{
			String base = existing.isEmpty() || existing.endsWith("\n") ? existing : existing + "\n";
			java.nio.file.Files.writeString(gi, base + add, StandardCharsets.UTF_8);
		}
		}

		/** Seed the media/ folder as its own torrent (kept out of git) and write media.json for the index. */
		protected void externalizeMedia() throws Exception
		{
	    Path mediaDir = fieldFolder.resolve("media");
	    org.json.simple.JSONObject media = new org.json.simple.JSONObject();
	    if (java.nio.file.Files.isDirectory(mediaDir))
	    {
	      java.util.List<Path> files;
	      try (java.util.stream.Stream<Path> s = java.nio.file.Files.list(mediaDir))
	      {
	        files = s.filter(java.nio.file.Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
	      }
	      if (!files.isEmpty())
	      {
	        File torrent = fieldCache.resolve("media").resolve("media.torrent").toFile();
	        torrent.getParentFile().mkdirs();
	        String infohash = fieldSwarm.seed(mediaDir.toFile(), torrent);
	        media.put("torrent", infohash);
	        org.json.simple.JSONArray names = new org.json.simple.JSONArray();
	        for (Path f : files) names.add(f.getFileName().toString());
	        media.put("files", names);
	      }
	    }
	    java.nio.file.Files.writeString(fieldFolder.resolve("media.json"), media.toJSONString(), StandardCharsets.UTF_8);
		}

		/** Download a peer's media torrent (cached) and return the local path of one file. */
		@Override
		public Path fetchMedia(String inPeer, String inName) throws Exception
		{
		Path mediaJson = fieldFolder.resolve("peers").resolve(inPeer).resolve("media.json");
		if (!java.nio.file.Files.exists(mediaJson)) throw new IllegalArgumentException("No media from " + inPeer);
		org.json.simple.JSONObject media = (org.json.simple.JSONObject) org.json.simple.JSONValue.parse(java.nio.file.Files.readString(mediaJson, StandardCharsets.UTF_8));
		String infohash = (String) media.get("torrent");
		if (infohash == null || infohash.isEmpty()) throw new IllegalArgumentException("No media torrent for " + inPeer);
		Path cache = fieldCache.resolve("media").resolve(inPeer);
		java.nio.file.Files.createDirectories(cache);
		fieldSwarm.downloadAll(infohash, cache.toFile(), 45_000);
		Path mediaBase = cache.resolve("media");
		Path file = mediaBase.resolve(inName);
		Path baseAbs = mediaBase.toAbsolutePath().normalize();
		if (!file.toAbsolutePath().normalize().startsWith(baseAbs)) throw new IllegalArgumentException("No such media: " + inName);
		if (!java.nio.file.Files.exists(file)) throw new IllegalArgumentException("No such media: " + inName);
		return file;
		}

		static Repository openOrInit(Path inFolder) throws Exception
		{
		File dotGit = new File(inFolder.toFile(), ".git");
		if (dotGit.exists())
			return Git.open(inFolder.toFile()).getRepository();
		return Git.init().setDirectory(inFolder.toFile()).setInitialBranch("main").call().getRepository();
		}

		static void copyLooseObjects(File inObjects, File inOut) throws Exception
		{
		inOut.mkdirs();
		File[] subs = inObjects.listFiles();
		if (subs == null) return;
		for (File sub : subs)
		{
			if (!sub.isDirectory() || !sub.getName().matches("[0-9a-f]{2}|pack")) continue;
			File outSub = new File(inOut, sub.getName());
			outSub.mkdirs();
			for (File obj : sub.listFiles())
				java.nio.file.Files.copy(obj.toPath(), new File(outSub, obj.getName()).toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		}

		static void deleteRecursively(Path inPath) throws IOException
		{
		if (inPath == null || !Files.exists(inPath)) return;
		try (java.util.stream.Stream<Path> walk = Files.walk(inPath))
		{
			walk.sorted(java.util.Comparator.reverseOrder()).forEach(p ->
			{
			try { Files.delete(p); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
			});
		} catch (java.io.UncheckedIOException e)
		{
			throw e.getCause();
		}
		}
	}
