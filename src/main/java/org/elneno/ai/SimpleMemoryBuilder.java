/*
 * Splits an asset's page text into fixed windows of 80 numbered lines and stores each as a
 * "simple" framememory record. build clears the asset's old records and fills the shared line and
 * line-to-page maps through loadLines. It then calls createChunk for each window and finally saves
 * all records in one bulk call. createChunk renders the window through the framememory template
 * and attaches the start and end page numbers.
 */
package org.elneno.ai;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.openedit.BaseWebPageRequest;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.MultiValued;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.elneno.testbench.TestBench;

public class SimpleMemoryBuilder implements CatalogEnabled
{

	protected String fieldCatalogId;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	protected ArrayList<Data> fieldChunks;

	public ArrayList<Data> getChunks()
	{
		if (fieldChunks == null)
		{
			fieldChunks = new ArrayList<Data>();
		}
		return fieldChunks;
	}

	// Line map: line_no -> text
	protected Map<Integer, String> fieldLines;

	/**
	 * Filled by loadLines with gapless keys from 1 in page order; each load clears it first.
	 */
	public Map<Integer, String> getLines()
	{
		if (fieldLines == null)
		{
			fieldLines = new LinkedHashMap<Integer, String>();
		}
		return fieldLines;
	}

	// line_no -> page_number
	protected Map<Integer, Integer> fieldLineToPage;

	public Map<Integer, Integer> getLineToPage()
	{
		if (fieldLineToPage == null)
		{
			fieldLineToPage = new LinkedHashMap<Integer, Integer>();
		}
		return fieldLineToPage;
	}

	private static final Log log = LogFactory.getLog(SimpleMemoryBuilder.class);

	public void build(TestBench inBench, Asset inAsset, boolean inForce) throws Exception
	{
		Searcher mem = inBench.getSearcher("framememory");

		// Prior framememory records for the asset are removed before rebuilding.
		HitTracker old = mem.query().exact("assetid", inAsset.getId()).search();
		if (old.size() > 0)
		{
			mem.deleteAll(old, null); 
		}

		Map<Integer, String> lines = loadLines(inBench, inAsset);
		Map<Integer, Integer> lineToPage = getLineToPage();

		int total = lines.size();
		if (total == 0)
		{
			log.info("No page text found for asset " + inAsset.getId());
			return;
		}

		// --- Config: simple fixed-size window parameters ---
		int chunkSize = 80;			// ~80 lines per chunk default
		int cursor = 1;

		log.info("Building simple memory for " + inAsset.getId() + ". Lines=" + total);

		ArrayList<Data> newChunks = new ArrayList<Data>();
		while (cursor <= total)
		{

			int start = cursor;
			// A window ends 79 lines after its start or at the last line. For example, 200 lines
			// give 1–80, 81–160 and 161–200.
			int end = Math.min(cursor + chunkSize - 1, total);

			Data rec = createChunk(inBench, mem, inAsset, lines, lineToPage, start, end);
			newChunks.add(rec);

			cursor = end + 1;
		}

		// One bulk save stores the page numbers and rendered text that createChunk set after its
		// own first save.
		mem.saveAllData(newChunks, null);

		log.info("Simple memory complete. Created " + newChunks.size() + " chunks.");
	}

	protected Data createChunk(TestBench inBench, Searcher mem, Asset inAsset, Map<Integer, String> lines,
			Map<Integer, Integer> map, int start, int end)
	{
		String template = "/" + inBench.getApplicationId() + "/frames/base/ai/framememory.html";
		StringBuilder buff = new StringBuilder();
		for (int i = start; i <= end; i++)
		{
			String row = lines.get(i);
			if (row != null)
			{
				buff.append("[").append(i).append("] ").append(row).append("\n");
			}
		}

		Data rec = mem.createNewData();
		rec.setValue("assetid", inAsset.getId());
		rec.setValue("start_line", start);
		rec.setValue("end_line", end);
		rec.setValue("type", "simple");

		// Saved before the page fields and rendered text are set; build's bulk save stores those
		// afterwards.
		mem.saveData(rec);

		// Start and end pages come from the lines at the window edges, so a window that crosses
		// pages gets two different values.
		Integer sp = map.get(start);
		Integer ep = map.get(end);

		if (sp != null)
		{
			rec.setValue("startpage", sp);
		}
		if (ep != null)
		{
			rec.setValue("endpage", ep);
		}

		WebPageRequest context = (BaseWebPageRequest) inBench.getRender().getRequestUtils()
				.createVirtualPageRequest(template, null, null);

		context.putPageValue("asset", inAsset);
		context.putPageValue("data", rec);
		context.putPageValue("lines", buff.toString());

		// The template receives the record and the "[n] text" block built above, and its output
		// becomes chunktext.
		String chunktext = inBench.getRender().loadInputFromTemplate(context, template);

		rec.setValue("chunktext", chunktext);
		return rec;
	}

	/**
	 * Lines are numbered from 1 across pages in pagenumber order after carriage returns are
	 * removed. A page with null text adds nothing, and split drops trailing empty rows.
	 */
	protected Map<Integer, String> loadLines(TestBench bench, Asset asset)
	{
		Map<Integer, String> lines = getLines();
		Map<Integer, Integer> map = getLineToPage();
		lines.clear();
		map.clear();

		Searcher pdftext = bench.getSearcher("pdftext");
		HitTracker pages = pdftext.query().exact("assetid", asset.getId()).sort("pagenumber").search();
		pages.enableBulkOperations();

		int line = 1;
		for (Iterator it = pages.iterator(); it.hasNext();)
		{
			MultiValued pg = (MultiValued) it.next();
			String text = pg.get("pagetext");
			int pageNum = pg.getInt("pagenumber");
			if (text == null)
			{
				continue;
			}

			String[] split = text.replace("\r", "").split("\n");
			for (String row : split)
			{
				lines.put(line, row);
				map.put(line, pageNum);
				line++;

			}
		}
		return lines;
	}
}
