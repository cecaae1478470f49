/*
 * Narrows a product search from request flags before it runs. "activeonly" and "onsale" each add
 * an exact true filter. "favourites" limits ids to the user's favourites and returns at once, so
 * "previousorders" applies only when favourites is off; it limits ids to products the user ordered
 * before.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Collection;

import org.openedit.WebPageRequest;
import org.openedit.data.SearchSecurity;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;
import org.elneno.store.Store;

public class ProductSearchSecurity implements SearchSecurity {

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery) {

		String scope = inReq.getRequestParameter("favourites");
		// Boolean.parseBoolean gives false for null or any text other than "true" (in any case),
		// so a missing parameter leaves that filter off.
		Boolean onlyfavourites = Boolean.parseBoolean(scope);
		
		TestBench bench = (TestBench) inReq.getPageValue("testbench");
		
		String activeonly = inReq.findValue("activeonly");
		Boolean active = Boolean.parseBoolean(activeonly);
		if (active)
		{
			inQuery.addExact("active", "true");
		}			
			
		String sales = inReq.findValue("onsale");
		Boolean onsale = Boolean.parseBoolean(sales);
		if (onsale)
		{
			inQuery.addExact("saleitem", "true");
		}
			
			
		if (onlyfavourites) {
			ArrayList favs = (ArrayList) inReq.getPageValue("favs");
			if (favs == null) {
				// Favourites come from the "favs" page value first, else from the "favs" cache
				// under "product" plus the user name.
				favs = (ArrayList) bench.getCacheManager().get("favs", "product" + inReq.getUserName());

			}
			
			// An empty or missing favourites list adds no id limit, so only the filters above
			// restrict the query.
			if (favs != null && favs.size() >0) {
				inQuery.addOrsGroup("id", favs);
			}
			return inQuery;
		}
		
		
		
		
		String previouspurchases = inReq.getRequestParameter("previousorders");
		
		Boolean previous = Boolean.parseBoolean(previouspurchases);
		if (previous)
		{
			Store store = (Store)inReq.getPageValue("store");
			
			Collection items = store.getPreviouslyOrdersProductList(inReq.getUserName());
			
			inQuery.addOrsGroup("id",items);
			return inQuery;
		}

		return inQuery;
	}

}
