/*
 * Cuts an asset's text lines into draft llmsession records sized by an estimated token count,
 * asking a language model where in each window to break. draftSmartSessions removes the asset's
 * old sessions and loads the lines. It then repeatedly measures a window from the cursor with
 * findTokenBoundary, sends that window to callSemanticBreak, and saves the chosen range with
 * saveSession. The window that reaches the last line becomes one final session without a model
 * call.
 */
package org.elneno.ai;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.json.simple.JSONObject;
import org.openedit.BaseWebPageRequest;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.util.RequestUtils;
import org.elneno.llm.LLMManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;

public class SessionSplitter
{
	private static final Log log = LogFactory.getLog(SessionSplitter.class);

	/**
	 * Estimated token budget per session window. The prompt template and tool definition are
	 * loaded on each model call, and all three values can be changed through the setters.
	 */
	protected int targetSessionTokens = 15000;
	protected String promptTemplatePath = "/elneno/frames/assets/functions/find_break.html";
	protected String toolDefinitionPath = "/elneno/frames/assets/functions/find_semantic_break.json";

	public void draftSmartSessions(TestBench bench, Asset asset, Data model) throws Exception
	{
		MediaArchive archive = bench.getMediaArchive();
		Searcher sessionSearcher = archive.getSearcher("llmsession");

		HitTracker old = sessionSearcher.query().exact("assetid", asset.getId()).search();
		sessionSearcher.deleteAll(old, null);

		SemanticCrawler crawler = new SemanticCrawler();
		Map<Integer, String> lines = crawler.loadLines(bench, asset);

		if (lines == null || lines.isEmpty())
		{
			log.info("No text lines for asset " + asset.getId());
			return;
		}

		// Lines are read by key from 1 up to the map size, so the map must be numbered without
		// gaps.
		int total = lines.size();
		int cursor = 1;
		int sessionIndex = 0;

		log.info("Splitting " + total + " lines using simple sequential session windows...");

		while (cursor <= total)
		{
			int bufferEnd = findTokenBoundary(lines, cursor, targetSessionTokens);
			// Once the window reaches the last line, everything from the cursor to the end becomes
			// one session noted "End of document".
			if (bufferEnd >= total)
			{
				sessionIndex++;
				saveSession(sessionSearcher, asset, sessionIndex, cursor, total, "End of document");
				break;
			}

			StringBuilder window = new StringBuilder();
			for (int i = cursor; i <= bufferEnd; i++)
			{
				String ln = lines.get(i);
				if (ln != null)
				{
					window.append("[").append(i).append("] ").append(ln).append("\n");
				}
			}

			int splitLine = bufferEnd;
			String reason = "Token limit reached";

			// A one-line window skips the model, and its boundary is that line.
			if (bufferEnd > cursor)
			{
				JSONObject result = callSemanticBreak(bench, model, window.toString(), cursor, bufferEnd);
				if (result != null)
				{
					Number n = (Number) result.get("break_line");
					if (n != null)
					{
						int cand = n.intValue();
						// The model's break_line is accepted only inside the window; otherwise the
						// window end stands.
						if (cand >= cursor && cand <= bufferEnd)
						{
							splitLine = cand;
							String r = (String) result.get("reason");
							if (r != null)
							{
								reason = r;
							}
							log.info("Smart breakpoint: " + splitLine + " → " + reason);
						}
						else
						{
							log.warn("Model gave out-of-range break_line=" + cand + " (expected " + cursor + "-" + bufferEnd + ").");
						}
					}
				}
				else
				{
					log.warn("No LLM result; using bufferEnd.");
				}
			}

			// A split at the cursor is replaced by a cut 400 lines on, capped at the window end.
			// For example, cursor 100, window end 900 and a model answer of 100 give 500; with
			// window end 300 the cut is at 300.
			if (splitLine <= cursor)
			{
				log.warn("Stall: splitLine <= cursor (" + splitLine + "). Forcing minimal advance.");
				splitLine = Math.min(cursor + 400, bufferEnd);
				reason = "Forced fallback split; model gave invalid boundary";
			}

			sessionIndex++;
			saveSession(sessionSearcher, asset, sessionIndex, cursor, splitLine, reason);

			// The next session starts on the line after the split, so the sessions tile the text
			// without overlap.
			cursor = splitLine + 1;

		}

		log.info("Drafted " + sessionIndex + " sessions.");
	}

	/**
	 * Estimates each line as length/4 + 1 tokens (a 39-character line counts as 10) and returns
	 * the first line where the running sum reaches the limit, or the last line if it never does.
	 */
	private int findTokenBoundary(Map<Integer, String> lines, int start, int tokenLimit)
	{
		int tokens = 0;
		int max = lines.size();
		for (int i = start; i <= max; i++)
		{
			String t = lines.get(i);
			if (t != null)
			{
				tokens += (t.length() / 4) + 1;
			}
			if (tokens >= tokenLimit)
			{
				return i;
			}
		}
		return max;
	}

	/**
	 * Renders the find-break prompt with the window text and its first and last line numbers, then
	 * calls the model with the tool definition. It returns the call's arguments, or null when
	 * there is no response.
	 */
	private JSONObject callSemanticBreak(TestBench bench, Data model, String textWindow, int startLine, int endLine) throws Exception
	{
		RequestUtils rutil = (RequestUtils) bench.getBean("requestUtils");
		LLMManager llm = bench.loadLLM(model);

		WebPageRequest ctx = (BaseWebPageRequest) rutil.createVirtualPageRequest(promptTemplatePath, null, null);
		ctx.putPageValue("lines_text", textWindow);
		ctx.putPageValue("window_start", startLine);
		ctx.putPageValue("window_end", endLine);

		String prompt = bench.getRender().loadInputFromTemplate(ctx, promptTemplatePath);
		Page tool = bench.getPageManager().getPage(toolDefinitionPath);

		String modelId = model.get("modelid");
		LLMResponse resp = llm.callFunction(ctx, modelId, tool, prompt, 3, 4000);

		if (resp == null)
		{
			return null;
		}
		return resp.getArguments();
	}

	/**
	 * Ids join the asset id with the 1-based session index; for example, the first two sessions of
	 * asset X get ids X_sess_1 and X_sess_2.
	 */
	private void saveSession(Searcher s, Asset a, int idx, int start, int end, String note)
	{
		Data d = s.createNewData();
		d.setId(a.getId() + "_sess_" + idx);
		d.setValue("assetid", a.getId());
		d.setValue("status", "draft");
		d.setValue("start_line", start);
		d.setValue("end_line", end);
		d.setValue("notes", note);
		s.saveData(d, null);

		log.info("Saved session " + idx + " → lines " + start + "–" + end + " (" + note + ")");
	}

	// Config
	public void setTargetSessionTokens(int v)
	{
		this.targetSessionTokens = v;
	}

	public void setPromptTemplatePath(String v)
	{
		this.promptTemplatePath = v;
	}

	public void setToolDefinitionPath(String v)
	{
		this.toolDefinitionPath = v;
	}
}
