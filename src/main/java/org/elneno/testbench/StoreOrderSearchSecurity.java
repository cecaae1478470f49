/*
 * Limits a search to one class when the request supplies a classid; without one the query passes
 * through unchanged.
 */
package org.elneno.testbench;

import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class StoreOrderSearchSecurity implements SearchSecurity {

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery) {

		inReq.getUser();
		
		TestBench bench = (TestBench) inReq.getPageValue("testBench");

		String learninggroup = inReq.findValue("classid");
		if (learninggroup != null)
		{
			inQuery.addExact("class", learninggroup);
		}
				
		return inQuery;
	}

}
