/*
 * Checks the signing path of a head end to end. An Identity read from a key file gives a stable
 * address, and a head signed with it is written to a FileHeadStore in a temporary folder and read
 * back by that address. Identity.verify then accepts the head only against the signer's address
 * and only while the signed fields are unchanged.
 */
package org.elneno.sync.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A head in the naming folder, signed by the node's key, is taken only from that key and unchanged. */
class HeadSignatureTest
{
	@TempDir
	Path naming;

	@Test
	void headIsVerifiedAgainstItsPeer() throws Exception
	{
		// No alpha.key exists yet, so this call writes a fresh random seed; the next call reads
		// that same file and must give the same address.
		Identity alpha = new Identity(naming.resolve("alpha.key"));
		assertEquals(alpha.address(), new Identity(naming.resolve("alpha.key")).address());
		// the key comes from the node's own random seed, not from its name
		assertNotEquals(alpha.address(), new Identity(naming.resolve("other/alpha.key")).address());
		Head head = new Head();
		head.peer = alpha.address();
		head.seq = 1;
		head.commit = "0123456789012345678901234567890123456789";
		head.snapshot = "89abcdef89abcdef89abcdef89abcdef89abcdef";
		head.signature = alpha.sign(head.signingPayload().getBytes(StandardCharsets.UTF_8));
		FileHeadStore store = new FileHeadStore(naming.toFile());
		store.put(head);
		// beta.key is another new seed, so its address differs and the store holds no head under
		// it.
		assertNull(store.get(new Identity(naming.resolve("beta.key")).address()));

		Head read = store.get(alpha.address());
		assertTrue(Identity.verify(read.peer, read.signingPayload().getBytes(StandardCharsets.UTF_8), read.signature));
		// The signature was made with alpha's private key, so it fails against beta's public key.
		assertFalse(Identity.verify(new Identity(naming.resolve("beta.key")).address(), read.signingPayload().getBytes(StandardCharsets.UTF_8), read.signature));
		read.commit = "1123456789012345678901234567890123456789";
		// The signature covers the old commit, so once the commit changes the rebuilt payload no
		// longer matches it.
		assertFalse(Identity.verify(read.peer, read.signingPayload().getBytes(StandardCharsets.UTF_8), read.signature));
	}
}
