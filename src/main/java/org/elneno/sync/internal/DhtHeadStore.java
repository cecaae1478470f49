package org.elneno.sync.internal;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.libtorrent4j.Ed25519;
import org.libtorrent4j.Entry;
import org.libtorrent4j.Pair;
import org.libtorrent4j.SessionManager;

/**
 * A {@link HeadStore} in the libtorrent DHT: each peer's head is a mutable
 * item under the peer's public key. The DHT item's own sequence orders the
 * puts, so the head's seq is not used for it.
 */
public class DhtHeadStore implements HeadStore
	{
		/**
		 * Every peer uses the same salt, so an item is found by the peer's public key alone.
		 */
		protected static final byte[] SALT = "head".getBytes(StandardCharsets.UTF_8);

		protected final SessionManager fieldSession;

		/** The identity's key in libtorrent's form (public, secret). */
		protected final Pair<byte[], byte[]> fieldKeys;

		public DhtHeadStore(SessionManager inSession, Identity inIdentity)
			{
				fieldSession = inSession;
				// Built from the same seed as the Identity key, so its public half equals the
				// address that get parses.
				fieldKeys = Ed25519.createKeypair(inIdentity.fieldSeed);
			}

		@Override
		public void put(Head inHead)
			{
				fieldSession.dhtPutItem(fieldKeys.first, fieldKeys.second, new Entry(inHead.toJson()), SALT);
			}

		@Override
		public Head get(String inPeer)
			{
				SessionManager.MutableItem item = fieldSession.dhtGetItem(HexFormat.of().parseHex(inPeer), SALT, 20_000);
				// Nothing found reads back as no item or an empty entry.
				if (item == null || item.item == null || item.item.bencode().length <= 2)
					return null;
				return Head.fromJson(item.item.string());
			}
	}
