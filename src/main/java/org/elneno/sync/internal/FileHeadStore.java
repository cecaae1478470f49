/*
 * Stores each peer's head as a JSON file named after the peer's address inside one shared folder;
 * put replaces that file and get parses it back.
 */
package org.elneno.sync.internal;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A {@link HeadStore} backed by a shared naming folder: one JSON file per peer
 * address.
 */
public class FileHeadStore implements HeadStore
	{
		protected final File fieldDir;

		public FileHeadStore(File inDir)
			{
				fieldDir = inDir;
				fieldDir.mkdirs();
			}

		@Override
		public void put(Head inHead) throws Exception
			{
				Files.writeString(new File(fieldDir, inHead.peer + ".json").toPath(), inHead.toJson(), StandardCharsets.UTF_8);
			}

		@Override
		public Head get(String inPeer) throws Exception
			{
				File file = new File(fieldDir, inPeer + ".json");
				// A peer that never published has no file here, which reads back as null.
				if (!file.exists())
					return null;
				return Head.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			}
	}
