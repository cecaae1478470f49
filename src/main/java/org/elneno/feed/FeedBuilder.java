/*
 * Receives a list of feed entries, which implementations fill in place.
 */
package org.elneno.feed;

import java.util.List;

public interface FeedBuilder
{
	void buildFeed(List inFeedEntries);
}
