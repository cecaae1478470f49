package org.elneno.sync.internal;

/**
 * Where peers publish their {@link Head}, each under its own address.
 */
public interface HeadStore
	{
		/** Replaces the head published under the head's peer. */
		void put(Head inHead) throws Exception;

		/** @return the head published under the peer's address, or null if none */
		Head get(String inPeer) throws Exception;
	}
