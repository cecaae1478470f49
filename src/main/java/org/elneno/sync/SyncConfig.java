package org.elneno.sync;

import java.nio.file.Path;

/**
 * Settings for {@link Sync#open(SyncConfig)}: the folder to sync, the
 * identity name, the transport cache, and where heads are published (a naming
 * folder, or the DHT).
 */
public class SyncConfig
	{
		protected Path fieldFolder;
		protected String fieldIdentity;
		protected Path fieldNaming;
		protected Path fieldCache;
		/**
		 * Unset fields stay null and dht stays false; folder, cache and identity are always
		 * needed, and naming too unless dht is on.
		 */
		protected boolean fieldDht;

		public static SyncConfig folder(Path inFolder)
			{
				SyncConfig config = new SyncConfig();
				config.fieldFolder = inFolder;
				return config;
			}

		/**
		 * The name alone fixes the key, so equal names give equal addresses.
		 */
		public SyncConfig identity(String inName)
			{
				fieldIdentity = inName;
				return this;
			}

		public SyncConfig naming(Path inNaming)
			{
				fieldNaming = inNaming;
				return this;
			}

		public SyncConfig cache(Path inCache)
			{
				fieldCache = inCache;
				return this;
			}

		public SyncConfig dht(boolean inDht)
			{
				fieldDht = inDht;
				return this;
			}

		public Path getFolder()
			{
				return fieldFolder;
			}

		public String getIdentity()
			{
				return fieldIdentity;
			}

		public Path getNaming()
			{
				return fieldNaming;
			}

		public Path getCache()
			{
				return fieldCache;
			}

		public boolean isDht()
			{
				return fieldDht;
			}
	}
