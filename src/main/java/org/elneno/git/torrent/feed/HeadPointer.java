package org.elneno.git.torrent.feed;

/**
 * The pointer at a feed's latest {@link FeedHead}. The publisher points a name
 * at the newest head and followers re-resolve it to discover the chain of
 * units to apply.
 */
public interface HeadPointer {
    /**
     * Replaces any earlier head for the name; followers see only the latest.
     */
    void publish(String inName, FeedHead inHead) throws Exception;

    /** @return the current head for the name, or null if none published yet. */
    FeedHead resolve(String inName) throws Exception;
}
