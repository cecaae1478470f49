/* Stand-in for the host framework: the HitTracker a search returns, with the aggregations its searcher computed. */
package org.entermediadb.elasticsearch;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.openedit.hittracker.HitTracker;
import org.opensearch.search.DocValueFormat;
import org.opensearch.search.aggregations.metrics.InternalSum;

public class ElasticHitTracker<T> extends HitTracker<T>
{
	public ElasticHitTracker(List<T> inHits)
	{
		super(inHits);
	}

	/** The sums the query asked for, as opensearch Sum aggregations by name. */
	public Map getAggregations()
	{
		Map found = new HashMap();
		String asked = getSearchQuery() instanceof ElasticSearchQuery ? ((ElasticSearchQuery) getSearchQuery()).getAggregationJson() : null;
		if (asked != null && fieldAggregationJson != null)
		{
			Map aggregations = (Map) JSONValue.parse(asked);
			for (Object name : aggregations.keySet())
			{
				Object value = fieldAggregationJson.get(name) == null ? null : ((Map) fieldAggregationJson.get(name)).get("value");
				if (((Map) aggregations.get(name)).containsKey("sum") && value != null)
				{
					found.put(name, new InternalSum((String) name, ((Number) value).doubleValue(), DocValueFormat.RAW, null));
				}
			}
		}
		return found;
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
