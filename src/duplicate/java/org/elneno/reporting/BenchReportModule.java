/*
 * Serves report pages for a test bench. It loads a stored report record and runs it either as a
 * Groovy script under the catalog's events/scripts folder or as a plain searcher query with
 * aggregations, then puts the results on the page. It builds order and pod report objects from hit
 * trackers that runReport keeps in the session under each tracker's session id. It also reads and
 * writes per-user preferences stored as a JSON string on the user profile. The lazy getters look
 * their beans up through the module manager, so setModuleManager must run first.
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

public class BenchReportModule extends BaseTestingModule
{
	private static Log log = LogFactory.getLog(BenchReportModule.class);
	
	protected ModuleManager fieldModuleManager;
	protected ScriptManager fieldScriptManager;
	/**
	 * Cached after the first lookup in getBenchAnalytics, so the catalog id passed on that first
	 * call picks the bean and later calls return the same one whatever id they pass.
	 */
	protected BenchAnalytics fieldBenchAnalytics;
	
	/**
	 * The aggregation id comes from the request parameter first, then from findValue; with
	 * neither, the page gets no aggs value. Only the filter section of the loaded aggregation
	 * reaches the page, serialized as a JSON string.
	 */
	public void loadAggregations(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String id = inReq.getRequestParameter("aggregation");
		if( id == null)
		{
			id = inReq.findValue("aggregation");
		}
		if( id == null)
		{
			return;
		}
		JSONObject aggs = bench.getBenchAnalytics().loadAggregation(id);
		JSONObject filter = (JSONObject)aggs.get("filter");
		inReq.putPageValue("aggs", filter.toJSONString());
	}
	public BenchAnalytics getBenchAnalytics(String inCatalogId)
	{
		if(fieldBenchAnalytics == null)
		{
			fieldBenchAnalytics = (BenchAnalytics)getModuleManager().getBean(inCatalogId, "benchAnalytics");
		}
		return fieldBenchAnalytics;
	}
	public void setBenchAnalytics(BenchAnalytics inBenchAnalytics)
	{
		fieldBenchAnalytics = inBenchAnalytics;
	}
	public ScriptManager getScriptManager()
	{
		if(fieldScriptManager == null)
		{
			fieldScriptManager = (ScriptManager)getModuleManager().getBean("scriptManager");
		}
		return fieldScriptManager;
	}
	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	/**
	 * The report id comes from the reportid value, else from the id request parameter. Both report
	 * and data are put on the page before the null check, so the page sees both keys set to null
	 * when no record is found; reportsearcher is set only when the record names a searchtype.
	 */
	public Data loadReport(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		String reportid = inReq.findValue("reportid");
		if (reportid == null)
		{
			reportid = inReq.getRequestParameter("id");
		}
		Data report = archive.getData("reports", reportid);
		inReq.putPageValue("report", report);
		inReq.putPageValue("data", report);
		if (report == null)
		{
			return null;
		}

		String searchtype = report.get("searchtype");
		if (searchtype != null)
		{
			Searcher searcher = archive.getSearcher(searchtype);
			inReq.putPageValue("reportsearcher", searcher);
		}

		return report;
	}
	

	/**
	 * With no searchtype the report uses lrsactivities, and with no script it uses
	 * reporting/<searchtype>.groovy, so a bare report resolves to
	 * /<catalogid>/events/scripts/reporting/lrsactivities.groovy. If that page does not exist, a
	 * standard search runs instead.
	 */
	public void runReport(WebPageRequest inReq) throws Exception
	{
		MediaArchive archive = getMediaArchive(inReq);
		
		Data report = loadReport(inReq);
		if (report == null)
		{
			return;
		}
		
		String script = report.get("script");
		String searchtype = report.get("searchtype");
		if (searchtype == null)
		{
			searchtype = "lrsactivities";
		}
		if (script == null)
		{
			script = "reporting/" + searchtype + ".groovy";
		}

		Page page = getPageManager().getPage("/" + archive.getCatalogId() + "/events/scripts/" + script);

		if (!page.exists())
		{
			log.info("No script, running standard search");
			inReq.setRequestParameter("searchtype", searchtype);
			inReq.setRequestParameter(searchtype + "includefacets", "true");
			Searcher searcher = loadSearcher(inReq);
			if(searcher == null)
			{
				return;
			}
			
			// Default to the last 30 days when no date term was given
			ElasticSearchQuery query = (ElasticSearchQuery) searcher.addStandardSearchTerms(inReq);
			if (query == null) {
				query = (ElasticSearchQuery) searcher.query().since("date", 30).getQuery();
			}else if( query.getTermByDetailId("date") == null) {
				// When the user gave terms but no date term, a range from 30 calendar days before
				// now up to now is added; Calendar.add rolls across month and year boundaries, so
				// the start can fall in an earlier month.
				GregorianCalendar cal = new GregorianCalendar();
				Date now = new Date();
				cal.setTime(now);
				cal.add(Calendar.DATE, -30);
				query.addBetween("date", cal.getTime(),now);
			}
			
			
			String aggs = report.get("aggs");
			query.setAggregationJson(aggs);
			query.setEndUserSearch(true);
			HitTracker hits = searcher.search(query);
			getBenchAnalytics(archive.getCatalogId());
			if (hits != null)
			{
				// Hits go on the page under the name given by hitsname and into the session under
				// their own session id, which createOrderReport and createPodReport later read
				// back through hitssessionid.
				String name = inReq.findValue("hitsname");
				inReq.putPageValue(name, hits);
				inReq.putSessionValue(hits.getSessionId(), hits);
			}
			inReq.putPageValue("searcher", searcher);
			return;
		}
		Script reportscript = getScriptManager().loadScript(page.getPath());
		// Each captured log message is followed by <br>, so the collected output reads as HTML
		// lines.
		StringBuffer output = new StringBuffer();
		TextAppender appender = new TextAppender() {
			@Override
			public void appendText(String inText)
			{
				output.append(inText); 
				output.append("<br>");
			}
		};
		ScriptLogger logs = new ScriptLogger();
		logs.setPrefix(reportscript.getType());
		logs.setTextAppender(appender);
		try
		{
			// stopCapture sits in finally so capture ends even when the script throws; the
			// exception still propagates, and output is then never put on the page.
			logs.startCapture();
			Map variableMap = inReq.getPageMap();
			variableMap.put("context", inReq);
			variableMap.put("log", logs);
			Object returned = getScriptManager().execScript(variableMap, reportscript);
			if( returned != null )
			{
				output.append("returned: " + returned);
			}
		}
		finally
		{
			logs.stopCapture();
		}
		inReq.putPageValue("output", output);
	}
	

	/**
	 * Builds the catalog's orderReport bean around the tracker stored in the session under
	 * hitssessionid, with the current user, the current time and the store page value; if nothing
	 * is stored under that id, the report gets null orders.
	 */
	public void createOrderReport(WebPageRequest inReq)
	{
		String hitssessionid = inReq.findValue("hitssessionid");
		MediaArchive archive = getMediaArchive(inReq);
		OrderReport report = (OrderReport)getModuleManager().getBean(archive.getCatalogId(),"orderReport");
		HitTracker orderHits = (HitTracker) inReq.getSessionValue(hitssessionid);
		report.setOrders(orderHits);
		report.setUser(inReq.getUser());
		report.setDate(new Date());
		report.setMediaArchive(archive);
		report.setStore((Store)inReq.getPageValue("store"));
		inReq.putPageValue("report",report);
	}
	/**
	 * Like createOrderReport but for a PodReport, which takes the tracker through setHitTracker
	 * and gets no store.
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
	
	/**
	 * Merges changes into the profile's preferences JSON in two passes. First come the keys of the
	 * JSON request body: a null value removes the key, and any other value is stored as its
	 * toString text, so numbers become strings. Then each field request parameter is paired with
	 * its <field>.value parameter. The profile is then saved and prefs reloaded onto the page.
	 */
	public void savePreference(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);

		UserProfile prof = inReq.getUserProfile();
		JsonObject prefs = null;
		String current = prof.get("preferences");
		if( current == null) {
			prefs = new JsonObject();
		} else {
			prefs = (JsonObject) JsonParser.parseString(current);
		}
		
		Map req = inReq.getJsonRequest();
		if( req != null) {
			for( Iterator iterator = req.keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				Object val = req.get(key);
				if( val != null) {
					prefs.addProperty(key, val.toString());
				} else {
					prefs.remove(key);
				}
			}
			// The name and lastName keys are also copied onto both profile and user; the user is
			// saved whenever a JSON body is present, even if neither name was sent.
			String lastName = (String)req.get("lastName");
			String firstNAme = (String)req.get("name");
			User user =  inReq.getUser();
			if( firstNAme != null) {
				prof.setFirstName(firstNAme);
				user.setFirstName(firstNAme);
			}
			if( lastName != null) {
				prof.setLastName(lastName);
				user.setLastName(lastName);
			}
			archive.getUserManager().saveUser(user);
		}
		
		
		
		String[] fields = inReq.getRequestParameters("field");
		if (fields != null) {
			for (int i = 0; i < fields.length; i++)
			{
				String key = fields[i];
				// For field=color the value comes from color.value; since this pass runs second,
				// it overwrites a same-named key set from the JSON body.
				String val = inReq.getRequestParameter(key + ".value");
				prefs.addProperty(key, val);
			}
			
		}
		
		
		prof.setValue("preferences", prefs.toString());
		archive.getUserProfileManager().saveUserProfile(prof);
		
		loadPreferences(inReq);
		inReq.putPageValue("saved", true);
		
	}

	/**
	 * Returns without setting prefs when there is no profile; a missing preferences string yields
	 * an empty JSON object, so prefs is always set when a profile exists.
	 */
	public void loadPreferences(WebPageRequest inReq)
	{
		getMediaArchive(inReq);

		UserProfile prof = inReq.getUserProfile();
		if( prof == null) {
			return;
		}
		JsonObject prefs = null;
		String current = prof.get("preferences");
		if( current == null) {
			prefs = new JsonObject();
		} else {
			prefs = (JsonObject) JsonParser.parseString(current);
		}
		inReq.putPageValue("prefs", prefs);
		
	}
	/**
	 * The query combines the request terms with security for the searchtype action value. With a
	 * filter action value, BenchAnalytics runs that named aggregation. Otherwise the filter
	 * section of the aggregation loaded from the page's .json file is set on the query, the query
	 * is searched directly, and the hits become the report. Either way the result goes on the page
	 * as plandata.
	 */
	public void executeReport(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		
		String searchtype = inReq.findActionValue("searchtype");
		Searcher searcher = bench.getSearcher(searchtype);
		SearchQuery q = searcher.query()
		.terms(inReq)
			.attachSecurity(inReq)
			.getQuery();

		HashMap options = new HashMap();
		inReq.findValue("fieldmappings");
		Report reportdata = null;
		String aggsId = inReq.findActionValue("filter");
		if (aggsId != null) {
			reportdata = bench.getBenchAnalytics().executeReport((ElasticSearchQuery) q, searchtype, aggsId, options);
		} else {
			// Fall back to the aggregation stored next to the page as a .json file
			String jsonPath = PathUtilities.extractPagePath(inReq.getPage().getPath()) + ".json";
			Page jsonPage = bench.getPageManager().getPage(jsonPath);
			if( !jsonPage.exists() ) {
				// A page with neither a filter action value nor a companion .json file ends here,
				// with the page path in the message.
				throw new IllegalArgumentException("No aggregation found for report: " + inReq.getPage().getPath() );
			}
			JSONObject aggsJson = bench.getBenchAnalytics().loadAggregationFromPage(jsonPage, options);
			
			((ElasticSearchQuery) q).setAggregationJson( ((JSONObject) aggsJson.get("filter")).toJSONString());
			
			BaseElasticSearcher baseSearcher = (BaseElasticSearcher) bench.getSearcher(searchtype);
			ElasticHitTracker results = (ElasticHitTracker) baseSearcher.search(q);
			reportdata = bench.getBenchAnalytics().createReport(results);
			
			
		}

		inReq.putPageValue("plandata", reportdata);
		log.info("report loaded");
	}


	/**
	 * Math.random returns a value in [0, 1), so inPercentage acts as a fraction: 0.25 gives true
	 * about one call in four, 0 or less never, and 1 or more always.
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
