/*
 * Narrows test searches per request. A classid value adds an exact class match, and a
 * usertestsonly path value of true restricts hits to the requesting user's name.
 */
package org.elneno.testbench;

import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;

public class TestSearchSecurity implements SearchSecurity {

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery) {
		String learninggroup = inReq.findValue("classid");
		if (learninggroup != null) {
			inQuery.addExact("class", learninggroup);
		}
		Boolean useronly = Boolean.parseBoolean(inReq.findPathValue("usertestsonly"));
		if (useronly) {
			inQuery.addExact("user", inReq.getUserName());
		}
		return inQuery;
	}
	
}
