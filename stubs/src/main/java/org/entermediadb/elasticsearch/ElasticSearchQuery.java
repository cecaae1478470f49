/* Stand-in for the host framework: the SearchQuery of the searchers, with date ranges. */
package org.entermediadb.elasticsearch;

import java.util.Date;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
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

	/** A facet of the field: the terms of its values (named after it) and their sum ("<field>_sum"), added to the aggregation JSON. */
	public void addFacet(String inField)
	{
		JSONObject aggregations = fieldAggregationJson == null ? new JSONObject() : (JSONObject) JSONValue.parse(fieldAggregationJson);
		aggregations.put(inField, Map.of("terms", Map.of("field", inField)));
		aggregations.put(inField + "_sum", Map.of("sum", Map.of("field", inField)));
		fieldAggregationJson = aggregations.toJSONString();
	}
}
