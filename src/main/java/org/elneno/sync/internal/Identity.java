package org.elneno.sync.internal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.NamedParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HexFormat;

/**
 * A node's Ed25519 signing key, made from a random seed kept in its key file,
 * so the same file gives the same key in every process. The address is the
 * public key in hex.
 */
public class Identity
	{
		/** X.509 prefix of an Ed25519 public key; the raw 32 key bytes follow it. */
		protected static final byte[] KEY_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");

		/** The 32-byte seed, also used for the libtorrent key of the DHT store. */
		protected final byte[] fieldSeed;

		protected final KeyPair fieldKeys;

		protected final String fieldAddress;

		public Identity(Path inKeyFile) throws Exception
			{
				if (!Files.exists(inKeyFile))
					{
						byte[] fresh = new byte[32];
						new SecureRandom().nextBytes(fresh);
						Files.createDirectories(inKeyFile.getParent());
						Files.write(inKeyFile, fresh);
					}
				byte[] seed = Files.readAllBytes(inKeyFile);
				fieldSeed = seed;
				KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
				// The generator takes its private key bytes from the random source: hand it the seed.
				generator.initialize(NamedParameterSpec.ED25519, new SecureRandom()
					{
						@Override
						public void nextBytes(byte[] inBytes)
							{
								System.arraycopy(seed, 0, inBytes, 0, inBytes.length);
							}
					});
				fieldKeys = generator.generateKeyPair();
				byte[] encoded = fieldKeys.getPublic().getEncoded();
				fieldAddress = HexFormat.of().formatHex(encoded, KEY_PREFIX.length, encoded.length);
			}

		public String address()
			{
				return fieldAddress;
			}

		/** @return the Ed25519 signature of the payload, in hex */
		public String sign(byte[] inPayload) throws Exception
			{
				Signature signer = Signature.getInstance("Ed25519");
				signer.initSign(fieldKeys.getPrivate());
				signer.update(inPayload);
				return HexFormat.of().formatHex(signer.sign());
			}

		/** @return true if the hex signature is the address's signature of the payload */
		public static boolean verify(String inAddress, byte[] inPayload, String inSignature) throws Exception
			{
				byte[] raw = HexFormat.of().parseHex(inAddress);
				byte[] encoded = new byte[KEY_PREFIX.length + raw.length];
				System.arraycopy(KEY_PREFIX, 0, encoded, 0, KEY_PREFIX.length);
				System.arraycopy(raw, 0, encoded, KEY_PREFIX.length, raw.length);
				Signature verifier = Signature.getInstance("Ed25519");
				verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(encoded)));
				verifier.update(inPayload);
				return verifier.verify(HexFormat.of().parseHex(inSignature));
			}
	}
