package org.elneno.feed;

import org.openedit.WebPageRequest;
import org.elneno.testbench.modules.BaseTestingModule;

public class FeedModule extends BaseTestingModule
{
	/**
	 * Empty handler: the request is accepted but nothing is loaded.
	 */
	public void loadFeed(WebPageRequest inReq)
	{
	}
	
	
	
}
