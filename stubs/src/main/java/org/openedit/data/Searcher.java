/* Stand-in for the host framework: the records of one search type in one catalog. */
package org.openedit.data;

import java.util.Collection;
import java.util.Map;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;

public interface Searcher
{
	String getCatalogId();
	String getSearchType();
	QueryBuilder query();
	SearchQuery createSearchQuery();
	SearchQuery addStandardSearchTerms(WebPageRequest inReq);
	HitTracker search(SearchQuery inQuery);
	HitTracker cachedSearch(WebPageRequest inReq, SearchQuery inQuery);
	HitTracker getAllHits();
	Object searchById(String inId);
	Object searchByField(String inField, String inValue);
	Data createNewData();
	Data loadData(Data inHit);
	Data loadData(String inId);
	void saveData(Data inData);
	void saveData(Data inData, User inUser);
	void saveAllData(Collection<Data> inAll, User inUser);
	void updateData(WebPageRequest inReq, String[] inFields, Data inData);
	void updateData(Data inData, Map inValues);
	void delete(Data inData, User inUser);
	void deleteAll(User inUser);
	void deleteAll(Collection inAll, User inUser);
	void reIndexAll();
	String nextId();
	PropertyDetail getDetail(String inId);
	PropertyDetails getPropertyDetails();
}
