/*
 * Reads learning-record and test-bench data for one catalog and turns it into numbers for reports.
 * Each call looks up the TestBench bean by catalog id through the module manager, so both must be
 * set before any other method runs. Report queries load a JSON aggregation template, fill its
 * placeholders, attach its filter to an Elasticsearch query, and wrap the hits and the parsed
 * aggregation JSON in a Report for JsonPath lookups. Other helpers count questions and categories,
 * rank values into tiers, split a date span into units and order hits by embedding similarity.
 */
package org.elneno.tincan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.cache.CacheManager;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.Replacer;
import org.elneno.llm.BaseLLMManager;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class BenchAnalytics implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(BenchAnalytics.class);
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	
	
	/**
	 * Delegates to the test bench, so it needs the catalog id and module manager to be set.
	 */
	public CacheManager getCacheManager()
	{
		return getTestBench().getCacheManager();
	}
	
	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
	
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/**
	 * Looks the bean up again on every call rather than caching it, so a changed catalog id takes
	 * effect at once.
	 */
	protected MediaArchive getMediaArchive() {
		MediaArchive archive = (MediaArchive)getModuleManager().getBean(getCatalogId(),"mediaArchive");
		return archive;

	}

	protected TestBench getTestBench() {
		TestBench archive = (TestBench)getModuleManager().getBean(getCatalogId(),"testBench");
		return archive;
	}

	/**
	 * Returns every record in the lrsactivities searcher with no filter.
	 */
	public HitTracker loadAllStatements() {
		
		HitTracker statements = getTestBench().getSearcher("lrsactivities").getAllHits();
		return statements;
	}
	
	/**
	 * Filters lrsactivities by user and learning group and sorts with the dateDown sort key.
	 */
	public HitTracker getStatementsForUser(String inUserId, String inLearningGroup) {
		
		HitTracker statements = getTestBench().getSearcher("lrsactivities").query().ignoreEmpty()
				.exact("userid",  inUserId)
				.exact("learningGroup", inLearningGroup)
				.sort("dateDown").search();
		return statements;
	}
	
	/**
	 * Passes no learning group, relying on ignoreEmpty in the two-argument query.
	 */
	public HitTracker getStatementsForUser(String inUserId) {
		return getStatementsForUser(inUserId, null);
	}
	
	/**
	 * The flag picks the field to match: category when true, category-exact when false; the result
	 * is the number of matching questions.
	 */
	public int getQuestionCount(String inCategoryId, boolean includeChildren)
	{
		TestBench bench = getTestBench();
		Searcher searcher = bench.getQuestionSearcher();
		if(includeChildren)
		{
			HitTracker questions = searcher.query().exact("category", inCategoryId).search();
			return questions.size();
		}
		else
		{
			HitTracker questions = searcher.query().exact("category-exact", inCategoryId).search();
			return questions.size();
		}
	}
	
	
	/**
	 * Linear scan of aggregation buckets, each expected to be an object with a string key; returns
	 * the first match or null when none matches.
	 */
	public JsonObject findBucket(JsonArray buckets, String inKey) {
		
		Iterator iterator = buckets.iterator();
		while (iterator.hasNext()) {
			JsonObject obj = (JsonObject) iterator.next();
			String key = obj.get("key").getAsString();
			if (inKey.equals(key)) {
				return obj;
			}
		}
		
		return null;
	}
	
	/**
	 * A null root counts as zero questions rather than failing.
	 */
	public int getQuestionCount(Category inRoot)
	{
		if(inRoot == null)
			return 0;
		
		HitTracker counts = getTestBench().getQuestionSearcher().query().exact("category", inRoot.getId()).search();
		return counts.size();
	}
	public int getQuestionCount(TestPlan inPlan)
	{
		Category root = getTestBench().getTestRoot(inPlan);
		return getQuestionCount(root);
	}
	/**
	 * Counts every category whose parents field contains the root id, unlike the TestPlan
	 * overload, which counts only the root's direct children.
	 */
	public int getCategoryCount(Category inRoot)
	{
		HitTracker allcats = getTestBench().getCategorySearcher().query().contains("parents", inRoot.getId()).search();
		return allcats.size();
	}
	public int getCategoryCount(TestPlan inRoot)
	{
		Category root = getTestBench().getTestRoot(inRoot);
		// Plans without a test root contribute zero.
		if(root == null)
			return 0;
		
		return root.getChildren().size();
	}
	
	
	public JSONObject loadAggregation(String inId) throws Exception{
		return loadAggregation( inId, new HashMap());
	}
	
	/**
	 * Reads the template from /<catalogId>/data/lists/aggregations/<id>.json.
	 */
	public JSONObject loadAggregation(String inId, HashMap inReplacements) throws Exception{
		TestBench bench = getTestBench();
		PageManager pm  = bench.getPageManager();
		
		final Page report = pm.getPage("/"+getCatalogId() + "/data/lists/aggregations" + "/" + inId + ".json");
		
		return loadAggregationFromPage(report,inReplacements);
		
	}
	public JSONObject loadAggregationFromPage(Page inPage, HashMap inReplacements) throws Exception{
		TestBench bench = getTestBench();
		PageManager pm  = bench.getPageManager();
		JSONParser parser = new JSONParser();
		
		String content = inPage.getContent();
		Replacer replacer = bench.getSearcherManager().getReplacer(bench.getCatalogId());
		// Placeholders are replaced in the raw text before parsing, so the substituted values must
		// leave the text as valid JSON.
		content = replacer.replace(content, inReplacements);
		JSONObject obj = (JSONObject) parser.parse(content);
		return  obj;
	}
	
	
	/**
	 * Splits 0..maxvalue into equal tiers and returns the zero-based index; a value on a shared
	 * boundary gets the lower tier, and values outside the range give -1. Example: skill 50, 4
	 * tiers, max 100 gives tier size 25, and 50 falls in [25,50], so the result is 1.
	 */
	public int getTierLevel(double skill, int numberOfTiers, double maxvalue) {
		
		double tiersize = maxvalue / numberOfTiers;
	      
	      
	      for (int i = 0; i < numberOfTiers; i++) {
	        double lower = i * tiersize;
	        double higher = (i + 1) * tiersize;
	        
	        if (skill >= lower && skill <= higher) {
	            return i;
	        }
	    }
		
		return -1;
		
	}
	
	public Report executeReport(ElasticSearchQuery inQuery, String inSearchType,String inReportId) throws Exception {
		return executeReport(inQuery, inSearchType, inReportId, new HashMap());
	}
	/**
	 * The caller's query is changed in place: its aggregation JSON is replaced by the report's
	 * filter before the search runs.
	 */
	public Report executeReport(ElasticSearchQuery inQuery, String inSearchType,String inReportId, HashMap replacements) throws Exception{
		TestBench bench = getTestBench();
		
		BaseElasticSearcher searcher = (BaseElasticSearcher) bench.getSearcher(inSearchType);
		
		JSONObject aggs = loadAggregation(inReportId,replacements);
		// The aggregation file must hold a filter object; only that member is sent to
		// Elasticsearch.
		JSONObject filter = (JSONObject) aggs.get("filter");
		inQuery.setAggregationJson(filter.toJSONString());
		
		ElasticHitTracker results = (ElasticHitTracker) searcher.search(inQuery);
		
		Report report = createReport(results);
		
		return report;
	}
	
	/**
	 * Parses the same aggregation JSON twice: once into a JsonPath provider document for path
	 * queries and once into a JSONObject for map-style access.
	 */
	public Report createReport(ElasticHitTracker results) throws ParseException {
		
		
		String rawJson = results.getAggregationJson().toString();
		
		Configuration conf = Configuration.defaultConfiguration();
		final Object document = conf.jsonProvider().parse(rawJson);
		
	    JSONParser parser = new JSONParser();
	    JSONObject parsedObject = (JSONObject) parser.parse(rawJson);
		
		Report report = new Report();
		report.setHitTracker(results);
		report.setReport(document);
		report.setJson(parsedObject);
		
		return report;
	}
	
	
	/**
	 * Only BigDecimal and Double results are converted; any other result type, such as an integer,
	 * yields 0.
	 */
	public Double getDouble(Object inDocument,String inPathToData) {
		Object read = JsonPath.read(inDocument,inPathToData);
		double retval = 0d;
		
		if (read instanceof BigDecimal) {
			retval = ((BigDecimal) read).doubleValue();
		} else if (read instanceof Double) {
			retval = (Double) read;
		}
		
		return retval;
		
	}
	
	/**
	 * The path must select a list, such as a filter or wildcard path; an empty match gives null.
	 */
	public Object getFirstValue(Object inDocument, String inLookup) {
		List val = JsonPath.read(inDocument,inLookup);
		
		if (val.size() > 0) {
			return val.get(0);
		} else {
			return null;
		}
		
	}
	
	// HELPER METHODS
	
	public int findLongestStreak(HitTracker inResults) {
		// Walks hits in tracker order, so the streak depends on how the results are sorted.
		// Example: success values true, true, false, true give 2.
		int longeststreak = 0;
		int currentstreak = 0;
		
		
		for (Iterator iterator = inResults.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
			
			// Each hit is expected to carry a Boolean in its success field.
			Boolean success = (Boolean) hit.getValue("success");
			if (success) {
				currentstreak++;
				if (currentstreak > longeststreak ) {
					longeststreak = currentstreak;
				}
			} else {
				// reset
				currentstreak = 0;
			}
		}

		return longeststreak;
	}
	
	/**
	 * Builds numTiers-1 percentile cut points from data and returns the 1-based tier of value,
	 * counting how many cut points it exceeds. Example: 4 tiers use the 25th, 50th and 75th
	 * percentiles; a value above the 50th and at or below the 75th returns 3. With one tier there
	 * are no cut points and the result is 1.
	 */
	public int getTier(List<Double> data,
            int numTiers,
            Double value) {
		Percentile p = new Percentile();

		double[] thresholds = new double[numTiers - 1];
		for (int i = 1; i < numTiers; i++) {
			thresholds[i - 1] = p.evaluate(data.stream()
					.mapToDouble(j ->j)
					.toArray(), 100.0 / numTiers * i);
		}

		int i;
		for (i = 0; i < thresholds.length && value > thresholds[i]; i++) {
		}

		return i + 1;
	}
	
	/**
	 * Maps min to 0 and max to 1 linearly. Example: value 75, min 50, max 100 gives 0.5.
	 */
	public double normalize(double value, double min, double max) {
		return (value - min) / (max - min);
	}
		
	
	// definitely need to rename this method. seems too specific to friendly duration
	public HashMap getFriendlyDurationValues(final LocalDate start, final LocalDate end) {
		
		// A null start yields an empty map instead of an exception.
		if (start == null) {
			//shouldn't happen but need to handle it gracefully
			return new HashMap<String, Long>();
		}
		
		// Both dates are taken at midnight, so the span is a whole number of days.
		final LocalDateTime startDateTime = start.atStartOfDay();
		final LocalDateTime endDateTime = end.atStartOfDay();

        
        long durationMillis = Duration.between(startDateTime, endDateTime).toMillis();
		// Y W D H M S
		
		HashMap map = new HashMap<String, Long>();
		
		long seconds = durationMillis/1000;
		
		int secondsinyear = 31536000;
		int secondsinweeks = 604800;
		int secondsinday = 86400;
		int secondsinhour = 3600;
		int secondsinmonth = 2592000;
		
		map.put("totalmillis", seconds);
		
		
		// Units are peeled off largest first using fixed 365-day years. Example: a 10-day span is
		// 864000 seconds, which gives 0 years, 1 week (604800), then 259200 seconds left, which is
		// 3 days.
		long years= seconds/secondsinyear;
		 seconds = seconds % secondsinyear;
		 
		 long weeks = seconds/secondsinweeks;
		 seconds = seconds % secondsinweeks;
		 
		long days = seconds/secondsinday;
		seconds = seconds % secondsinday;
		
		long hours = seconds/secondsinhour;
		seconds = seconds % secondsinhour;
		
		long minutes = seconds/60;
		seconds = seconds % 60;
		
		HashMap vals = new HashMap<String, Long>();
		vals.put("years", years);
		vals.put("weeks", weeks);
		vals.put("days", days);
		vals.put("hours", hours);
		vals.put("minutes", minutes);
		
		return vals;
        
	}
	
	
	/**
	 * Sums the direct-child category counts of each plan's test root.
	 */
	public int getTotalCategoryCount(List inPlans) {
		int count = 0;
		for (Iterator iterator = inPlans.iterator(); iterator.hasNext();) {
			TestPlan plan = (TestPlan) iterator.next();
			count = count + getCategoryCount(plan);
		}
		
		return count;
	}
	
	/**
	 * Each plan adds the question count under its test root, or zero when it has none.
	 */
	public int getQuestionCount(List inPlans) {
		int count = 0;
		for (Iterator iterator = inPlans.iterator(); iterator.hasNext();) {
			TestPlan plan = (TestPlan) iterator.next();
			
			count = count + getQuestionCount(getTestBench().getTestRoot(plan));
		}
		return count;
	}
	
	// Vectorised data
	
		/*
		  Embeds the query text and sorts the hits by similarity to it
		 */
		public List<Data> sortByVector(HitTracker inData, String inField, String inQuery) throws Exception {
			// The query text is embedded by the gptManager bean and compared against vectors
			// stored as text on each hit.
			TestBench bench = getTestBench();
			BaseLLMManager manager = (BaseLLMManager) bench.getBean("gptManager");
			String inputembed = manager.getEmbedding(inQuery);
			// Turns the bracketed, comma-separated embedding text into space-separated numbers for
			// buildDoubleArray.
			String cleaned = inputembed.replace("[", "").replace("]", "").replace(",", " ").trim();
			double[] searchquery = buildDoubleArray(cleaned);


			return sortByVector( inData, inField,searchquery);

		}


		/**
		 * Scores each hit by the dot product of its stored vector and toCompare, then returns hits
		 * with the highest score first.
		 */
		public List<Data> sortByVector(HitTracker inData, String inField, double[] toCompare) {

			inData.enableBulkOperations();
			long start = System.nanoTime();

			
			// Copies the hits into a list so they can be scored with a parallel stream.
			List<Data> allHits = new ArrayList<>(inData.size());
			for (Object o : inData) {
				Data h = (Data) o;
				allHits.add(h);
			}



			List<Map.Entry<Data, Double>> scored =
					allHits.parallelStream()
							.map(hit -> {


								String input = (String) hit.get(inField);
								// A missing or blank field, a vector of a different length, or a
								// parse failure leaves the score at -1, which sorts such hits
								// after the valid ones.
								double score = -1;
								if (input != null && !input.isBlank()) {
									try {
										double[] arr = buildDoubleArray(input);

										if (arr == null || arr.length != toCompare.length) {
											score = -1;
										} else {
											score = dotproduct(toCompare, arr);
										}
									} catch (Exception e) {
										// malformed vectors keep the lowest score
									}

								}

								return Map.entry(hit, score);
							})
							.toList();
			// The sort is stable on the ordered list, so hits with equal scores keep their tracker
			// order.
			List<Data>results = scored.stream()

					// highest score first
					.sorted(Map.Entry.<Data, Double>comparingByValue(Comparator.reverseOrder()))
					.map(Map.Entry::getKey)
					.collect(Collectors.toList());


			long elapsed = System.nanoTime() - start;
			double ms = elapsed / 1_000_000.0;

			// Writes the timing to standard output, not to the class logger.
			System.out.printf("sortByVector: processed %d items in %.2f ms (%.2f sec)%n",
					allHits.size(), ms, ms / 1000.0
			);

			return results;
		}

		/**
		 * Splits on single spaces and parses each token; a token that is not a number throws
		 * NumberFormatException.
		 */
		private static double[] buildDoubleArray(String input) {
			String[] tokens = input.split(" ");
			int len = tokens.length;
			double[] result = new double[len];

			for (int i = 0; i < len; i++) {
				result[i] = Double.parseDouble(tokens[i]);
			}

			return result;
		}

		/**
		 * Iterates over the length of vector1, so vector2 must be at least as long; sortByVector
		 * checks that the lengths are equal first.
		 */
		public double dotproduct(double[] vector1, double[] vector2)
		{
			double dotProduct = 0.0;
			for (int i = 0; i < vector1.length; i++)
			{
				dotProduct += vector1[i] * vector2[i];
			}
			return dotProduct;
		}
		

	
}
