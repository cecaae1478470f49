package org.elneno.sync;

import java.nio.file.Path;

/**
 * A node's sync service: it publishes its folder, receives a peer's folder
 * by the peer's address, fetches a peer's media and tells whether a peer is
 * online.
 */
public interface SyncService
	{
		/** @return this node's address (its public key hex) */
		String getAddress();

		/** @return the current commit of this node's folder, or null */
		String getHead();

		/** @return true if the peer was seen lately */
		boolean isOnline(String inPeer);

		/** Snapshot the folder and publish its head under this node's address. */
		void publish() throws Exception;

		/** Fetch a peer's published head and show its files under peers/&lt;address&gt;/. */
		int receive(String inPeer) throws Exception;

		/** @return the local path of one of a peer's media files */
		Path fetchMedia(String inPeer, String inName) throws Exception;

		/**
		 * In the local service this stops the heartbeat, removes this node's presence file, and
		 * closes the swarm and repository.
		 */
		void close();
	}
