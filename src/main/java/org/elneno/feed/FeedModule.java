package org.elneno.feed;

import java.util.ArrayList;
import java.util.List;

import org.openedit.WebPageRequest;
import org.elneno.testbench.modules.BaseTestingModule;

public class FeedModule extends BaseTestingModule
{
	/**
	 * Builds the feed entries with the feed builder bean and puts them on the page as "feedentries".
	 */
	public void loadFeed(WebPageRequest inReq)
	{
		FeedBuilder builder = (FeedBuilder) getTestBench(inReq).getBean("feedBuilder");
		List entries = new ArrayList();
		builder.buildFeed(entries);
		inReq.putPageValue("feedentries", entries);
	}
	
	
	
}
