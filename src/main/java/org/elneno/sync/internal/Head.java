package org.elneno.sync.internal;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A peer's published head: its latest commit and the snapshot (torrent
 * infohash) that holds the commit's objects, signed by the peer. Kept as JSON
 * in a {@link HeadStore}.
 */
public class Head
	{
		/** The address of the peer that published this head. */
		public String peer;
		/** Publish sequence of this head. */
		public long seq;
		/** Object name of the published commit. */
		public String commit;
		/** Infohash of the snapshot torrent. */
		public String snapshot;
		/** Hex signature of {@link #signingPayload()} by the peer's key. */
		public String signature;

		/** @return the signed text: every field but the signature */
		public String signingPayload()
			{
				// Changing the fields, their order or the newline separator makes every published
				// signature fail to verify.
				return peer + "\n" + seq + "\n" + commit + "\n" + snapshot;
			}

		public String toJson()
			{
				JSONObject o = new JSONObject();
				o.put("peer", peer);
				o.put("seq", seq);
				o.put("commit", commit);
				o.put("snapshot", snapshot);
				o.put("signature", signature);
				return o.toJSONString();
			}

		public static Head fromJson(String inJson)
			{
				JSONObject o = (JSONObject) JSONValue.parse(inJson);
				Head head = new Head();
				head.peer = (String) o.get("peer");
				// Read as any Number, since the JSON parser returns integers as Long; a missing
				// seq fails here.
				head.seq = ((Number) o.get("seq")).longValue();
				head.commit = (String) o.get("commit");
				head.snapshot = (String) o.get("snapshot");
				head.signature = (String) o.get("signature");
				return head;
			}
	}
