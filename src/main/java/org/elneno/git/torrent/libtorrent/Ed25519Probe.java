/*
 * Generates a seed and a keypair from it, then signs "hello world" and verifies the signature with
 * the first key. It prints every length, and checks whether deriving from the same seed again
 * gives an identical first key.
 */
package org.elneno.git.torrent.libtorrent;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.libtorrent4j.Ed25519;
import org.libtorrent4j.Pair;

public class Ed25519Probe
{
    public static void main(String[] args) throws Exception
    {
        byte[] seed = Ed25519.createSeed();
        Pair<byte[], byte[]> kp = Ed25519.createKeypair(seed);
        System.out.println("seed=" + seed.length
            + " first=" + kp.first.length + " second=" + kp.second.length);

        byte[] msg = "hello world".getBytes(StandardCharsets.UTF_8);
        // sign takes the message, then the public key, then the secret key. A null signature is
        // printed as length -1.
        byte[] sig = Ed25519.sign(msg, kp.first, kp.second);
        System.out.println("sign len=" + (sig == null ? -1 : sig.length)
            + "  verify(public,msg,sig)=" + Ed25519.verify(sig, msg, kp.first));

        // Report the key sizes and whether the same seed yields the same first key again.
        System.out.println("createKeypair -> (public=" + kp.first.length + ", secret=" + kp.second.length
            + ")  re-seed deterministic=" + Arrays.equals(kp.first, Ed25519.createKeypair(seed).first));
    }
}
