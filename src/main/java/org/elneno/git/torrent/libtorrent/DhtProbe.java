/*
 * Joins the DHT, waiting up to 45 s for 50 nodes, then stores an immutable bencoded dictionary and
 * polls for it by its hash. After that it stores a mutable item signed with a fresh Ed25519 key
 * under a salt and polls for it by public key and salt. Only reading back the mutable item sets
 * exit 0. The immutable result is printed but never changes the exit code.
 */
package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.libtorrent4j.Ed25519;
import org.libtorrent4j.Entry;
import org.libtorrent4j.Pair;
import org.libtorrent4j.SessionManager;
import org.libtorrent4j.Sha1Hash;

public class DhtProbe
{
    public static void main(String[] args) throws Exception
    {
        File cache = new File(System.getProperty("java.io.tmpdir"), "tf-dht-probe");
        try (LibtorrentSwarmClient client = new LibtorrentSwarmClient(cache))
        {
            SessionManager session = client.getSession();

            // Wait for the DHT to bootstrap.
            long deadline = System.currentTimeMillis() + 45_000;
            // The loop ends at the deadline or at 50 nodes, and the probe carries on either way
            // with whatever node count it has.
            while (System.currentTimeMillis() < deadline && session.dhtNodes() < 50)
            {
                Thread.sleep(1000);
            }
            System.out.println("dht nodes = " + session.dhtNodes());

            // 1) Immutable item: put {"hello":"world"} and poll for it by its target hash.
            Map<String, Object> im = new HashMap<>();
            im.put("hello", "world");
            Entry iv = Entry.fromMap(im);
            // The returned target is the hash of the bencoded value, and it is the only handle
            // used to fetch the value back.
            Sha1Hash target = session.dhtPutItem(iv);
            System.out.println("immutable target = " + target.toHex());

            for (int i = 0; i < 60; i++)
            {
                Entry got = session.dhtGetItem(target, 5000);
                // Requiring more than two bytes rejects an empty dictionary or list, which
                // bencodes to two bytes. There are at most 60 tries, each waiting up to 5 s plus a
                // 1 s pause.
                if (got != null && got.bencode().length > 2)
                {
                    System.out.println("IMMUTABLE GOT " + got.bencode().length + " bytes: " + got);
                    break;
                }
                Thread.sleep(1000);
            }

            // 2) Mutable item: put {"snapshot":"abc123deadbeef","seq":1} signed with a fresh Ed25519 keypair.
            byte[] seed = Ed25519.createSeed();
            Pair<byte[], byte[]> keypair = Ed25519.createKeypair(seed);
            // The salt together with the public key selects the mutable slot, so the get must pass
            // the same salt.
            byte[] salt = "tf".getBytes(StandardCharsets.UTF_8);
            Map<String, Object> mm = new HashMap<>();
            mm.put("snapshot", "abc123deadbeef");
            // This seq is only a field inside the stored value. The item's own sequence number is
            // the one read back as item.seq.
            mm.put("seq", 1L);
            Entry mv = Entry.fromMap(mm);
            // first is passed as the public key and second as the secret key, matching the lookup
            // below, which uses first.
            session.dhtPutItem(keypair.first, keypair.second, mv, salt);
            System.out.println("mutable put issued; waiting for propagation");

            for (int i = 0; i < 120; i++)
            {
                SessionManager.MutableItem item = session.dhtGetItem(keypair.first, salt, 5000);
                if (item != null && item.item != null && item.item.bencode().length > 2)
                {
                    System.out.println("MUTABLE GOT " + item.item.bencode().length + " bytes"
                        + "  seq=" + item.seq + "  sigLen=" + item.signature.length
                        + "  value=" + item.item);
                    // Exits on the first readable result without closing the client.
                    System.exit(0);
                }
                Thread.sleep(1000);
            }
            System.out.println("MUTABLE NO RESULT (nodes=" + session.dhtNodes() + ")");
        }
        // Reached only after all 120 polls fail and the client has been closed.
        System.exit(1);
    }
}
