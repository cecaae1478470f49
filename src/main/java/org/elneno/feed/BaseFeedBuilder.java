package org.elneno.feed;

import java.util.Iterator;
import java.util.List;

/**
 * Calls each of its builders with the given list of feed entries.
 */
public class BaseFeedBuilder implements FeedBuilder
{
	protected List<FeedBuilder> fieldBuilders;

	@Override
	public void buildFeed(List inFeedEntries)
	{
		for (Iterator iterator = fieldBuilders.iterator(); iterator.hasNext();)
		{
			FeedBuilder builder = (FeedBuilder) iterator.next();
			// Each builder receives the whole list.
			builder.buildFeed(inFeedEntries);
		}

	}

}
