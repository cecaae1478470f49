/*
 * Holds one executed aggregation report: the Elasticsearch hits plus the aggregation result parsed
 * twice, once as a JsonPath document and once as a JSONObject.
 */
package org.elneno.tincan;

import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.json.simple.JSONObject;
import org.openedit.data.BaseData;

public class Report extends BaseData{
	
	protected ElasticHitTracker fieldHitTracker;
	/**
	 * A JsonPath provider document, meant for reading with getDouble or getFirstValue.
	 */
	protected Object fieldReport;
	private JSONObject fieldJson;
	
	
	public JSONObject getJson() {
		return fieldJson;
	}

	public void setJson(JSONObject json) {
		this.fieldJson = json;
	}

	public ElasticHitTracker getHitTracker() {
		return fieldHitTracker;
	}

	public void setHitTracker(ElasticHitTracker results) {
		this.fieldHitTracker = results;
	}

	public Object getReport() {
		return fieldReport;
	}

	public void setReport(Object report) {
		this.fieldReport = report;
	}

}
