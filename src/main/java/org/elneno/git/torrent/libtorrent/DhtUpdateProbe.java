package org.elneno.git.torrent.libtorrent;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.libtorrent4j.Ed25519;
import org.libtorrent4j.Entry;
import org.libtorrent4j.Pair;
import org.libtorrent4j.SessionManager;

/**
 * Tests in-place updates of a mutable DHT entry: the same key and salt are re-put with a new value, and
 * each time we ask whether the DHT now returns the new value.
 */
public class DhtUpdateProbe
{
    /**
     * Puts v1, reads it, waits 3 s, then puts v2 under the same key and salt and reads again.
     * Results are only printed, and the exit code is always 0.
     */
    public static void main(String[] args) throws Exception
    {
        File cache = new File(System.getProperty("java.io.tmpdir"), "tf-dht-up");
        try (LibtorrentSwarmClient client = new LibtorrentSwarmClient(cache))
        {
            SessionManager session = client.getSession();

            long deadline = System.currentTimeMillis() + 45_000;
            while (System.currentTimeMillis() < deadline && session.dhtNodes() < 50)
            {
                Thread.sleep(1000);
            }
            System.out.println("nodes=" + session.dhtNodes());

            // One key and one salt, reused the whole time, so both puts address the same item.
            byte[] seed = Ed25519.createSeed();
            Pair<byte[], byte[]> keypair = Ed25519.createKeypair(seed);
            byte[] salt = "tf-up".getBytes(StandardCharsets.UTF_8);

            put(session, keypair, salt, "v1");
            System.out.println("after put v1: " + get(session, keypair, salt));

            Thread.sleep(3000);

            put(session, keypair, salt, "v2");
            System.out.println("after put v2: " + get(session, keypair, salt));
        }
        System.exit(0);
    }

    static void put(SessionManager inSession, Pair<byte[], byte[]> inKeypair, byte[] inSalt, String inValue)
    {
        // No sequence number is passed here, so how successive puts are ordered is left to the
        // library.
        inSession.dhtPutItem(inKeypair.first, inKeypair.second, new Entry(inValue), inSalt);
    }

    static String get(SessionManager inSession, Pair<byte[], byte[]> inKeypair, byte[] inSalt) throws Exception
    {
        // Up to 30 tries, each waiting up to 5 s plus a 0.5 s pause. Returns "(none)" when nothing
        // non-empty arrives.
        for (int i = 0; i < 30; i++)
        {
            SessionManager.MutableItem item = inSession.dhtGetItem(inKeypair.first, inSalt, 5000);
            if (item != null && item.item != null && item.item.bencode().length > 2)
            {
                return "value=" + item.item.string() + " seq=" + item.seq;
            }
            Thread.sleep(500);
        }
        return "(none)";
    }

}
