/*
 * When the request carries a classid, limits user searches to the members of that learning group.
 * The student class records for the group are looked up, and their userprofile values become the
 * query's security ids. Without a classid the query is returned unchanged. The bench comes from
 * the request's testbench page value.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Iterator;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class UserSearchSecurity implements SearchSecurity {

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery) {
	
		TestBench bench = (TestBench)inReq.getPageValue("testbench");
		String learninggroup = inReq.findValue("classid");
		if (learninggroup != null) {
			Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
			
			ArrayList filters = new ArrayList();
			HitTracker studentlist = classlist.query().match("learninggroup", learninggroup).search(inReq);
			for (Iterator iterator = studentlist.iterator(); iterator.hasNext();) {
				Data id = (Data) iterator.next();
				filters.add(id.get("userprofile"));
			}
			// A group with no members forces an empty result rather than an unfiltered one.
			if (filters.size() == 0) {
				inQuery.setForceEmpty(true);
			}
			inQuery.setSecurityIds(filters);
			inQuery.setSecurityAttached(true);
		}
		return inQuery;
	}

}
