package org.elneno.feed;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps a list of feed builders; buildFeed only casts each entry and invokes nothing.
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
		// Every entry must be a FeedBuilder or the cast throws ClassCastException.
		for (Iterator iterator = inFeedEntries.iterator(); iterator.hasNext();)
		{
			FeedBuilder builder = (FeedBuilder) iterator.next();
			
		}

	}
}
