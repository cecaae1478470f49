/*
 * Keeps each feed's head as a <name>.json file in one directory, overwriting it on every publish.
 * resolve reads that file back and returns null when nothing has been published under the name.
 */
package org.elneno.git.torrent.feed;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A {@link HeadPointer} backed by a local directory (one JSON file per feed
 * name).
 */
public class FileHeadPointer implements HeadPointer {
    protected final File fieldDir;

    public FileHeadPointer(final File inDir) {
        fieldDir = inDir;
        // Creates the directory up front so publish can write without checking for it.
        fieldDir.mkdirs();
    }

    @Override
    public void publish(final String inName, final FeedHead inHead) throws Exception {
        Files.writeString(new File(fieldDir, inName + ".json").toPath(), inHead.toJson(), StandardCharsets.UTF_8);
    }

    @Override
    public FeedHead resolve(final String inName) throws Exception {
        File file = new File(fieldDir, inName + ".json");
        if (!file.exists()) {
            // Null tells a follower there is no head yet, and its sync then fetches nothing.
            return null;
        }
        return FeedHead.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
