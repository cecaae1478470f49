package org.elneno.sync;

import org.elneno.sync.internal.LocalSyncService;

/** Opens a {@link SyncService} on the local filesystem. */
public class Sync
	{
		public static SyncService open(SyncConfig inConfig) throws Exception
			{
				// Each call makes a new service; close it when done.
				return new LocalSyncService(inConfig);
			}
	}
