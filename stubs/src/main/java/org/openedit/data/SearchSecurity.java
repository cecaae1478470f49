/* Stand-in for the host framework: narrows a search to what the request's user may see. */
package org.openedit.data;

import org.openedit.WebPageRequest;
import org.openedit.hittracker.SearchQuery;

public interface SearchSecurity
{
	SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery);
}
