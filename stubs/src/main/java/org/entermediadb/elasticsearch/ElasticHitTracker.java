/* Stand-in for the host framework: the HitTracker a search returns, with the aggregations its searcher computed. */
package org.entermediadb.elasticsearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.openedit.hittracker.HitTracker;

public class ElasticHitTracker<T> extends HitTracker<T>
{
	public ElasticHitTracker(List<T> inHits)
	{
		super(inHits);
	}

	public Map getAggregations()
	{
		return new HashMap();
	}

	public Object getAggregationJson()
	{
		return fieldAggregationJson == null ? new JSONObject() : fieldAggregationJson;
	}

	protected JSONObject fieldAggregationJson;

	public void setAggregationJson(JSONObject inAggregations)
	{
		fieldAggregationJson = inAggregations;
	}
}
