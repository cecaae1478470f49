/*
 * Splits an asset's extracted PDF text into numbered lines and walks them with an LLM function
 * call that proposes semantic chunks, storing each chunk as a "framememory" record. loadLines
 * fills the shared line map, and saveChunkData later reads that map back to copy each chunk's
 * source text, so lines must be loaded before chunks are saved. The query template and function
 * page must be set through the setters before extractSemantics runs. Saved chunks also collect in
 * an instance list that is saved again in bulk at the end.
 */
package org.elneno.ai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.BaseWebPageRequest;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.util.RequestUtils;
import org.elneno.llm.LLMManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;

public class SemanticCrawler implements CatalogEnabled {
	private static final Log log = LogFactory.getLog(SemanticCrawler.class);

	protected ArrayList<Data> fieldAllChunks;
	protected String fieldCatalogId;
	protected Page fieldFunction;
	protected String fieldQuery;
	protected Map<Integer, String> fieldLines;

	// --- Main Execution ---
	public void extractSemantics(TestBench inBench, Asset inAsset, Data inModel) throws Exception {
		// Loads every line, then moves a 1-based cursor through them in views aligned to 30-line
		// blocks. Each probe returns chunks that push the cursor forward, and an open-ended chunk
		// widens the view.
		Searcher semantics = inBench.getSearcher("framememory");
		Map<Integer, String> lines = loadLines(inBench, inAsset);
		LLMManager llm = inBench.loadLLM(inModel);
		RequestUtils rutil = (RequestUtils) inBench.getBean("requestUtils");

		// cursor is the first line not yet covered by a chunk. extension is extra lines appended
		// past the block and grows in steps of 30 while chunks keep running off the view's end.
		int cursor = 1;
		int totalLines = lines.size();
		int blockSize = 30;
		int extension = 0;
		int maxExtension = 250;
		String contextMemory = "Start of document.";

		log.info("Starting Semantic Crawl on Asset: " + inAsset.getId() + " (" + totalLines + " lines). Strategy: Page Anchor (" + blockSize + ")");

		while (cursor <= totalLines) {
			// Snaps the view start to its block whatever the cursor: cursor 47 gives
			// ((46/30)*30)+1 = 31, gridEnd 60, and with extension 30 viewEnd is 90, all capped at
			// totalLines.
			int gridStart = (((cursor - 1) / blockSize) * blockSize) + 1;
			int gridEnd = Math.min(gridStart + blockSize - 1, totalLines);
			int viewEnd = Math.min(gridEnd + extension, totalLines);

			StringBuilder viewText = new StringBuilder();
			// Each line is prefixed "[n] " so the model can refer to real line numbers; lines
			// missing from the map are skipped.
			for (int i = gridStart; i <= viewEnd; i++) {
				String text = lines.get(i);
				if (text != null) {
					viewText.append("[").append(i).append("] ").append(text).append("\n");
				}
			}

			boolean cliffHit = false;

			// Probes repeatedly over the same view text while the cursor stays inside it, since
			// each accepted chunk moves the cursor on.
			while (cursor <= viewEnd) {
				// A fresh virtual request per probe carries the view, cursor, running summary and
				// asset into the template that builds the prompt.
				WebPageRequest context = (BaseWebPageRequest) rutil.createVirtualPageRequest(getQuery(), null, null);
				context.putPageValue("lines_text", viewText.toString());
				context.putPageValue("cursor_line", cursor);
				context.putPageValue("context_memory", contextMemory);
				context.putPageValue("asset", inAsset);
				if (inAsset.get("semanticclass") != null) {
					context.putPageValue("semanticclass", inAsset.get("semanticclass"));
				}

				String query = inBench.getRender().loadInputFromTemplate(context, getQuery());
				JSONObject result = runCrawlerProbe(inBench, (String) inModel.get("modelid"), query, llm, context);

				// No usable answer skips the rest of the view rather than retrying it.
				if (result == null || !result.containsKey("chunks")) {
					log.debug("Crawler returned null/empty. Moving forward.");
					cursor = viewEnd + 1;
					break;
				}

				JSONArray batch = (JSONArray) result.get("chunks");
				if (batch.isEmpty()) {
					log.debug("No chunks found in current view. Moving to next block.");
					cursor = viewEnd + 1;
					break;
				}

				boolean batchHitCliff = false;
				int batchStart = cursor;
				for (Object itemObj : batch) {
					JSONObject item = (JSONObject) itemObj;
					Number startNum = (Number) item.get("start_line");
					Number endNum = (Number) item.get("end_line");

					// Chunks starting before the cursor are already covered and are ignored.
					if (startNum == null || startNum.intValue() < cursor) {
						continue;
					}

					// A missing or -1 end line marks a chunk that runs past the view. Chunks saved
					// earlier in this batch are kept, and the cursor stays at the cliff's start.
					if (endNum == null || endNum.intValue() == -1) {
						log.info("Cliff detected at line " + startNum + " inside batch. Stopping batch.");
						cliffHit = true;
						batchHitCliff = true;
						break;
					}

					int endLine = endNum.intValue();
					saveChunkData(semantics, inBench, context, inAsset, startNum.intValue(), endLine, item);

					// The cursor jumps past the saved chunk, and its summary becomes the context
					// memory for the next probe.
					cursor = endLine + 1;
					contextMemory = (String) item.get("summary");
				}

				if (cliffHit) {
					break;
				}
				// If nothing advanced the cursor, the rest of the view is skipped so the same
				// cursor is never probed again with the same text.
				if (cursor <= batchStart) {
					log.debug("No chunk in the batch moved the cursor on. Moving to next block.");
					cursor = viewEnd + 1;
					break;
				}
			}

			// On a cliff the view grows by 30 and the same cursor is probed again. Extension
			// reaches 270 after nine cliffs (240 < 250 still extends), and the tenth moves the
			// cursor 50 lines ahead and resets extension.
			if (cliffHit) {
				if (extension < maxExtension) {
					extension += 30;
					log.info("Extending view to +" + extension + " lines.");
				} else {
					log.warn("Max extension reached. Forcing cursor step to avoid infinite loop.");
					cursor += 50;
					extension = 0;
				}
			} else {
				extension = 0;
			}
		}

		// Saves the accumulated list in bulk; each of these chunks was already saved once in
		// saveChunkData.
		semantics.saveAllData(getAllChunks(), null);
		log.info("Crawl Complete for Asset " + inAsset.getId());
	}

	// --- Helper: Save Data ---
	protected void saveChunkData(Searcher semantics, TestBench inBench, WebPageRequest context, Asset inAsset, int startLine, int endLine, JSONObject result) {
		// Builds one chunk record from the model's type, summary and reasoning plus the line
		// range. The trimmed source text is copied from the line map, so the range must match
		// loadLines numbering.
		String type = (String) result.get("type");
		String summary = (String) result.get("summary");
		String reason = (String) result.get("reasoning");

		Data chunk = semantics.createNewData();
		chunk.setValue("assetid", inAsset.getId());
		chunk.setValue("start_line", startLine);
		chunk.setValue("end_line", endLine);
		chunk.setValue("type", type);
		chunk.setValue("description", summary);
		chunk.setValue("reasoning", reason);

		StringBuilder sourceText = new StringBuilder();
		Map<Integer, String> allLines = getLines();
		for (int i = startLine; i <= endLine; i++) {
			String line = allLines.get(i);
			if (line != null) {
				sourceText.append(line).append("\n");
			}
		}
		String rawContent = sourceText.toString().trim();
		chunk.setValue("chunktext", rawContent);

		// Metadata is optional. Its "label" and "title" become separate fields, and the whole
		// object is also kept as a JSON string.
		JSONObject meta = (JSONObject) result.get("metadata");
		if (meta != null) {
			if (meta.containsKey("label")) {
				chunk.setValue("sectionlabel", meta.get("label"));
			}
			if (meta.containsKey("title")) {
				chunk.setValue("title", meta.get("title"));
			}
			chunk.setValue("metadata", meta.toJSONString());
		}

		getAllChunks().add(chunk);
		semantics.saveData(chunk);

		// Fires a "chunkfound" event for each chunk as it is saved, before the crawl finishes.
		inBench.fireFrameEvent(context, context.getUser(), "chunkfound", chunk, "asset");

		// The log preview is the first 60 characters with newlines flattened, e.g. a 200-character
		// chunk shows 60 characters and "...".
		String preview = rawContent.length() > 60 ? rawContent.substring(0, 60).replace("\n", " ") + "..." : rawContent.replace("\n", " ");
		log.info("\u2705 SAVED [" + type + "] Lines " + startLine + "-" + endLine);
		log.info("   \u2514-> Label: " + (meta != null ? meta.get("label") : "N/A") + " | Text: \"" + preview + "\"");
	}

	// --- Helper: Run Probe ---
	protected JSONObject runCrawlerProbe(TestBench inBench, String inModelName, String inQuery, LLMManager inLlm,
			WebPageRequest inReq) throws Exception {
		// Calls the function page with the rendered prompt. The result is passed on only when its
		// arguments include "chunks", and a null response also yields null.
		LLMResponse response = inLlm.callFunction(inReq, inModelName, getFunction(), inQuery, 3, 16000);

		if (response == null) {
			return null;
		}

		JSONObject extracted = response.getArguments();
		if (extracted.containsKey("chunks")) {
			return extracted;
		}
		return null;
	}

	// --- Helper: Load Lines ---
	protected Map<Integer, String> loadLines(TestBench bench, Asset asset) {
		Map<Integer, String> lines = getLines();
		Searcher pdftext = bench.getSearcher("pdftext");
		HitTracker allpages = pdftext.query().exact("assetid", asset.getId()).sort("pagenumber").search();

		allpages.enableBulkOperations();
		int lineNumber = 1;
		boolean needsSave = false;

		for (Iterator it = allpages.iterator(); it.hasNext();) {
			Data page = (Data) it.next();
			String text = page.get("pagetext");

			// Pages without a recorded startline get the current line number, even when their text
			// is null, and all pages are saved together afterwards.
			if (page.get("startline") == null) {
				page.setValue("startline", lineNumber);
				needsSave = true;
			}

			if (text == null) {
				continue;
			}

			// "\r\n?" turns CRLF and lone CR into \n first. String.split drops trailing empty
			// lines, so they take no line number.
			String[] split = text.replaceAll("\r\n?", "\n").split("\n");
			for (int i = 0; i < split.length; i++) {
				lines.put(lineNumber++, split[i]);
			}
		}

		if (needsSave) {
			pdftext.saveAllData(allpages, null);
		}
		return lines;
	}

	public ArrayList<Data> getAllChunks() {
		if (fieldAllChunks == null) {
			fieldAllChunks = new ArrayList<>();
		}
		return fieldAllChunks;
	}

	public void setAllChunks(ArrayList<Data> inAllChunks) {
		fieldAllChunks = inAllChunks;
	}

	public String getCatalogId() {
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}

	public Page getFunction() {
		return fieldFunction;
	}

	public void setFunction(Page inFunction) {
		fieldFunction = inFunction;
	}

	public String getQuery() {
		return fieldQuery;
	}

	public void setQuery(String inQuery) {
		fieldQuery = inQuery;
	}

	public Map<Integer, String> getLines() {
		// LinkedHashMap keeps lines in the order they were numbered.
		if (fieldLines == null) {
			fieldLines = new LinkedHashMap<Integer, String>();
		}
		return fieldLines;
	}

	public void setLines(Map<Integer, String> inLines) {
		fieldLines = inLines;
	}

}
