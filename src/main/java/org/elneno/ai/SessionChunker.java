/*
 * Splits an asset's extracted page text into numbered lines and groups them into semantic memory
 * records, running one local Llama session per chunk. build first clears the asset's old
 * framememory records and loads lines through loadLines. For each chunk it then grows a window ten
 * lines at a time, asking the model in scan mode until reported token usage nears the target or
 * the text ends. A resolve step returns an outline whose bracketed line ranges decide where the
 * next chunk starts, and a crystalize step ingests the chunk into the session slot. The line and
 * line-to-page maps are shared fields that loadLines refills, so build must call loadLines before
 * it reads page numbers.
 */
package org.elneno.ai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.json.simple.JSONObject;
import org.openedit.BaseWebPageRequest;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.MultiValued;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.elneno.llm.llama.LlamaManager;
import org.elneno.llm.llama.LlamaResponse;
import org.elneno.testbench.TestBench;

public class SessionChunker implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(SessionChunker.class);

	protected String fieldCatalogId;
	public String getCatalogId()
	{
		return fieldCatalogId;
	}
	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	/**
	 * Token budget for one chunk's session. When unset it defaults to 8000, and scanning stops
	 * once reported usage reaches 90% of it, which is 7200 tokens at the default.
	 */
	protected Integer fieldTargetTokenCount;
	public Integer getTargetTokenCount()
	{
		if( fieldTargetTokenCount == null)
		{
			fieldTargetTokenCount = 8000;
		}
	
		return fieldTargetTokenCount;
	}
	public void setTargetTokenCount(Integer inTargetTokenCount)
	{
		fieldTargetTokenCount = inTargetTokenCount;
	}
	
	/**
	 * Both maps are keyed by 1-based line number in page order and are cleared and refilled by
	 * loadLines; lineToPage gives the page each line came from.
	 */
	protected Map<Integer, String> fieldLines;
	protected Map<Integer, Integer> fieldLineToPage;

	public Map<Integer, String> getLines()
	{
		if (fieldLines == null)
		{
			fieldLines = new LinkedHashMap<>();
		}
		return fieldLines;
	}

	public Map<Integer, Integer> getLineToPage()
	{
		if (fieldLineToPage == null)
		{
			fieldLineToPage = new LinkedHashMap<>();
		}
		return fieldLineToPage;
	}
	

	/**
	 * Chunks are produced in order, and each one is saved early so its id can serve as the model
	 * session id. A chunk's stored range can reach past where the next chunk begins, because the
	 * next start comes from the outline's break line while start_line and end_line keep the whole
	 * scanned window.
	 */
	public void build(TestBench inBench, Asset inAsset, boolean inForce) throws Exception
	{
		Searcher mem = inBench.getSearcher("framememory");
		// Every framememory record of this asset is removed so a rebuild does not mix old and new
		// chunks.
		HitTracker old = mem.query().exact("assetid", inAsset.getId()).search();
		if (old.size() > 0)
		{
			mem.deleteAll(old, null);
		}

		Map<Integer, String> lines = loadLines(inBench, inAsset);
		Map<Integer, Integer> lineToPage = getLineToPage();

		if (lines.isEmpty())
		{
			log.info("No text lines for asset " + inAsset.getId());
			return;
		}

		LlamaManager manager = new LlamaManager(inBench, "na", 8090);
		String modelId = "local-default";

		String appId = inBench.getApplicationId();
		String scanTemplate = "/" + appId + "/frames/assets/functions/extractsemantics.html";
		int totalLines = lines.size();

		int cursor = 1;
		int chunkIndex = 0;
		String previousSummary = null;

		log.info("SessionChunker starting for asset " + inAsset.getId() + " (" + totalLines + " lines)");
		
		Data previouschunk= null;
		
		while (cursor <= totalLines)
		{

			int chunkStart = cursor;
			int chunkEnd = chunkStart;

			// The chunk is saved before scanning so it has an id, which becomes the session id for
			// every model call on this chunk.
			Data chunk = mem.createNewData();
			chunk.setValue("assetid", inAsset.getId());
			chunk.setValue("type", "semantic");
			chunk.setValue("chunk_index", chunkIndex);
			mem.saveData(chunk);

			String sessionId = chunk.getId();
			boolean resolved = false;

			WebPageRequest req = (BaseWebPageRequest) inBench.getRender().getRequestUtils()
					.createVirtualPageRequest(scanTemplate, null, null);

			while (!resolved)
			{
				// Holds where the window stopped before this growth step; it is stored as
				// "previous" on the chunk for the templates to read.
				int previousend = chunkEnd;
				
				// Grows the window by ten lines, capped at the last line. For example, a start of
				// 1 with 95 total lines gives ends 11, 21, ... 91, 95.
				chunkEnd = Math.min(chunkEnd + 10, totalLines);
				boolean eof = chunkEnd >= totalLines;

				// chunkcomplete is false while scanning; the render with true happens once the
				// window is fixed.
				String chunkText = buildChunkText(inBench, inAsset, chunk, lines, chunkStart, chunkEnd, previousSummary,false);
				chunk.setValue("start_line", chunkStart);
				chunk.setValue("end_line", chunkEnd);
				chunk.setValue("chunktext", chunkText);
				chunk.setValue("previous", previousend);

				// Saved at each step so the scan template, which reads the chunk, sees the current
				// range and text.
				mem.saveData(chunk);
				
				req.putPageValue("asset", inAsset);
				req.putPageValue("chunk", chunk);
				req.putPageValue("mode", "scan");
				String scanQuery = inBench.getRender().loadInputFromTemplate(req, scanTemplate);
	
				LlamaResponse scanResp = manager.runSessionStep(modelId, sessionId, 5, 1, scanQuery, null);
	
				// With no response the inner loop ends with the window at its current end, and the
				// resolve step still runs.
				if (scanResp == null || scanResp.getRawResponse() == null)
				{
					log.warn("Scan returned null; forcing resolve");
					break;
				}
	
				JSONObject raw = scanResp.getRawResponse();
				JSONObject usage = (JSONObject) raw.get("usage");
				
				String sentence = scanResp.getMessage();
				log.info(raw);
				
				// total_tokens is absent when the response has no usage block; then only reaching
				// the end of the text stops the scan.
				Long totalTokens = null;
				if (usage != null)
				{
					totalTokens = (Long) usage.get("total_tokens");
				}
	
				// Compares against 90% of the target: 8000 * 0.9 = 7200, so a step reporting 7300
				// tokens ends window growth.
				if (totalTokens != null && totalTokens >= (long) (getTargetTokenCount() * 0.9))
				{
					resolved = true;
				}
	
				if (eof)
				{
					resolved = true;
					break;
				}
			}
			// The same request is reused, so the resolve and crystalize prompts see the same asset
			// and chunk as the last scan.
			req.putPageValue("mode", "resolve");
			
			String resolveQuery = inBench.getRender().loadInputFromTemplate(req, scanTemplate);
			LlamaResponse resolveResp = manager.runSessionStep(modelId, sessionId, 5, 1000, resolveQuery, null);

			// A null response leaves the description empty and the break line at the window end.
			String outline = resolveResp != null ? resolveResp.getMessage() : null;
			

			log.info(resolveQuery);

			chunk.setValue("description", outline);
			log.info(outline);

			mem.saveData(chunk);

			int breakLine = chunkEnd;
			if (outline != null)
			{
				// An outline line may carry a range in brackets, written [a-b] or [n]. En and em
				// dashes become hyphens first. Lines whose bracket text is not numeric, has more
				// than two parts, or falls outside the window are skipped.
				List<int[]> ranges = new ArrayList<>();
				for (String line : outline.split("\\R"))
				{
					int open = line.indexOf('[');
					int close = line.indexOf(']');
					if (open >= 0 && close >= 0 && close > open)
					{
						String raw = line.substring(open + 1, close).replace('–', '-').replace('—', '-').trim();
						int start, end;
						try
						{
							if (raw.contains("-"))
							{
								String[] parts = raw.split("-");
								if (parts.length != 2)
								{
									continue;
								}
								start = Integer.parseInt(parts[0].trim());
								end = Integer.parseInt(parts[1].trim());
							}
							else
							{
								start = end = Integer.parseInt(raw);
							}
						}
						catch (NumberFormatException ignore)
						{
							continue;
						}
						if (start >= chunkStart && end <= chunkEnd)
						{
							ranges.add(new int[] { start, end });
						}
					}
				}
				if (!ranges.isEmpty())
				{
					// The second-to-last range is taken, so the lines of the last range are picked
					// up again by the next chunk; with only one range, that range is used. For
					// example, [1-12], [13-30], [31-40] give break 30, and the next chunk starts
					// at 31.
					int[] chosen = ranges.size() >= 2 ? ranges.get(ranges.size() - 2)
							: ranges.get(ranges.size() - 1);
					breakLine = chosen[1];
				}
			}

			// A break at or before the chunk start would not move the cursor forward, so the cut
			// falls back to the window end; a break beyond the window is clamped to it.
			if (breakLine <= chunkStart)
			{
				log.warn("No semantic progress detected. Forcing hard cut at window end.");
				breakLine = chunkEnd;
			}
			else if (breakLine > chunkEnd)
			{
				breakLine = chunkEnd;
			}

			log.info("Final Committed Break Line: " + breakLine);
			
			// Renders the whole window from chunkStart to chunkEnd, not up to breakLine, with
			// chunkcomplete true.
			String finalText = buildChunkText(inBench, inAsset, chunk, lines, chunkStart, chunkEnd, previousSummary,true);
			
			req.putPageValue("mode", "crystalize");
			// The crystalize prompt is rendered before chunktext is replaced with finalText, so
			// the template still sees the last scan text on the chunk.
			resolveQuery = inBench.getRender().loadInputFromTemplate(req, scanTemplate);
			
			manager.ingestIntoSlot(5, "qwen-13b", sessionId, resolveQuery);


			chunk.setValue("start_line", chunkStart);
			chunk.setValue("end_line", chunkEnd);
			chunk.setValue("chunktext", finalText);

			// Page numbers come from the shared map filled by loadLines; a line missing from it
			// leaves that page field unset.
			Integer sp = lineToPage.get(chunkStart);
			Integer ep = lineToPage.get(chunkEnd);
			if (sp != null)
			{
				chunk.setValue("startpage", sp);
			}
			if (ep != null)
			{
				chunk.setValue("endpage", ep);
			}
			mem.saveData(chunk);
			
			previouschunk = chunk;

			log.info("Chunk " + chunkIndex + " finalized: lines " + chunkStart + "-" + chunkEnd);

			// The next chunk starts right after the break line and at least one line past this
			// chunk's start, so the outer loop always advances.
			cursor = Math.max(breakLine + 1, chunkStart + 1);

			chunkIndex++;
		}

		log.info("SessionChunker complete for asset " + inAsset.getId());
	}

	/**
	 * Builds the same numbered line block as buildChunkText, but it also creates and saves a new
	 * semantic record for the range and stores the rendered text on it.
	 */
	protected Data createChunk(TestBench inBench, Searcher inMem, Asset inAsset, 
			Map<Integer, String> inLines, Map<Integer, Integer> inMap, 
			int inStart, int inEnd, String inPreviousSummary, boolean inComplete)
	{
		String template = "/" + inBench.getApplicationId() + "/frames/base/ai/framememory.html";
		StringBuilder buff = new StringBuilder();
		for (int i = inStart; i <= inEnd; i++)
		{
			String row = inLines.get(i);
			if (row != null)
			{
				buff.append("[").append(i).append("] ").append(row).append("\n");
			}
		}

		
		Data rec = inMem.createNewData();
		rec.setValue("assetid", inAsset.getId());
		rec.setValue("start_line", inStart);
		rec.setValue("end_line", inEnd);
		rec.setValue("type", "semantic");
		
		WebPageRequest ctx = (BaseWebPageRequest) inBench.getRender().getRequestUtils()
				.createVirtualPageRequest(template, null, null);
		ctx.putPageValue("asset", inAsset);
		ctx.putPageValue("data", rec);
		ctx.putPageValue("lines", buff.toString());
		ctx.putPageValue("chunkcomplete", inComplete);
		ctx.putPageValue("previous", inPreviousSummary);


		String chunktext = inBench.getRender().loadInputFromTemplate(ctx, template);
		
		rec.setValue("chunktext", chunktext);

		inMem.saveData(rec);

		return rec;
	}
	protected String buildChunkText(TestBench inBench, Asset inAsset, Data inChunk, 
			Map<Integer, String> inLines, int inStart, int inEnd, String inPreviousSummary, boolean inComplete)
	{
		String template = "/" + inBench.getApplicationId() + "/frames/base/ai/framememory.html";
		StringBuilder buff = new StringBuilder();
		for (int i = inStart; i <= inEnd; i++)
		{
			String row = inLines.get(i);
			if (row != null)
			{
				buff.append("[").append(i).append("] ").append(row).append("\n");
			}
		}

		WebPageRequest ctx = (BaseWebPageRequest) inBench.getRender().getRequestUtils()
				.createVirtualPageRequest(template, null, null);
		ctx.putPageValue("asset", inAsset);
		ctx.putPageValue("data", inChunk);
		ctx.putPageValue("lines", buff.toString());
		ctx.putPageValue("chunkcomplete", inComplete);
		ctx.putPageValue("previous", inPreviousSummary);


		return inBench.getRender().loadInputFromTemplate(ctx, template);
	}
	

	protected Map<Integer, String> loadLines(TestBench inBench, Asset inAsset)
	{
		Map<Integer, String> lines = getLines();
		Map<Integer, Integer> map = getLineToPage();
		lines.clear();
		map.clear();

		Searcher pdftext = inBench.getSearcher("pdftext");
		HitTracker pages = pdftext.query().exact("assetid", inAsset.getId()).sort("pagenumber").search();

		int line = 1;
		for (Iterator it = pages.iterator(); it.hasNext();)
		{
			MultiValued pg = (MultiValued) it.next();
			String text = pg.get("pagetext");
			if (text == null)
			{
				continue;
			}
			int pageNum = pg.getInt("pagenumber");
			for (String row : text.replace("\r", "").split("\n"))
			{
				lines.put(line, row);
				map.put(line, pageNum);
				line++;
			}
		}
		return lines;
	}
}
