/*
 * Request handlers that each read a JSON "arguments" string from the "webevent" page value and run
 * one tool action. One runs a deep search over "framememory" chunks. One fetches a URL and keeps
 * its visible text. One writes supplied file contents as new page revisions. Results go back to
 * the caller as page values ("deepresults", "text"), and loadManager exposes the LLM manager bean
 * to templates.
 */
package org.elneno.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openedit.WebPageRequest;
import org.openedit.data.QueryBuilder;
import org.openedit.data.Searcher;
import org.openedit.event.WebEvent;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.filesystem.StringItem;
import org.elneno.llm.BaseLLMManager;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

public class RagModule extends BaseTestingModule {
	private static Log log = LogFactory.getLog(RagModule.class);

	/**
	 * Fetches the manager bean from the bench and also publishes it as page value "gpt", so
	 * templates and the caller share the same instance.
	 */
	public BaseLLMManager loadManager(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);

		BaseLLMManager manager = (BaseLLMManager) bench.getBean("gptManager");
		inReq.putPageValue("gpt", manager);
		return manager;
	}

	/**
	 * Expects "arguments" to be a JSON object with a string "query". A missing key makes Gson's
	 * get return null, so getAsString throws before any search runs.
	 */
	public void searchDocuments(WebPageRequest inReq) {
		long overallStart = System.nanoTime();
		WebEvent event = (WebEvent) inReq.getPageValue("webevent");
		String args = (String) event.get("arguments");
		JsonObject d = (JsonObject) JsonParser.parseString(args);
		String query = d.get("query").getAsString();
		// --- time 1: parse + setup ---
		long beforeBench = System.nanoTime();
		TestBench bench = getTestBench(inReq);
		// --- time 2: bench retrieval ---
		long afterBench = System.nanoTime();
		// --- time 3: query construction ---
		long beforeSearch = System.nanoTime();
		// Starts from the request's own search terms, then adds an exact "chunktext" term. That
		// term is looked up again by id so its operation can be switched to "deepsearch"; the
		// lookup depends on exact having just added it.
		Searcher chunks = bench.getSearcher("framememory");
		QueryBuilder builder = chunks.query().terms(inReq);
		builder.exact("chunktext", query);
		SearchQuery q = builder.getQuery();
		q.getTermByTermId("chunktext").setOperation("deepsearch");
		// --- time 4: actual search ---
		HitTracker deepresults = builder.search(inReq);
		// All five timestamps come from System.nanoTime, so only their differences carry meaning.
		long afterSearch = System.nanoTime();
		inReq.putPageValue("deepresults", deepresults);
		long overallEnd = System.nanoTime();
		// --- convert to milliseconds ---
		double parseMs = (beforeBench - overallStart) / 1_000_000.0;
		// Each nanosecond delta divided by 1,000,000 gives milliseconds, e.g. 2,500,000 ns becomes
		// 2.5 ms.
		double benchMs = (afterBench - beforeBench) / 1_000_000.0;
		double buildMs = (beforeSearch - afterBench) / 1_000_000.0;
		double searchMs = (afterSearch - beforeSearch) / 1_000_000.0;
		double totalMs = (overallEnd - overallStart) / 1_000_000.0;
		log.info("=== searchDocuments Timing ===");
		log.info("Parse + setup:      " + parseMs + " ms");
		log.info("getTestBench:       " + benchMs + " ms");
		log.info("Query construction: " + buildMs + " ms");
		log.info("Searcher.search():  " + searchMs + " ms");
		log.info("Total elapsed:      " + totalMs + " ms");
		log.info("Total elapsed:      " + totalMs + " ms");
	}

	/**
	 * Reads "url" from the arguments, downloads it with the bench's shared OkHttp client and a
	 * browser-style User-Agent header, and stores the page text as page value "text".
	 */
	public void scrapeWebContent(WebPageRequest inReq) throws IOException {
		TestBench bench = getTestBench(inReq);
		WebEvent event = (WebEvent) inReq.getPageValue("webevent");
		String args = (String) event.get("arguments");
		JsonObject d = (JsonObject) JsonParser.parseString(args);
		String url = d.get("url").getAsString();

		OkHttpClient client = bench.getHttpClient();
		Request request = new Request.Builder().url(url).header("User-Agent",
				"Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36")
				.build();
		// Try-with-resources closes the response on every path. A non-2xx status throws, so "text"
		// is left unset.
		try (Response response = client.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Unexpected code " + response);
			}
			String html = response.body().string();
			// Jsoup's text() joins the visible text of the whole document with whitespace
			// normalised, dropping markup.
			Document doc = Jsoup.parse(html);
			// Extract visible text
			String text = doc.text();
			// Save to page value
			inReq.putPageValue("text", text);
		}

	}

	/**
	 * Arguments must hold a "files" array of objects with "fileName" and "content"; without
	 * "files" the iterator call throws. Each entry replaces the page's content with a StringItem
	 * in the page's own encoding, tagged with an author, and is then stored.
	 */
	public void updateFiles(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		WebEvent event = (WebEvent) inReq.getPageValue("webevent");
		JSONObject args = bench.getJson((String) event.get("arguments"));
		PageManager pm = bench.getPageManager();
		JSONArray files = (JSONArray) args.get("files");
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			JSONObject update = (JSONObject) iterator.next();
			String path = (String) update.get("fileName");
			String content = (String) update.get("content");
			Page page = pm.getPage(path);
			StringItem revision = new StringItem(page.getPath(), content, page.getCharacterEncoding());
			revision.setAuthor("GPT");
			page.setContentItem(revision);

			getPageManager().putPage(page);
		}

	}

}
