package org.elneno.tui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.JSONParser;
import org.openedit.WebPageRequest;
import org.elneno.ai.FrameStateMachine;
import org.elneno.cli.TuiCommands;
import org.elneno.fsm.FrameManager;
import org.elneno.fsm.FrameResponse;
import org.elneno.fsm.ElneNo;
import org.elneno.llm.deepseek.DeepSeekManager;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

/**
 * Drives session ThoughtFrames for the TUI.
 */
public class TuiModule extends BaseTestingModule {

	protected Log fieldLog = LogFactory.getLog(getClass());
	protected String fieldSessionFramesource = "tui/session";

	public Log getLog() {
		return fieldLog;
	}

	public void setLog(Log inLog) {
		fieldLog = inLog;
	}

	public String getSessionFramesource() {
		return fieldSessionFramesource;
	}

	public void setSessionFramesource(String inSource) {
		fieldSessionFramesource = inSource;
	}

	// Space records one millisecond apart, so two in quick succession keep
	// their order.
	protected long fieldStamp;

	protected java.util.Date nextDate() {
		long now = System.currentTimeMillis();
		// If the clock reads 1000 for three calls, they return 1001, 1002 and 1003. The stamp can
		// run ahead of the clock but never goes back.
		if (now > fieldStamp) {
			fieldStamp = now;
		}
		fieldStamp++;
		return new java.util.Date(fieldStamp);
	}

	/** Resolve the llm manager bean for this app, looked up by id. */
	protected DeepSeekManager getLlmManager(final WebPageRequest inReq) {
		final TestBench bench = getTestBench(inReq);
		// The "deepseekManager" bean must be a DeepSeekManager, or the cast throws.
		return (DeepSeekManager) bench.getBean("deepseekManager");
	}

	public void ask(final WebPageRequest inReq) {
		final long started = System.currentTimeMillis();
		try {
			String prompt = inReq.findValue("prompt");
			if (prompt == null || prompt.trim().isEmpty()) {
				inReq.putPageValue("error", "No prompt. Try: ask \"what is a frame?\"");
				return;
			}
			final String session = TuiCommands.sessionName(inReq.findValue("session"));
			final String framesource = inReq.findValue("framesource");
			final String framepath = inReq.findValue("framepath");
			String model = inReq.findValue("model");
			if (model == null || model.trim().isEmpty()) {
				// With no model given, the manager's default model is used and shown on the page.
				model = getLlmManager(inReq).defaultModel();
			}
			inReq.putPageValue("prompt", prompt);
			inReq.putPageValue("session", session);
			inReq.putPageValue("model", model);

			final TestBench bench = getTestBench(inReq);
			final ElneNo frame = getSessionFrame(bench, session, framesource, framepath);
			inReq.putPageValue("frame", frame);
			inReq.putPageValue("apphome", "/" + bench.getApplicationId());

			// A leading slash makes the prompt a command. Anything else is a conversation turn.
			if (prompt.startsWith("/")) {
				runCommand(bench, inReq, frame, prompt);
			} else {
				converse(bench, inReq, frame, prompt, model);
			}
		} catch (Throwable t) {
			getLog().error("ask failed", t);
			inReq.putPageValue("error", t.toString());
		} finally {
			final long elapsed = System.currentTimeMillis() - started;
			final Object subtitle = inReq.getPageValue("subtitle");
			// The elapsed time is appended to whatever subtitle the turn set, so "/clear" becomes
			// "/clear · 42ms". With no subtitle it is just "42ms". This also runs after the early
			// return for a blank prompt.
			inReq.putPageValue("subtitle", (subtitle == null ? "" : subtitle + " \u00b7 ") + elapsed + "ms");
		}
	}

	/**
	 * Get the session's ElneNo, creating it under the session framesource
	 * on first use. An explicit framepath addresses the frame directly.
	 */
	protected ElneNo getSessionFrame(
			final TestBench inBench,
			final String inSession,
			final String inFramesource,
			final String inFramepath) {
		// A blank framesource falls back to the session framesource, "tui/session" by default.
		final String source = inFramesource != null && !inFramesource.trim().isEmpty()
				? inFramesource.trim()
				: getSessionFramesource();
		String path = inFramepath == null ? null : inFramepath.trim();
		if (path != null && !path.isEmpty()) {
			// Leading and trailing slashes are stripped, so "/a/b/" becomes "a/b".
			while (path.startsWith("/")) {
				path = path.substring(1);
			}
			while (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		if (path == null || path.isEmpty()) {
			// Without a framepath the frame lives under the first segment of the source. Source
			// "tui/session" and session "s1" give "tui/s1".
			final int slash = source.indexOf('/');
			final String family = slash < 0 ? source : source.substring(0, slash);
			path = family + "/" + inSession;
		}
		final FrameManager manager = inBench.getFrameManager();
		// The frame is loaded if present and created otherwise, so the first ask in a session
		// makes its frame.
		ElneNo frame = manager.loadFrameFromPath(path);
		if (frame == null) {
			frame = manager.createFrame(path, source);
		}
		return frame;
	}

	/** A slash command is fired at the frame as an event; /clear and /compact are handled here. */
	protected void runCommand(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame,
			final String inPrompt) {
		final List<String> parts = TuiCommands.partition(inPrompt);
		final String command = TuiCommands.commandName(parts);
		if (command == null) {
			inReq.putPageValue("error", "Empty command. Try: /state");
			return;
		}
		if ("clear".equals(command)) {
			clearHistory(inBench, inReq, inFrame);
			inReq.putPageValue("kind", "frame");
			inReq.putPageValue("subtitle", "/clear");
			inReq.putPageValue("answer", "Cleared this session's history.");
			return;
		}
		if ("compact".equals(command)) {
			compact(inBench, inReq, inFrame);
			inReq.putPageValue("kind", "frame");
			inReq.putPageValue("subtitle", "/compact");
			inReq.putPageValue("answer", "Compacted: the thread now starts at the summary.");
			return;
		}
		final Map<String, Object> args = TuiCommands.arguments(parts);
		// Any other command is fired at the frame as an event named after it, with the parsed
		// arguments.
		inBench.fireFrameEvent(inReq, inReq.getUser(), command, inFrame, "thought", args, false);

		// The frame is reloaded, so the answer shows the state the event left rather than the copy
		// passed in.
		final ElneNo after = inBench.getFrameManager().loadFrameFromPath(inFrame.getFramePath());
		inReq.putPageValue("kind", "frame");
		inReq.putPageValue("subtitle", "/" + command + " · session=" + after.get("name"));
		inReq.putPageValue("answer", describe(after));
	}

	/** Forget the session's thoughts but keep the frame's variables and its state. */
	protected void clearHistory(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame) {
		final org.openedit.data.Searcher searcher = inBench.getSearcher("thought");
		final org.openedit.hittracker.HitTracker thoughts = searcher.query()
				.exact("framepath", inFrame.getFramePath())
				.search();
		if (thoughts == null || thoughts.size() == 0) {
			return;
		}
		// The rows are copied out before any delete, so deleting does not disturb the iteration
		// over the tracker's results.
		final java.util.List<org.openedit.Data> rows = new java.util.ArrayList<>();
		for (final Object item : thoughts) {
			rows.add((org.openedit.Data) item);
		}
		for (final org.openedit.Data row : rows) {
			searcher.delete(row, inReq.getUser());
		}
	}

	/** Ask the model to summarise the conversation and record the summary; the
	 *  next turn's transcript starts from it. */
	protected void compact(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame) {
		final FrameManager manager = inBench.getFrameManager();
		// The model is the one stored on the frame by the last conversation turn.
		inReq.putPageValue("model", String.valueOf(inFrame.get("model")));
		inReq.putPageValue("frameroot", manager.getFrameRoot(inFrame));
		// No tools: the model only has to write the summary.
		inReq.putPageValue("functions", new java.util.ArrayList());
		inReq.putPageValue("apphome", "/" + inBench.getApplicationId());
		inReq.putPageValue("gpt", getLlmManager(inReq));
		inReq.putPageValue("context", inReq);
		inReq.putPageValue("systemmessage", "Summarise the conversation above so it can replace the transcript. Preserve: the objective, the requirements, decisions already made, the current state of the work, the next move, and the relevant files. Reply with the summary only.");
		final String requestTemplate = getLlmManager(inReq).getLlmTemplatePath();
		// The recent thoughts include any earlier summary, so a second compaction summarises that
		// summary plus the turns after it.
		inReq.putPageValue("recent", recentThoughts(inBench, inFrame));
		final Map<String, Object> reply = getLlmManager(inReq).complete(inReq, requestTemplate);
		String summary = reply == null ? null : (String) reply.get("text");
		if (summary == null || summary.trim().isEmpty()) {
			// Even with this placeholder the row is saved and summarydate moves, so earlier turns
			// stop being sent either way.
			summary = "(compaction produced no summary)";
		}
		// The row's date and summarydate must be the same instant, so the cutoff in recentThoughts
		// includes this summary row.
		final java.util.Date date = nextDate();
		final org.openedit.Data row = inBench.getSearcher("thought").createNewData();
		row.setValue("framepath", inFrame.getFramePath());
		row.setValue("date", date);
		row.setValue("message", truncate(summary));
		row.setValue("messagetype", "summary");
		row.setValue("user", "agent");
		row.setValue("userid", "agent");
		row.setValue("author", "agent");
		inBench.getSearcher("thought").saveData(row);
		// Everything up to the summary is done with.
		inFrame.setValue("summarydate", date);
		manager.saveFrame(inFrame);
	}

	protected String describe(final ElneNo inFrame) {
		final StringBuilder out = new StringBuilder();
		out.append("state = ").append(inFrame.get("state"));
		final Object note = inFrame.getValue("note");
		if (note != null) {
			out.append(System.lineSeparator()).append("note  = ").append(note);
		}
		final Object state = inFrame.getValue("_state");
		if (state != null) {
			out.append(System.lineSeparator()).append("_state = ").append(state);
		}
		out.append(System.lineSeparator()).append("frame = ").append(inFrame.getFramePath());
		return out.toString();
	}

	/** One step of the agent loop. The frame carries the turn's state, so each
	 *  step completes the model once, runs any tool calls it made, and then
	 *  dispatches the next event instead of looping here. */
	public void agentStep(final WebPageRequest inReq) {
		final TestBench bench = getTestBench(inReq);
		// The frame must already be on the request as "frame". This step never loads one.
		final ElneNo frame = (ElneNo) inReq.getPageValue("frame");
		if (frame == null) {
			inReq.putPageValue("error", "agentStep: no frame on the request");
			return;
		}
		final FrameManager manager = bench.getFrameManager();
		final String model = String.valueOf(frame.get("model"));
		final int step = intValue(frame.get("step"), 0);

		// A correction queued by the previous step goes out as this step's prompt.
		final Object nudgeMessage = frame.get("nudgemessage");
		if (nudgeMessage != null) {
			inReq.putPageValue("prompt", String.valueOf(nudgeMessage));
			// It is cleared here and saved in every branch below, so a nudge is sent only once.
			frame.setValue("nudgemessage", null);
		}

		inReq.putPageValue("model", model);
		inReq.putPageValue("frameroot", manager.getFrameRoot(frame));
		inReq.putPageValue("functions", manager.resolveAllowedFunctions(inReq, frame));
		inReq.putPageValue("apphome", "/" + bench.getApplicationId());
		inReq.putPageValue("gpt", getLlmManager(inReq));
		inReq.putPageValue("context", inReq);
		final String systemTemplate = manager.loadSystemMessage(frame);
		inReq.putPageValue("systemmessage", bench.getRender().loadInputFromTemplate(inReq, systemTemplate));

		final String requestTemplate = getLlmManager(inReq).getLlmTemplatePath();
		inReq.putPageValue("recent", recentThoughts(bench, frame));
		final Map<String, Object> reply = getLlmManager(inReq).complete(inReq, requestTemplate);

		final String text = reply == null ? null : (String) reply.get("text");
		if (text != null && !text.trim().isEmpty()) {
			// Only non-blank text replaces lasttext, so the fallback keeps the last prose from any
			// step of the turn.
			frame.setValue("lasttext", text);
		}
		@SuppressWarnings("unchecked")
		final List<Map<String, Object>> toolcalls = reply == null ? null : (List<Map<String, Object>>) reply.get("toolcalls");

		if (toolcalls != null && !toolcalls.isEmpty()) {
			final Set<String> fired = splitSet(frame.get("fired"));
			// "ran" is rebuilt through a set, so names from earlier steps collapse to one each and
			// lose their order. Names from this step are appended as they run.
			final List<String> ran = new ArrayList<>(splitSet(frame.get("ran")));
			for (final Map<String, Object> call : toolcalls) {
				final String name = String.valueOf(call.get("name"));
				// The call is recorded before the tool runs and its result after it, both dated by
				// nextDate, so the transcript lists a call before its result.
				final String callId = recordToolCall(bench, frame, call);
				final String result = runToolOnce(bench, inReq, frame, name, parseArguments(call.get("arguments")), fired, ran);
				recordToolResult(bench, frame, callId, result);
			}
			frame.setValue("fired", String.join("\n", fired));
			frame.setValue("ran", String.join("\n", ran));
			// Only the tool branch advances step. The nudge count is not reset here, so the
			// two-nudge cap covers the whole turn.
			frame.setValue("step", step + 1);
			manager.saveFrame(frame);
			// Dispatch the next step as an event rather than running it on this thread.
			fireAgentEvent(bench, inReq, frame, "agentturn");
			return;
		}

		// No tool call: a blank reply, or one that only announces an action,
		// gets up to two nudges before the turn ends.
		final int nudge = intValue(frame.get("nudge"), 0);
		final boolean blank = (text == null || text.trim().isEmpty());
		// With nudge at 0 or 1 another nudge is sent. The third blank or intent-only reply ends
		// the turn.
		if (nudge < 2 && (blank || looksLikeIntent(text))) {
			frame.setValue("nudge", nudge + 1);
			// Sent as the next step's prompt.
			frame.setValue("nudgemessage", blank
					? "You have not answered or called a tool. Answer the developer now, or call a tool."
					: "You described an action but did not call a tool. Call the tool now, or give your final answer.");
			manager.saveFrame(frame);
			fireAgentEvent(bench, inReq, frame, "agentturn");
			return;
		}

		// The turn is over: record the answer.
		frame.setValue("answer", blank ? turnFallback(frame) : text);
		manager.saveFrame(frame);
		fireAgentEvent(bench, inReq, frame, "agentdone");
	}

	/**
	 * Fire an agent event on the frame, with "asyncframe" set in the details so
	 * the event is not handled on the caller's thread.
	 */
	protected void fireAgentEvent(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame,
			final String inName) {
		final java.util.Map<String, Object> details = new java.util.LinkedHashMap<>();
		details.put("asyncframe", Boolean.TRUE);
		// inReq may be null, in which case the event has no user.
		inBench.fireFrameEvent(inReq, inReq == null ? null : inReq.getUser(),
				inName, inFrame, "thought", details, false);
	}

	/** What to show when a turn ends with no text: the last prose seen, else a
	 *  list of the tools that ran, else a placeholder. */
	protected String turnFallback(final ElneNo inFrame) {
		if (inFrame == null) {
			return "(no reply)";
		}
		final String last = inFrame.get("lasttext");
		if (last != null && !last.trim().isEmpty()) {
			return last;
		}
		final String ran = inFrame.get("ran");
		if (ran != null && !ran.trim().isEmpty()) {
			// For ran "read\nwrite" this gives "Done: read, write".
			return "Done: " + ran.replace("\n", ", ");
		}
		return "(no reply)";
	}

	/** Whether the text opens by announcing an action. Only the opening words are
	 *  checked, against a fixed list of cues; the nudge cap covers what this misses. */
	protected boolean looksLikeIntent(final String inText) {
		if (inText == null) {
			return false;
		}
		String head = inText.trim().toLowerCase();
		if (head.isEmpty()) {
			return false;
		}
		// Only the first 80 characters are checked.
		if (head.length() > 80) {
			head = head.substring(0, 80);
		}
		// "i can " keeps its trailing space, so "i cannot" does not count as intent.
		final String[] cues = {"i'll", "i will", "let me", "i'm going to", "i am going to",
				"next i", "next, i", "now i", "i can ", "first i", "first, i"};
		for (final String cue : cues) {
			if (head.startsWith(cue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Blank lines are dropped. A null or empty text gives an empty set.
	 */
	protected Set<String> splitSet(final String inText) {
		final Set<String> out = new HashSet<>();
		if (inText == null || inText.isEmpty()) {
			return out;
		}
		for (final String part : inText.split("\n")) {
			if (!part.isEmpty()) {
				out.add(part);
			}
		}
		return out;
	}

	/**
	 * A Number is truncated, so 2.9 gives 2. Text is trimmed and parsed, and anything unparsable
	 * gives the default.
	 */
	protected int intValue(final Object inValue, final int inDefault) {
		if (inValue instanceof Number) {
			return ((Number) inValue).intValue();
		}
		if (inValue == null) {
			return inDefault;
		}
		try {
			return Integer.parseInt(inValue.toString().trim());
		} catch (final NumberFormatException e) {
			return inDefault;
		}
	}

	protected void converse(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame,
			final String inPrompt,
			final String inModel) {
		final FrameManager manager = inBench.getFrameManager();
		inFrame.setValue("prompt", inPrompt);
		inFrame.setValue("model", inModel);
		// Per-turn working state, reset so a turn never inherits the last one.
		inFrame.setValue("step", 0);
		inFrame.setValue("nudge", 0);
		inFrame.setValue("fired", null);
		inFrame.setValue("toolresults", null);
		inFrame.setValue("ran", null);
		inFrame.setValue("lasttext", null);
		inFrame.setValue("answer", null);
		manager.saveFrame(inFrame);

		// The stored message drops the snapshot, while the frame's "prompt" keeps the full text.
		record(inBench, inFrame, inReq, stripSnapshot(inPrompt), "chat");

		inBench.fireFrameEvent(inReq, inReq.getUser(), "ask", inFrame, "thought");

		// Run the frame until it is done, then read back its answer.
		inReq.setRequestParameter("framepath", inFrame.getFramePath());
		manager.tickUntilDone(inReq);

		final ElneNo after = manager.loadFrameFromPath(inFrame.getFramePath());
		String answer = after == null ? null : after.get("answer");
		if (answer == null || answer.trim().isEmpty()) {
			answer = turnFallback(after);
		}
		if (answer != null && !answer.trim().isEmpty()) {
			// It is recorded with no request, so the answer is attributed to the agent.
			record(inBench, inFrame, null, answer, "airesponse");
		}

		inReq.putPageValue("action", "ask");
		inReq.putPageValue("answer", answer);
		inReq.putPageValue("framestate", after == null ? null : after.get("state"));
		inReq.putPageValue("kind", "deepseek");
		inReq.putPageValue("subtitle", inModel + " · session=" + inFrame.get("name"));
	}

	/**
	 * What the model sees as the conversation: the turns since the last summary,
	 * and the summary itself if one has been made.
	 *
	 * Everything stored stays in the frame; this only decides what is sent this time.
	 */
	protected org.openedit.hittracker.HitTracker recentThoughts(
			final TestBench inBench,
			final ElneNo inFrame) {
		final org.openedit.data.QueryBuilder builder = inBench.getSearcher("thought")
				.query()
				.exact("framepath", inFrame.getFramePath());
		final java.util.Date summary = inFrame.getDate("summarydate");
		if (summary != null) {
			// The summary row is dated summarydate itself, and after() is strict.
			builder.after("date", new java.util.Date(summary.getTime() - 1));
		}
		// Oldest first, so the transcript reads in the order it was recorded.
		final org.openedit.hittracker.HitTracker hits = builder.sort("dateUp").search();
		return pruneOrphanToolRows(hits);
	}

	/**
	 * Drop tool calls that have no recorded response and responses that have no
	 * recorded call, so the next request never carries an unpaired tool message.
	 *
	 * Only the returned hits change; the stored Data rows are left alone.
	 */
	protected org.openedit.hittracker.HitTracker pruneOrphanToolRows(
			final org.openedit.hittracker.HitTracker inHits) {
		// Calls are keyed by row id, and responses by their "command", which recordToolResult sets
		// to the call id. Example: a call c1 with no response row is dropped, as is a response
		// naming c2 when no call c2 is in the hits.
		final java.util.Set<String> calls = new java.util.HashSet<>();
		final java.util.Set<String> responses = new java.util.HashSet<>();
		final Iterator it = inHits.iterator();
		while (it.hasNext()) {
			final org.openedit.Data row = (org.openedit.Data) it.next();
			final String type = row.get("messagetype");
			if ("function_call".equals(type)) {
				calls.add(row.getId());
			} else if ("function_response".equals(type)) {
				final String command = row.get("command");
				if (command != null) {
					responses.add(command);
				}
			}
		}
		// With no tool rows at all, the hits are returned as they are.
		if (calls.isEmpty() && responses.isEmpty()) {
			return inHits;
		}
		final java.util.List<org.openedit.Data> kept = new java.util.ArrayList<>();
		final Iterator it2 = inHits.iterator();
		while (it2.hasNext()) {
			final org.openedit.Data row = (org.openedit.Data) it2.next();
			final String type = row.get("messagetype");
			if ("function_call".equals(type)) {
				if (!responses.contains(row.getId())) {
					continue;
				}
			} else if ("function_response".equals(type)) {
				final String command = row.get("command");
				if (command == null || !calls.contains(command)) {
					continue;
				}
			}
			kept.add(row);
		}
		// When nothing was dropped, the original tracker is returned rather than a copy.
		if (kept.size() == inHits.size()) {
			return inHits;
		}
		final org.openedit.hittracker.HitTracker out =
				new org.openedit.hittracker.ListHitTracker(kept);
		// The copy keeps the original's searcher.
		out.setSearcher(inHits.getSearcher());
		return out;
	}

	/** Record an assistant tool call before it runs, so the result following it in
	 *  the transcript has something to answer.
	 *  @return the id to pair the result with, the call's own when it carried one. */
	protected String recordToolCall(
			final TestBench inBench,
			final ElneNo inFrame,
			final Map<String, Object> inCall) {
		final Object id = inCall.get("id");
		// A call without an id gets a random UUID, which the result row then carries.
		final String callId = id == null ? java.util.UUID.randomUUID().toString() : String.valueOf(id);
		final org.openedit.Data row = inBench.getSearcher("thought").createNewData();
		// The row id is the call id, which pruneOrphanToolRows matches against each response's
		// "command".
		row.setId(callId);
		row.setValue("framepath", inFrame.getFramePath());
		row.setValue("date", nextDate());
		row.setValue("messagetype", "function_call");
		row.setValue("function", inCall.get("name"));
		row.setValue("arguments", truncate(String.valueOf(inCall.get("arguments"))));
		row.setValue("user", "agent");
		row.setValue("userid", "agent");
		row.setValue("author", "agent");
		inBench.getSearcher("thought").saveData(row);
		return callId;
	}

	/** Record a tool result into the transcript.
	 *
	 * The result is stored nearly whole in "resultfull", and the transcript gets a
	 * summary that points back to it by call id.
	 *
	 * The row carries the call id as its command, which pairs it with its call.
	 */
	protected void recordToolResult(
			final TestBench inBench,
			final ElneNo inFrame,
			final String inCallId,
			final String inResult) {
		final org.openedit.Data row = inBench.getSearcher("thought").createNewData();
		row.setValue("framepath", inFrame.getFramePath());
		row.setValue("date", nextDate());
		row.setValue("messagetype", "function_response");
		row.setValue("command", inCallId);
		// The stored copy keeps up to 200000 characters plus a truncation note. The transcript
		// gets only the 3000-character head from summarize.
		row.setValue("resultfull", truncate(inResult, 200_000));
		row.setValue("function_response", summarize(inResult, inCallId));
		row.setValue("user", "agent");
		row.setValue("userid", "agent");
		row.setValue("author", "agent");
		inBench.getSearcher("thought").saveData(row);
	}

	/** Run a tool unless the same call, keyed by tool and arguments, has already
	 *  run since the last mutating tool; a repeat gets the earlier result back. */
	protected String runToolOnce(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame,
			final String inName,
			final Map<String, Object> inArgs,
			final Set<String> inFired,
			final List<String> inRan) {
		// The key is the tool name plus the text of the arguments map, so the same tool with
		// different arguments is a different call.
		final String key = inName + " " + inArgs;
		@SuppressWarnings("unchecked")
		Map<String, String> results = (Map<String, String>) inFrame.getValue("toolresults");
		if (results == null) {
			results = new HashMap<>();
			inFrame.setValue("toolresults", results);
		}
		if (inFired.contains(key)) {
			// A key can be in fired without a stored result, since fired and toolresults are kept
			// as separate frame values. In that case a fixed message is returned.
			final String earlier = results.get(key);
			return earlier != null ? earlier : inName + ": no new result for those arguments";
		}
		// The key is marked fired before the tool runs, and runTool catches every failure, so a
		// failing call is not retried with the same arguments. Its error text becomes the cached
		// result.
		inFired.add(key);
		inRan.add(inName);
		final String result = runTool(inBench, inReq, inFrame, inName, inArgs);
		results.put(key, result);
		// A write changes what a read would see, so the cache stops being true.
		if (isMutating(inName)) {
			// This is cleared after the result is stored, so a repeated mutating call always runs
			// again.
			inFired.clear();
			results.clear();
		}
		return result;
	}

	protected boolean isMutating(final String inName) {
		// Names must match exactly. "open" counts as mutating too.
		return "replaceSelection".equals(inName)
				|| "write".equals(inName)
				|| "format".equals(inName)
				|| "organizeImports".equals(inName)
				|| "open".equals(inName);
	}

	/** Run one tool by loading its action through the frame's state machine. */
	protected String runTool(
			final TestBench inBench,
			final WebPageRequest inReq,
			final ElneNo inFrame,
			final String inName,
			final Map<String, Object> inArgs) {
		try {
			final FrameManager manager = inBench.getFrameManager();
			final FrameStateMachine fsm = manager.getStateMachine(inFrame);
			// The action is loaded from "actions/" plus the tool name, so "read" loads
			// "actions/read".
			final FrameResponse response = manager.loadFrameResponse("actions/" + inName, fsm, inFrame, inBench, inArgs);
			if (Boolean.TRUE.equals(response.getError())) {
				return "error: " + response.getException();
			}
			final String output = response.getOutput();
			// Output is trimmed, and blank output becomes "<name>: done", so the model always gets
			// some result.
			return output == null || output.trim().isEmpty() ? inName + ": done" : output.trim();
		} catch (Throwable t) {
			getLog().warn("Tool failed: " + inName, t);
			return "error: " + t;
		}
	}

	protected Map<String, Object> parseArguments(final Object inArguments) {
		if (inArguments == null) {
			return new LinkedHashMap<>();
		}
		try {
			// Arguments arrive as JSON text. A valid value that is not an object, such as an
			// array, also gives an empty map.
			final Object parsed = new JSONParser().parse(String.valueOf(inArguments));
			if (parsed instanceof Map) {
				return (Map<String, Object>) parsed;
			}
		} catch (Throwable t) {
			// Unparseable arguments become empty ones.
		}
		return new LinkedHashMap<>();
	}

	/** Drop the IDE snapshot block carried in the prompt from the stored message. */
	protected String stripSnapshot(final String inPrompt) {
		if (inPrompt == null) {
			return null;
		}
		// Everything from the marker on is dropped, so "fix the test\n\nIDE workspace snapshot..."
		// stores "fix the test".
		final int idx = inPrompt.indexOf("IDE workspace snapshot (plain data, authoritative):");
		return idx < 0 ? inPrompt : inPrompt.substring(0, idx).trim();
	}

	protected String truncate(final String inText) {
		return truncate(inText, 8000);
	}

	protected String truncate(final String inText, final int inMax) {
		if (inText != null && inText.length() > inMax) {
			// An 8010-character text keeps 8000 characters plus a note saying 10 were cut.
			return inText.substring(0, inMax) + "\n... [truncated " + (inText.length() - inMax) + " chars]";
		}
		return inText;
	}

	/** What the transcript carries for a tool result: the head of it, and a pointer
	 *  to the stored copy when it is longer. */
	protected String summarize(final String inResult, final String inCallId) {
		if (inResult == null) {
			return "";
		}
		final int head = 3000;
		if (inResult.length() <= head) {
			return inResult;
		}
		// Cut on a line, so the head is never a torn line.
		String cut = inResult.substring(0, head);
		final int nl = cut.lastIndexOf('\n');
		// The head is cut back to its last newline only when that newline is past the halfway mark
		// of 1500 characters. Otherwise all 3000 characters are kept, so a newline at 2900 gives
		// 2900 characters and one at 1000 gives 3000.
		if (nl > head / 2) {
			cut = cut.substring(0, nl);
		}
		// The note tells the model how to fetch the rest by call id, optionally filtered with
		// grep.
		return cut + "\n... [" + inResult.length() + " chars total; fetch the rest with more id=" + inCallId + ", optionally more id=" + inCallId + " grep=<pattern>]";
	}

	/** Append one message to the thought datastore, under the request's user, or
	 *  as the agent when there is no request. */
	protected void record(
			final TestBench inBench,
			final ElneNo inFrame,
			final WebPageRequest inReq,
			final String inMessage,
			final String inType) {
		final org.openedit.Data row = inBench.getSearcher("thought").createNewData();
		row.setValue("framepath", inFrame.getFramePath());
		row.setValue("date", nextDate());
		row.setValue("message", truncate(inMessage));
		row.setValue("messagetype", inType);
		if (inReq == null) {
			row.setValue("user", "agent");
			row.setValue("userid", "agent");
			row.setValue("author", "agent");
		} else {
			final String user = inReq.getUserName();
			// With no user name on the request, the row is attributed to "user".
			row.setValue("user", user == null ? "user" : user);
			row.setValue("userid", user == null ? "user" : user);
			row.setValue("author", user == null ? "user" : user);
		}
		inBench.getSearcher("thought").saveData(row);
	}

}
