package org.elneno.feed;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps a list of feed builders; buildFeed calls each of them with the list of feed entries.
 */
public class CompositeFeedBuilder implements FeedBuilder
{
	protected List<FeedBuilder> fieldFeedBuilders;

	public List<FeedBuilder> getFeedBuilders()
	{
		return fieldFeedBuilders;
	}

	public void setFeedBuilders(List<FeedBuilder> inFeedBuilders)
	{
		fieldFeedBuilders = inFeedBuilders;
	}

	@Override
	public void buildFeed(List inFeedEntries)
	{
		for (Iterator iterator = getFeedBuilders().iterator(); iterator.hasNext();)
		{
			FeedBuilder builder = (FeedBuilder) iterator.next();
			builder.buildFeed(inFeedEntries);
		}

	}
}
