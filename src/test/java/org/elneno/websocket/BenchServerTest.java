/*
 * Tests BenchServer's connection registry using Recording connections, which store each message
 * instead of sending it over a socket. The first case checks that a targeted broadcast reaches
 * only the listed connection and that removing a connection clears that user's connected status.
 * The second checks that a new connection with the same session replaces the first, so a broadcast
 * reaches only the newer one.
 */
package org.elneno.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

class BenchServerTest
{
	static class Recording extends BenchConnection
	{
		List<JSONObject> got = new ArrayList<JSONObject>();

		/**
		 * Sets the protected user and session fields directly, because no socket handshake
		 * supplies them here.
		 */
		Recording(String inUser, String inSession)
		{
			fieldUserId = inUser;
			fieldSessionId = inSession;
		}

		public synchronized void sendMessage(JSONObject inMessage)
		{
			got.add(inMessage);
		}
	}

	@Test
	void sendsToListedConnectionsOnlyAndForgetsClosedOnes()
	{
		BenchServer server = new BenchServer();
		Recording alice = new Recording("alice", "s1");
		Recording bob = new Recording("bob", "s2");
		server.addConnection(alice);
		server.addConnection(bob);

		server.broadcastToConnections(List.of(bob), new JSONObject());
		assertEquals(0, alice.got.size());
		assertEquals(1, bob.got.size());

		server.removeConnection(alice);
		assertFalse(server.isUserConnected("alice"));
		assertTrue(server.isUserConnected("bob"));
		assertEquals(List.of("bob"), server.getConnectedUsers());
	}

	@Test
	void aNewConnectionReplacesTheOldOneOfItsSession()
	{
		BenchServer server = new BenchServer();
		Recording first = new Recording("alice", "s1");
		// Same user and same session as first, so the server keeps only this connection.
		Recording again = new Recording("alice", "s1");
		server.addConnection(first);
		server.addConnection(again);
		server.broadcastMessage(new JSONObject());
		assertEquals(0, first.got.size());
		assertEquals(1, again.got.size());
	}
}
