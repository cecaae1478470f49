package org.elneno.feed;

import java.util.Iterator;
import java.util.List;

/**
 * Treats every entry of the given list as a FeedBuilder and calls it with the same list.
 */
public class BaseFeedBuilder implements FeedBuilder
{
	protected List<FeedBuilder> fieldBuilders;

	@Override
	public void buildFeed(List inFeedEntries)
	{
		for (Iterator iterator = inFeedEntries.iterator(); iterator.hasNext();)
		{
			FeedBuilder builder = (FeedBuilder) iterator.next();
			// Each builder receives the whole list; a builder that changes the list during this
			// loop causes a ConcurrentModificationException.
			builder.buildFeed(inFeedEntries);
		}

	}

}
