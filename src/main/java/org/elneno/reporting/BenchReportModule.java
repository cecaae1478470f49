/*
 * Serves reporting actions for web requests. loadReport finds a report record by id, and runReport
 * builds on it: it runs a script stored under the catalog's event scripts, or falls back to a
 * faceted search over the last 30 days with the report's aggregation JSON. The search hits are
 * kept in the session, so the later create*Report actions can fetch them by "hitssessionid" and
 * hand them to catalog-scoped report beans. savePreference merges request values into a JSON
 * string kept on the user profile under "preferences", then calls loadPreferences to publish the
 * result as "prefs". The script manager and analytics beans are looked up lazily through the
 * injected module manager.
 */
package org.elneno.reporting;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptLogger;
import org.entermediadb.scripts.ScriptManager;
import org.entermediadb.scripts.TextAppender;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;
import org.openedit.util.PathUtilities;
import org.elneno.store.Store;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;
import org.elneno.tincan.BenchAnalytics;
import org.elneno.tincan.Report;

/**
 * Request actions for reports, report scripts, order, learning-group and pod report beans, and
 * per-user preferences stored as JSON on the user profile.
 */
public class BenchReportModule extends BaseTestingModule
{
	private static Log log = LogFactory.getLog(BenchReportModule.class);
	/**
	 * Injected by setModuleManager. The lazy getters for the script manager and analytics look
	 * their beans up through it, so it must be set before either is used.
	 */
	protected ModuleManager fieldModuleManager;
	protected ScriptManager fieldScriptManager;

	/**
	 * Takes the aggregation id from the request parameter first, then from findValue. When neither
	 * gives an id it returns without setting "aggs". Otherwise only the "filter" sub-object of the
	 * loaded aggregation is published, as a JSON string.
	 */
	public void loadAggregations(WebPageRequest inReq) throws Exception
	{
		final TestBench bench = getTestBench(inReq);
		String id = inReq.getRequestParameter("aggregation");
		if( id == null)
		{
			id = inReq.findValue("aggregation");
		}
		if( id == null )
		{
			return;
		}
		
		JSONObject aggs = bench.getBenchAnalytics().loadAggregation(id);
		JSONObject filter = (JSONObject)aggs.get("filter");
		inReq.putPageValue("aggs", filter.toJSONString());
	}
	/**
	 * Fetched once, using the catalog id of the first call to getBenchAnalytics, and reused after
	 * that whatever catalog id later calls pass.
	 */
	protected BenchAnalytics fieldBenchAnalytics;
	public BenchAnalytics getBenchAnalytics(String inCatalogId)
	{
		if( fieldBenchAnalytics == null )
		{
			fieldBenchAnalytics = (BenchAnalytics)getModuleManager().getBean(inCatalogId,"benchAnalytics");
		}
		return fieldBenchAnalytics;
	}

	public void setBenchAnalytics(BenchAnalytics inBenchAnalytics)
	{
		fieldBenchAnalytics = inBenchAnalytics;
	}
	
	/**
	 * Looked up from the module manager on first use and cached in the field afterwards.
	 */
	public ScriptManager getScriptManager() {
		if(fieldScriptManager == null)
		{
			fieldScriptManager = (ScriptManager)getModuleManager().getBean("scriptManager");
		}
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager) {
		fieldScriptManager = inScriptManager;
	}
	/**
	 * @return the fieldModuleManager
	 */
	@Override
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}
	/**
	 * @param inModuleManager the fieldModuleManager to set
	 */
	public void setModuleManager(ModuleManager inModuleManager) {
		fieldModuleManager = inModuleManager;
	}
	
	/**
	 * Uses "reportid" if present, otherwise the "id" request parameter. Both "report" and "data"
	 * are set before the null check, so templates see a null report when the record is missing. A
	 * searcher is published only when the record names a searchtype.
	 */
	public Data loadReport(final WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		String reportid = inReq.findValue("reportid");
		if(reportid == null)
		{
			reportid = inReq.getRequestParameter("id");
		}
		Data report = archive.getData("reports",reportid);
		inReq.putPageValue("report", report);
		inReq.putPageValue("data", report);
		if(report == null) {
			return null;
		}
		String searchtype = report.get("searchtype");
		if(searchtype != null) {
			Searcher searcher = archive.getSearcher(searchtype);
			inReq.putPageValue("reportsearcher", searcher);
		}
		return report;
	}
	/**
	 * Chooses between a script and a plain search. With no searchtype and no script on the report,
	 * the script path becomes /<catalog>/events/scripts/reporting/lrsactivities.groovy. Only when
	 * that page does not exist does the search path run.
	 */
	public void runReport(final WebPageRequest inReq) throws Exception
	{
		MediaArchive archive = getMediaArchive(inReq);
		Data report = loadReport(inReq);
		if( report == null)
		{
			return;
		}
		String script = report.get("script");
		String searchtype = report.get("searchtype");
		if(searchtype == null) {
			searchtype = "lrsactivities";
		}
		if(script == null) {
			script = "reporting/" + searchtype + ".groovy";
		}
		Page page = getPageManager().getPage("/"+ archive.getCatalogId() + "/events/scripts/" + script);
		if( !page.exists() )
		{
			log.info("No script, running standard search");
			// These parameters make loadSearcher pick the report's search type, and turn facets on
			// through a key prefixed by that type, for example "lrsactivitiesincludefacets".
			inReq.setRequestParameter("searchtype", searchtype);
			inReq.setRequestParameter(searchtype + "includefacets", "true");
			Searcher searcher = loadSearcher(inReq);
			if( searcher == null )
			{
				return;
			}
			ElasticSearchQuery query = (ElasticSearchQuery)searcher.addStandardSearchTerms(inReq);
			// With no search terms, the query covers the last 30 days of "date". Terms without a
			// date get an explicit range from 30 days ago to now: run at noon on the 31st, for
			// example, the range starts at noon on the 1st of the same month.
			if( query == null)
			{
				query = (ElasticSearchQuery)searcher.query().since("date",30).getQuery();
			} else if (query.getTermByDetailId("date") == null) {
				GregorianCalendar cal = new GregorianCalendar();
				Date now = new Date();
				cal.setTime(now);
				cal.add(Calendar.DAY_OF_MONTH, -30);
				query.addBetween("date", cal.getTime(), now);
			}
			
			// The report's own aggregation JSON is attached to whichever query was built above.
			String aggs = report.get("aggs");
			query.setAggregationJson(aggs);
			query.setEndUserSearch(true);
			HitTracker hits = searcher.search(query);
			getBenchAnalytics(archive.getCatalogId());
			if( hits != null)
			{
				// The hits go out under the page name given by "hitsname". They are also stored in
				// the session under their own session id, which the create*Report actions read
				// back through "hitssessionid".
				String name = inReq.findValue("hitsname");
				inReq.putPageValue(name, hits);
				inReq.putSessionValue(hits.getSessionId(), hits);
			}
			inReq.putPageValue("searcher", searcher);
			
			return;
		}
		// Script mode. Log lines from the script are collected into one buffer, each followed by
		// "<br>" so the output renders as HTML lines.
		final Script loaded = getScriptManager().loadScript(page.getPath());
		final StringBuffer output = new StringBuffer();
		TextAppender appender = new TextAppender(){
			@Override
			public void appendText(String inText) {
				output.append(inText);
				output.append("<br>");
			}
		};
		
		ScriptLogger logs = new ScriptLogger();
		logs.setPrefix(loaded.getType());
		logs.setTextAppender(appender);
		try
		{
			logs.startCapture();
			// The script gets the page values plus "context" (this request) and "log" (the
			// capturing logger) as its variables.
			final Map variableMap = inReq.getPageMap();
			variableMap.put("context", inReq);
			variableMap.put("log", logs);
	
			// A non-null return value from the script is appended after the captured log text.
			final Object returned = getScriptManager().execScript(variableMap, loaded);
			if(returned != null) {
				output.append("returned: " + returned);
			}
		} 
		finally 
		{
		    // Stopping the capture in finally ends it even when the script throws. The output is
		    // published only when the script finishes without an exception.
		    logs.stopCapture();
		}		
		inReq.putPageValue("output", output);
	}
	
	/**
	 * Fills a catalog-scoped "orderReport" bean with the session hits named by "hitssessionid",
	 * the current user, the current time, the archive and the page's "store" value, then publishes
	 * it as "report".
	 */
	public void createOrderReport(final WebPageRequest inReq)
	{
		String hitssessionid = inReq.findValue("hitssessionid");
		MediaArchive archive = (MediaArchive) getMediaArchive(inReq);
		OrderReport report = (OrderReport)this.getModuleManager().getBean(archive.getCatalogId(),"orderReport");
		HitTracker orderHits = (HitTracker) inReq.getSessionValue(hitssessionid);
		report.setOrders(orderHits);
		report.setUser(inReq.getUser());
		report.setDate(new Date());
		report.setMediaArchive(archive);
		report.setStore((Store)inReq.getPageValue("store"));
		inReq.putPageValue("report",report);
	}

	/**
	 * Same steps as createOrderReport, but with the "learninggroupReport" bean and no store.
	 */
	public void createLearningGroupReport(final WebPageRequest inReq)
	{
		String hitssessionid = inReq.findValue("hitssessionid");
		MediaArchive archive = (MediaArchive) getMediaArchive(inReq);
		LearningGroupReport report = (LearningGroupReport)this.getModuleManager().getBean(archive.getCatalogId(),"learninggroupReport");
		HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
		report.setHitTracker(hits);
		report.setUser(inReq.getUser());
		report.setDate(new Date());
		report.setMediaArchive(archive);
		inReq.putPageValue("report",report);
	}

	/**
	 * Same steps as createLearningGroupReport, but with the "podReport" bean.
	 */
	public void createPodReport(WebPageRequest inReq)
	{
		String hitssessionid = inReq.findValue("hitssessionid");
		MediaArchive archive = getMediaArchive(inReq);
		PodReport report = (PodReport)getModuleManager().getBean(archive.getCatalogId(),"podReport");
		HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
		report.setHitTracker(hits);
		report.setUser(inReq.getUser());
		report.setDate(new Date());
		report.setMediaArchive(archive);
		inReq.putPageValue("report",report);
	}
	public void savePreference(final WebPageRequest inReq)
	{
		MediaArchive archive = (MediaArchive) getMediaArchive(inReq);
		//save in the profile
		UserProfile prof = inReq.getUserProfile();
		JsonObject prefs = null;
		// Starts from the stored preferences JSON, or from an empty object when the profile has
		// none yet.
		String current = prof.get("preferences");
		if( current == null)
		{
			prefs = new JsonObject();
		}
		else
		{
			prefs = (JsonObject) JsonParser.parseString(current);
		}
		
		// Each JSON request key with a non-null value is stored as its string form, and a null
		// value removes the key. For example, {"theme":"dark","tab":null} sets theme to "dark" and
		// drops tab.
		Map req = (Map)inReq.getJsonRequest();
		if( req != null )
		{
			for (Iterator iterator = req.keySet().iterator(); iterator.hasNext();) 
			{
				String key = (String) iterator.next();
				Object val = req.get(key);
				if(val != null)
				{
					prefs.addProperty(key, val.toString() );
				}
				else
				{
					prefs.remove(key);
				}
			}
			//Copy the name fields from the request onto the profile and the user
			String lastName = (String)req.get("lastName");
			String firstNAme = (String)req.get("name");
			
			User user = inReq.getUser();
			
			if( firstNAme != null)
			{
				prof.setFirstName(firstNAme);
				user.setFirstName(firstNAme);
			}
			if( lastName != null)
			{
				prof.setLastName(lastName);
				user.setLastName(lastName);
			}
			archive.getUserManager().saveUser(user);
		}
		
		// Form posts name each key in a "field" parameter and carry its value in "<key>.value".
		// For example, field=color with color.value=red stores color as "red".
		String[] fields = inReq.getRequestParameters("field");
		if( fields != null )
		{
			for (int i = 0; i < fields.length; i++) 
			{
				String key = fields[i];
				String val = inReq.getRequestParameter(key + ".value");
				 prefs.addProperty(key, val);
			}
		}
		
		
		// The merged JSON is written back and the profile is saved. loadPreferences then
		// republishes "prefs" from the saved string, so the page shows the stored state.
		prof.setValue("preferences", prefs.toString() );
		archive.getUserProfileManager().saveUserProfile(prof);
		
		loadPreferences(inReq);
		inReq.putPageValue("saved", true);
	}
	
	/**
	 * Without a profile no "prefs" value is set. A profile without stored preferences yields an
	 * empty JSON object.
	 */
	public void loadPreferences(final WebPageRequest inReq)
	{
		getMediaArchive(inReq);
		
		//Pull from profile and set this field
		
		UserProfile prof = inReq.getUserProfile();
		if( prof == null)
		{
			return;
		}
		
		JsonObject prefs = null;
		String current = prof.get("preferences");
		if( current == null)
		{
			prefs = new JsonObject();
		}
		else
		{
			prefs = (JsonObject) JsonParser.parseString(current);
		}
		inReq.putPageValue("prefs", prefs);
	}
	
	
	
	
	public void executeReport(final WebPageRequest inReq) throws Exception
	{
		final TestBench bench = getTestBench(inReq);
		
		//Create query
		String searchtype = inReq.findActionValue("searchtype");
		Searcher searcher =  bench.getSearcher(searchtype);
		
		// The query combines the request's search terms with the security filter for the request.
		SearchQuery q = searcher.query().terms(inReq).attachSecurity(inReq).getQuery();
		
		HashMap options = new HashMap();
		inReq.findValue("fieldmappings");
		
		Report reportdata = null;
		String aggsId = inReq.findActionValue("filter");
		// A "filter" action value names a stored aggregation, which BenchAnalytics runs directly.
		// Otherwise the aggregation comes from a ".json" page derived from the current page's
		// path.
		if( aggsId != null)
		{
			reportdata = bench.getBenchAnalytics().executeReport((ElasticSearchQuery) q, searchtype, aggsId, options);
		}
		else
		{
			String jsonPath =  PathUtilities.extractPagePath(inReq.getPage().getPath()) + ".json";
			Page jsonPage = bench.getPageManager().getPage(jsonPath);
			if(!jsonPage.exists())
			{
				// Without that JSON page there is no aggregation to run, so the request fails with
				// the page path in the message.
				throw new IllegalArgumentException("No aggregation found for report: " + inReq.getPage().getPath());
			}
			JSONObject aggsJson = bench.getBenchAnalytics().loadAggregationFromPage(jsonPage, options);
			((ElasticSearchQuery) q).setAggregationJson(  ((JSONObject)aggsJson.get("filter")).toJSONString() );
			BaseElasticSearcher baseSearcher = (BaseElasticSearcher) bench.getSearcher(searchtype);
			ElasticHitTracker	results = (ElasticHitTracker) baseSearcher.search(q);
			reportdata = bench.getBenchAnalytics().createReport(results);
		}

		// Both branches publish their report as "plandata".
		inReq.putPageValue("plandata", reportdata);
		log.info("report loaded");
	}
	
	/**
	 * Returns true with probability equal to the argument taken as a fraction: 0.25 gives true
	 * about a quarter of the time, 0 never, and 1 or more always.
	 */
	protected boolean chance(double inPercentage)
	{
		if( Math.random() < inPercentage)
		{
			return true;
		}
		return false;
	}
	
}
