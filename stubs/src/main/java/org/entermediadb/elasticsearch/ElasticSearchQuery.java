/* Stand-in for the host framework: the SearchQuery of the searchers, with date ranges. */
package org.entermediadb.elasticsearch;

import java.util.Date;

import org.openedit.hittracker.SearchQuery;

public class ElasticSearchQuery extends SearchQuery
{
	protected String fieldAggregationJson;
	protected boolean fieldEndUserSearch;

	public void addBetween(String inField, Date inFrom, Date inTo)
	{
		addAfter(inField, inFrom);
		addBefore(inField, inTo);
	}

	public String getAggregationJson()
	{
		return fieldAggregationJson;
	}

	public void setAggregationJson(String inJson)
	{
		fieldAggregationJson = inJson;
	}

	public boolean isEndUserSearch()
	{
		return fieldEndUserSearch;
	}

	public void setEndUserSearch(boolean inEndUserSearch)
	{
		fieldEndUserSearch = inEndUserSearch;
	}

	protected SearchQuery newQuery()
	{
		return new ElasticSearchQuery();
	}
}
