/*
 * Scopes activity record searches by learning group for the request's user. With a classid,
 * members of that group and administrators get an exact learningGroup filter, while anyone else
 * gets a forced-empty result. Without a classid, administrators see everything and others are
 * limited to the learning groups of the courses the bench lists for them. A logged-in user is
 * required.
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
import org.openedit.users.User;

public class lrsactivitiesSearchSecurity implements SearchSecurity {

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery) {
		User user = inReq.getUser();
		TestBench bench = (TestBench) inReq.getPageValue("testbench");
		String learninggroup = inReq.findValue("classid");
		if (learninggroup != null) {
			if (user.isInGroup(learninggroup) || user.isInGroup("administrators")) {
				inQuery.addExact("learningGroup", learninggroup);
			} else {
				inQuery.setForceEmpty(true);
			}
		} else {
			if (user.isInGroup("administrators")) {
				return inQuery;
			}
			HitTracker courselist = bench.getCoursesForUser(user.getId());
			ArrayList ids = new ArrayList();
			for (Iterator iterator = courselist.iterator(); iterator.hasNext();) {
				Data course = (Data) iterator.next();
				ids.add(course.get("learninggroup"));
			}
			inQuery.addOrsGroup("learningGroup", ids);
		}
		return inQuery;
	}

}
