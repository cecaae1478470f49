/*
 * Manages persisted frames kept by the "framenode" searcher: it creates them under a path lock,
 * loads, saves and deletes them, and builds a Groovy state machine for each frame from its
 * framecode or framesource. tickUntilDone and createFrame drive those machines with tick calls.
 * loadFrameResponse renders a template under the frames tree with a request filled from the frame,
 * the machine and caller params, then stores the outcome as a "thought" record and broadcasts it.
 * Other helpers scan the frames tree for pages that opt into auto-creation, register listener
 * rows, and resolve LLM template and prompt paths. Most collaborators come lazily from the module
 * manager through the cached TestBench, so catalog id and module manager must be set first.
 */
package org.elneno.fsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.events.PathEventManager;
import org.entermediadb.scripts.GroovyScriptRunner;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptLogger;
import org.entermediadb.scripts.ScriptManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.PropertyDetail;
import org.openedit.data.Searcher;
import org.openedit.event.WebEvent;
import org.openedit.locks.Lock;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.util.ExecutorManager;
import org.openedit.util.PathProcessor;
import org.elneno.ai.FrameStateMachine;
import org.elneno.fsm.util.FrameToCyto;
import org.elneno.llm.llama.LlamaManager;
import org.elneno.testbench.TestBench;

/**
 * Only the catalog id and module manager are injected through setters; the bench and executor
 * fields are filled lazily on first use and never reset.
 */
public class FrameManager implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(FrameManager.class);
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected TestBench fieldTestBench;
	private ExecutorService frameExecutor;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		this.fieldCatalogId = inCatalogId;
	}

	/**
	 * Looked up from the module manager on every call rather than cached, unlike the bench and the
	 * frame executor.
	 */
	public ExecutorManager getThreads()
	{
		ExecutorManager queue = (ExecutorManager)getModuleManager().getBean(getCatalogId(), "executorManager");
		return queue;
	}

	/**
	 * Synchronized so concurrent first callers share a single executor; it is created once with
	 * the arguments 4 and 20 and the name FrameMesh, then reused for the manager's lifetime.
	 */
	public synchronized ExecutorService getFrameExecutor()
	{
		if (frameExecutor == null )
		{
			frameExecutor = getThreads().createExecutor(4, 20, "FrameMesh");
		}
		return frameExecutor;
	}


	public ElneNo createFrame(String inPath, String inFsm)
	{
		return createFrame(inPath, inFsm, new HashMap());
	}


	public ElneNo createFrame(String inPath, String inFsm, Map inInitialVals)
	{
		return createFrame(inPath, inFsm, inInitialVals, false);
	}


	/**
	 * Synchronized on the manager, so createFrame calls on one instance never overlap. The path
	 * lock additionally excludes tickUntilDone and other holders of the same path, since all use
	 * the owner tag framemesh.
	 */
	public synchronized ElneNo createFrame(final String inPath, final String inFsm, final Map inInitialVals, final boolean inRepointExisting)
	{
		ElneNo frame = loadFrameFromPath(inPath);
		// With repointing off, an existing frame wins even when its framesource differs from
		// inFsm; only a warning is logged and nothing is saved.
		if (frame != null && !inRepointExisting)
		{
			String current = frame.get("framesource");
			if (inFsm != null && !inFsm.equals(current))
			{
				log.warn("Frame " + inPath + " already exists with framesource '" + current + "', not '" + inFsm
						+ "'. Returning it unchanged - pass inRepointExisting=true to take it over.");
			}
			return frame;
		}
		log.info("creating " + inPath);

		// lockIfPossible does not wait: a null lock means another holder has the path, so the
		// currently stored frame is returned instead, which is null if nothing is saved there yet.
		final Lock lock = getTestBench().getMediaArchive().getLockManager().lockIfPossible(inPath, "framemesh");
		if (lock == null)
		{
			return loadFrameFromPath(inPath);
		}
		try
		{
			FrameSearcher framenodes = (FrameSearcher)getTestBench().getSearcher("framenode");
			// createFramePath can hand back a node already stored at the path, so creationdate is
			// only filled when missing and a repointed frame keeps its original date.
			frame = framenodes.createFramePath(inPath);
			if (frame.get("creationdate") == null)
			{
				frame.setValue("creationdate", new Date());
			}

			frame.setValue("activeframe", true);
			// Set before applyInitialValues, so an initial framesource value replaces inFsm when
			// the searcher declares that field; a null inFsm stores null here.
			frame.setValue("framesource", inFsm);

			if(inInitialVals != null){
				applyInitialValues(frame, inInitialVals);
			}

			// A frame with neither framesource nor framecode and no inFsm is saved without a
			// state, so tickUntilDone later stops on it at once.
			if (isRunnable(frame) || inFsm != null)
			{
				frame.setValue("state", "init"); // All new frames start at init

				FrameStateMachine fsm = getStateMachine(frame);
				if (fsm != null)
				{
					fsm.setFrame(frame);
					fsm.setTestBench(getTestBench());
					// Ticked once before the save below, so whatever this first tick changes on
					// the frame is stored along with it.
					fsm.tick();
				}
			}
			saveFrame(frame);
			return frame;
		}
		finally
		{
			// Released in finally so a failing script or save does not leave the path locked,
			// which would make later createFrame and tickUntilDone calls for it give up.
			getTestBench().getMediaArchive().getLockManager().release(lock);
		}

	}

	/**
	 * Copies caller values onto the frame, keeping only keys that the frame's state machine or the
	 * framenode searcher declares; other keys are logged at debug and dropped.
	 */
	protected void applyInitialValues(ElneNo inFrame, Map inInitialVals)
	{
		FrameSearcher searcher = getFrameSearcher();


		// framesource and framecode go first because createDetailsForFrame below builds the state
		// machine from them. Example: {framesource: chat/flow, topic: x} sets framesource, then
		// keeps topic only if chat/flow's machine or the searcher declares it.
		final String[] definingFields = new String[] { "framesource", "framecode" };

		for (String defining : definingFields)
		{
			Object val = inInitialVals.get(defining);
			if (val != null && searcher.getDetail(defining) != null)
			{
				inFrame.setValue(defining, val);
			}
		}


		Set<String> applicable = new HashSet<>();
		// Null when no state machine can be built; then only searcher-declared keys pass the check
		// below.
		var details = createDetailsForFrame(inFrame);
		if (details != null)
		{
			for (PropertyDetail detail : details)
			{
				applicable.add(detail.getId());
			}
		}

		for (Object rawKey : inInitialVals.keySet())
		{
			String id = String.valueOf(rawKey);
			if ("framesource".equals(id) || "framecode".equals(id))
			{
				continue; // already handled above
			}
			if (applicable.contains(id) || searcher.getDetail(id) != null)
			{
				// Null values are skipped, so an initial value can never clear a field the frame
				// already has.
				Object val = inInitialVals.get(rawKey);
				if (val != null)
				{
					inFrame.setValue(id, val);
				}
			}
			else
			{
				log.debug("createFrame ignoring initial value for undeclared property " + id);
			}
		}
	}

	/**
	 * Resolved from the module manager on first use and cached in fieldTestBench.
	 */
	protected TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}


	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}


	public void saveFrame(ElneNo inFrame)
	{
		FrameSearcher framenodes = (FrameSearcher)getTestBench().getSearcher("framenode");
		framenodes.saveData(inFrame);
	}

	/**
	 * A null path returns null without touching the searcher; lookup is by path, unlike loadFrame,
	 * which goes by record id.
	 */
	public ElneNo loadFrameFromPath(String inString)
	{
		if (inString == null)
		{
			return null;
		}
		FrameSearcher framenodes = (FrameSearcher)getTestBench().getSearcher("framenode");
		return framenodes.loadFrameByPath(inString);
	}

	public void deleteFrame(ElneNo inTodelete)
	{
		FrameSearcher framenodes =  (FrameSearcher) getTestBench().getSearcher("framenode");
		framenodes.deleteFrame(inTodelete);
	}




	public ElneNo loadFrame(String inId)
	{
		FrameSearcher framenodes = (FrameSearcher) getTestBench().getSearcher("framenode");
		return (ElneNo) framenodes.loadData(inId);
	}





	/**
	 * Creates the frame if needed, then ticks it until it reports
	 * <code>ready</code> or <code>done</code> (or the step cap is reached),
	 * and puts the resulting {@code frame}, {@code state} and {@code steps}
	 * on the request. Problems are reported through the {@code error} page value.
	 *
	 * Request parameters:
	 *   framepath    (required) the page-style path, e.g. /appid/frames/instances/chat---<sessionid>
	 *   framesource  (required only when the frame does not exist yet)
	 *   maxSteps     (optional, default 50 - safety cap on ticks)
	 */
	public void tickUntilDone(WebPageRequest inReq)
	{
		String framepath = inReq.findValue("framepath");
		if (framepath == null || framepath.isEmpty())
		{
			inReq.putPageValue("error", "framepath is required");
			return;
		}
		ElneNo frame = loadFrameFromPath(framepath);
		if (frame == null)
		{
			String framesource = inReq.findValue("framesource");
			if (framesource == null || framesource.isEmpty())
			{
				inReq.putPageValue("error", "no frame for framepath=" + framepath + " and no framesource to create one");
				return;
			}
			// A framesource with a .. segment is refused before it can become part of a script
			// path under frames/.
			if (!isWithinFramesTree(framesource))
			{
				inReq.putPageValue("error", "framesource must stay within the frames tree: " + framesource);
				return;
			}
			// createFrame takes and releases the same path lock itself, so it has to finish before
			// the lock below is requested.
			frame = createFrame(framepath, framesource, new HashMap());
		}

		// One executing agent per frame: a second entrant is rejected rather than queued.
		TestBench bench = getTestBench();
		// The lock is taken on the frame's stored path, not the raw request value, with the same
		// owner tag as createFrame so the two exclude each other.
		final var lock = bench.getMediaArchive().getLockManager().lockIfPossible(frame.getFramePath(), "framemesh");
		if (lock == null)
		{
			inReq.putPageValue("error", "could not acquire lock for framepath=" + frame.getFramePath());
			return;
		}
		try
		{
			FrameStateMachine fsm = getStateMachine(frame);
			if (fsm == null)
			{
				inReq.putPageValue("error", "no state machine for framepath=" + frame.getFramePath());
				return;
			}
			fsm.setTestBench(bench);
			fsm.setFrame(frame);
			// loadFrameResponse reuses the machine's request when one is set, so templates
			// rendered through it during these ticks see this request.
			fsm.setRequest(inReq);

			// A non-numeric maxSteps keeps the default of 50; zero or a negative value runs no
			// tick at all.
			int max = 50;
			String maxParam = inReq.findValue("maxSteps");
			if (maxParam != null)
			{
				try
				{
					max = Integer.parseInt(maxParam.trim());
				}
				catch (NumberFormatException e)
				{
					// keep default
				}
			}

			int steps = 0;
			// steps is incremented on every check, including the one that breaks. Example: a frame
			// already ready breaks with steps 1; with max 50 and a frame that never settles, 50
			// ticks run and steps ends at 51.
			while (steps++ < max)
			{
				String state = frame.get("state");
				// A null state also ends the loop, so a frame never put into init is not ticked.
				if (state == null || "done".equals(state) || "ready".equals(state))
				{
					break;
				}
				fsm.tick();
			}

			inReq.putPageValue("frame", frame);
			inReq.putPageValue("state", frame.get("state"));
			inReq.putPageValue("steps", steps);
		}
		finally
		{
			bench.getMediaArchive().getLockManager().release(lock);
		}
	}



	/**
	 * Paths starting with a slash are taken from the application root; others are relative to the
	 * frame's family directory. Example: app id app, framesource chat/flow, runPath tools/search
	 * gives /app/frames/chat/tools/search, trying .json first and then .html.
	 */
	public  FrameResponse loadFrameResponse(final String runPath, final FrameStateMachine fsm, final ElneNo frame, final TestBench bench, final Map<String,Object> params)
	{
		PathEventManager manager = (PathEventManager) getModuleManager().getBean(bench.getCatalogId(), "pathEventManager");
		String runfinal = "";
		String eventroot = "";
		String source = frame.get("framesource");

		String frameroot = getFrameRoot(frame);


		if( runPath.startsWith("/") )
		{
			runfinal = "/" +bench.getApplicationId() + runPath;
		}
		else
		{
			runfinal = "/" + bench.getApplicationId() + "/frames/" + (frameroot == null ? "" : frameroot + "/") + runPath;
		}

		FrameResponse response = new FrameResponse();

		String jsoncheck = runfinal + ".json";
		Page runnable = manager.getPageManager().getPage(jsoncheck);
		if (!runnable.exists())
		{
			runnable = manager.getPageManager().getPage(runfinal + ".html");
		}
		eventroot = runnable.getParentPath();

		String path = runnable.getPath();

		// The frame's user field names the owner; a fresh request is built as that user, or with a
		// null user when the field is empty.
		String owner = frame.get("user");
		User user = null;
		if( owner != null)
		{
			user =bench.getUserManager().getUser(owner);
		}
		WebPageRequest request = fsm.getRequest();
		if(request == null)
		{
			request = manager.getRequestUtils().createPageRequest(path,user);
		}

		// frameid is set on both a reused and a fresh request, so templates can find the frame by
		// id either way.
		request.setRequestParameter("frameid",frame.getId());
		// A webevent's properties are copied like params: Strings and String arrays also become
		// request parameters, other values are only page values. Its data value is added to
		// params, so it is copied again by the loop below.
		WebEvent webevent = (WebEvent) params.get("webevent");
		if (webevent != null)
		{
			params.put("data",webevent.getValue("data"));
			response.setValue("searchtype", webevent.getSearchType());
			response.setValue("operation", webevent.getOperation());
			Map<?,?> map = webevent.getProperties();
			for (Map.Entry<?, ?> entry : map.entrySet())
			{
				String key = String.valueOf(entry.getKey());
				Object value = entry.getValue();
				request.putPageValue(key, value );
				if( value instanceof String)
				{
					request.setRequestParameter(key, (String)value);
					request.putPageValue(key, value );
				}
				else if( value instanceof String[] )
				{
					request.setRequestParameter(key, (String[])value);
				}
				else
				{
					request.putPageValue(key, value );
				}
			}
		}
		// params are applied after the webevent properties, so a params key overrides a property
		// of the same name.
		if(params !=null)
		{
			for (final Map.Entry<String, Object> entry : params.entrySet())
			{
				String key = entry.getKey();
			 	Object value = entry.getValue();
				request.putPageValue(key, value );
				if( value instanceof String)
				{
					request.setRequestParameter(key, (String)value);
					request.putPageValue(key, value );
				}
				else if( value instanceof String[] )
				{
					request.setRequestParameter(key, (String[])value);
				}
				else
				{
					request.putPageValue(key, value );
				}
			}
		}
		request.putPageValue("frame",frame);
		request.putPageValue("fsm", fsm);
        // The logger captures output under the runPath prefix and is exposed to the template both
        // directly as log and inside params.
        ScriptLogger logs = new ScriptLogger();
        logs.setPrefix(runPath);
        logs.startCapture();
        request.putPageValue("log", logs);
        params.put("log", logs);
        request.putPageValue("params", params);
		try		
        {
			String output = getTestBench().getRender().loadInputFromTemplate(request, path);
			response.setOutput(output);
		}
	    catch ( Throwable t)
        {
	    	logs.error("Exception in loadFrameResponse", t);
	    	response.setError(true);
	    	response.setException(t);
	    }
        finally
		{
	    	// Capture is stopped in finally so it does not stay open after a failure, and the logs
	    	// are attached either way.
	    	logs.stopCapture();
	    	response.setLogs(logs);
	    }
		response.setRequest(request);
		// Every call, successful or failed, writes one thought record and broadcasts it.
		logFrameEvent(frame, request, response);
		return response;
	}




	/**
	 * @param eventName  name of the event to find (case-insensitive)
	 * @param args       JSON object holding an {@code events} array
	 */
	public Map getEvent(String eventName, JSONObject args) {
		// Returns null for null args, a missing or non-array events value, or no match; non-object
		// entries are skipped and the first match wins. Example: events [{name: Search}] with
		// eventName search returns that object.
		if (args == null) return null;
		Object evObj = args.get("events");
		if (!(evObj instanceof JSONArray)) return null;
		JSONArray events = (JSONArray) evObj;
		for (Object e : events) {
			if (!(e instanceof JSONObject)) continue;
			JSONObject event = (JSONObject) e;
			String name = (String) event.get("name");
			if (eventName.equalsIgnoreCase(name)) {
				return event;
			}
		}
		return null;
	}


	/**
	 * Returns the directory part of framesource. Example: " chat/flow " trims to chat/flow and
	 * gives chat, a/b/c gives a/b, while flow or /flow gives null because the last slash is not
	 * past index 0.
	 */
	public String getFrameRoot(ElneNo inFrame)
	{
		if(inFrame == null)
		{
			return null;
		}

		String framesource = inFrame.get("framesource");
		if(framesource == null)
		{
			return null;
		}

		framesource = framesource.trim();

		int lastslash = framesource.lastIndexOf("/");
		if (lastslash <= 0)
		{
			return null;
		}

		return framesource.substring(0, lastslash);

	}

	/** Cap long strings stored on each thought record (dumps, stack traces, etc.). */
	protected String truncate(String inText)
	{
		// Example: an 8500-character text keeps its first 8000 characters plus a note that 500
		// were cut; null and shorter texts are returned unchanged.
		final int max = 8000;
		if (inText != null && inText.length() > max)
		{
			return inText.substring(0, max) + "\n... [truncated " + (inText.length() - max) + " chars]";
		}
		return inText;
	}

	/**
	 * Saves a plain log thought with fixed agent author fields and broadcasts it; unlike the
	 * response variant, the text is not truncated.
	 */
	public void logFrameEvent(ElneNo inFrame, String inLog) throws Exception
	{
		TestBench bench = getTestBench();
		Searcher  thoughts = bench.getSearcher("thought");
		Data newMessage = (Data) thoughts.createNewData();
		
		newMessage.setValue("framepath", inFrame.getFramePath());
		
		newMessage.setValue("date", new Date());
		newMessage.setValue("userid", "agent");
		newMessage.setValue("user","agent");
		newMessage.setValue("author", "agent");
		newMessage.setValue("messagetype", "log");
		newMessage.setValue("message", inLog);
		
		thoughts.saveData(newMessage);
		
		broadcastFrameEvent(inFrame, newMessage);
	}

	/**
	 * Builds a thought from a rendered response: function_call when the template set a function
	 * page value, else log, with output and joined logs each capped by truncate.
	 */
	public void logFrameEvent(ElneNo inFrame, WebPageRequest inReq, FrameResponse response)
	{
		TestBench bench = getTestBench();
		Searcher  thoughts = bench.getSearcher("thought");
		Data newMessage = (Data) thoughts.createNewData();

		// Required Fields
		newMessage.setValue("framepath", inFrame.getFramePath());
		newMessage.setValue("date", new Date());
		newMessage.setValue("userid", "agent");
		newMessage.setValue("user","agent");
		newMessage.setValue("author", "agent");


		// Optional Fields
		String function = (String) inReq.getPageValue("function");

		String output = truncate(response.getOutput());

		String operation = (String) response.getValue("operation");
		newMessage.setValue("operation",operation);
		
		
		if( function != null)
		{		
			// a function template was called
			newMessage.setValue("messagetype","function_call");
			newMessage.setValue("function", function);
			newMessage.setValue("function_response", output);
		}
		else	
		{
			newMessage.setValue("messagetype", "log");
			newMessage.setValue("message", output);
		}
		
		if (response.getLogs() != null)
		{
			String allLogs = truncate(String.join("\n", response.getLogs().listLogs()));
			newMessage.setValue("log", allLogs);
		}

		// getError is a Boolean, so it is checked for null before being unboxed.
		if (response.getError() != null && response.getError())
		{
			newMessage.setValue("error","true");
			if (response.getException() != null)
			{
				newMessage.setValue("exception", response.getException().toString()); //TODO: get trace
			}
		}


		WebPageRequest req = response.getRequest();
		Map json = req.getJsonRequest();
		if(json != null)
		{
			newMessage.setValue("arguments",json.toString());
		}

		thoughts.saveData(newMessage);
		
		broadcastFrameEvent(inFrame, newMessage);
	}



	/**
	 * Sends two messages through the bench server: first one whose command is the record's
	 * operation, or messagereceived when none, with the message text; then the same object reused
	 * with command done and empty content.
	 */
	public void broadcastFrameEvent(ElneNo inFrame, Data inMessage)
	{
		// function_call records from logFrameEvent do not set message, so content and message can
		// be null for them.
		String message = inMessage.get("message");

		JSONObject msg = new JSONObject();
		msg.put("framepath",inFrame.getFramePath());
		msg.put("frame",inFrame.getFramePath());
		msg.put("messageid",inMessage.getId());
		msg.put("userid", "agent");
		msg.put("user","agent");
		msg.put("author", "agent");

		String operation = inMessage.get("operation");
		if( operation == null )
		{
			msg.put("command", "messagereceived");
		}
		else
		{
			msg.put("command", operation);
		}


		msg.put("content", message); // TODO: Remove content field as it is a duplicate of message?
		
		msg.put("message", message);
				
		
		getTestBench().getBenchServer().broadcastMessage(msg);
		
		msg.put("command", "done");
		msg.put("content", "");
		// The second broadcast still carries the message key from the first, because only command
		// and content are overwritten.
		getTestBench().getBenchServer().broadcastMessage(msg);
	}



	/**
	 * Maps a page path to the frame's framesource: the page path relative to the
	 * frames/ tree, minus the .groovy suffix. For example,
	 *   framesourceForPath("/root/applications/app/frames/", "/root/applications/app/frames/CallFrame/TickFrameMesh.groovy")
	 *   => "CallFrame/TickFrameMesh"
	 */
	protected String framesourceForPath(String inFramesRoot, String inWebPath)
	{
		// The prefix is removed only when the path starts with inFramesRoot; otherwise the whole
		// path is kept minus .groovy. Example: root /x/ and path /y/a.groovy give /y/a.
		if (inWebPath == null)
		{
			return null;
		}
		String relative = inWebPath;
		if (inFramesRoot != null && relative.startsWith(inFramesRoot))
		{
			relative = relative.substring(inFramesRoot.length());
		}
		if (relative.endsWith(".groovy"))
		{
			relative = relative.substring(0, relative.length() - ".groovy".length());
		}
		return relative;
	}

	private static final String GROOVY_SUFFIX = ".groovy";

	/**
	 * Walks every page under /WEB-INF/base/[applicationid]/frames/ and auto-creates a
	 * frame for each page that sets "createframe".
	 *
	 * The page opts in with two properties:
	 *   createframe = true
	 *   framepath   = /appid/frames/Maintenance
	 *
	 * The framesource is derived from the page's own location under frames/:
	 * the page path relative to frames/, minus the .groovy suffix — the
	 * same form FrameManager.createFrame and getStateMachine use to resolve the script.
	 */
	public void scanFrames()
	{
		String applicationId = getTestBench().getApplicationId();
		if (applicationId == null || applicationId.trim().isEmpty())
		{
			log.warn("scanFrames needs an application id to locate the frames tree");
			return;
		}

		// The root ends with a slash, so stripping it in framesourceForPath leaves no leading
		// slash, the form getStateMachine appends after /frames/.
		final String framesRoot = "/WEB-INF/base/" + applicationId + "/frames/";
		log.info("Scanning " + framesRoot + " for frames to create");

		PathProcessor processor = new PathProcessor()
		{
			public void processFile(ContentItem inContent, User inUser)
			{
				// Counts every file visited, not only frames created, so the final log reports
				// files scanned.
				incrementCount();
				String sourcepath = inContent.getPath();
				if (!sourcepath.endsWith(GROOVY_SUFFIX))
				{
					return;
				}
				Page page = getPageManager().getPage(sourcepath);

				if (!page.isPropertyTrue("createframe"))
				{
					return;
				}

				String framepath = page.get("framepath");
				if (framepath == null || framepath.trim().isEmpty())
				{
					FrameManager.log.warn("Page " + sourcepath + " sets createframe but has no framepath; skipping");
					return;
				}

				String framesource = FrameManager.this.framesourceForPath(getRootPath(), sourcepath);

				// true = repoint any existing frame to this framesource
				ElneNo frame = FrameManager.this.createFrame(framepath, framesource, null, true);
				// createFrame returns null only when the path is locked elsewhere and nothing is
				// stored there yet.
				if (frame != null)
				{
					FrameManager.log.info("Auto-created frame " + framepath + " from " + framesource);
				}
			}
		};
		processor.setRecursive(true);
		processor.setRootPath(framesRoot);
		processor.setPageManager(getTestBench().getPageManager());
		processor.setIncludeMatches("*.groovy");
		processor.process();
		log.info("Scanned " + processor.getExecCount() + " frame file(s)");
	}

	/**
	 * eventstring has the form searchtype:operation:dataid, e.g. asset:save:123. split drops
	 * trailing empty parts, so asset:save: has two parts and throws.
	 */
	public void setupListener(ElneNo frame, String eventstring)
	{
		
		String s = eventstring.trim();
		String [] splits = s.split(":");
		if (splits.length != 3)
		{
			log.info(eventstring);
			log.info( frame.getValue("framesource"));
			throw new IllegalArgumentException("Event string must have 3 parts: searchtype:operation:dataid");
		}

		String searchType = splits[0].trim();
		String operation = splits[1].trim();
		String dataId = splits[2].trim();

		final Searcher listeners = getTestBench().getSearcher("framelistener");

		// Check if this listener already exists for this frame
		String hash = DigestUtils.sha1Hex(eventstring);
		Data existing = (Data) listeners.query()
			.exact("framepath", frame.getFramePath())
			.exact("hash", hash)
			.exact("listensearchtype", searchType)
			.searchOne();

		if (existing != null)
		{
			log.debug("Listener already exists for frame " + frame.getId() + " event: " + eventstring);
			return;
		}

		Data row = listeners.createNewData();
		row.setValue("listensearchtype", searchType);
		row.setValue("dataid", dataId);

		row.setValue("operation", operation);
		row.setValue("framepath", frame.getFramePath());
		row.setValue("frameid", frame.getId());
		row.setValue("eventstring", eventstring);
		row.setValue("hash", hash);
		listeners.saveData(row);

		log.info("Auto-wired frame listener: " + searchType + ":" + operation + ":" + dataId);
	}


	/**
	 * Only checks that a field is non-empty; whether a script actually exists is decided later by
	 * getStateMachine.
	 */
	public boolean isRunnable(ElneNo inFrame)
	{
		if (inFrame == null)
		{
			return false;
		}
		String frameSource = inFrame.get("framesource");
		if (frameSource != null && !frameSource.isEmpty())
		{
			return true; // framesource only, trust in dynamic compilation
		}
		String frameCode = inFrame.get("framecode");
		if (frameCode != null && !frameCode.isEmpty())
		{
			return true;  // framecode only
		}

		return false;   // both are null or empty
	}

	public String getFramesRoot()
	{
		// Returns /appid with no frames segment, unlike framesPath, which appends /frames/.
		return"/" + getTestBench().getApplicationId() ;
	}

	/**
	 * framecode wins: when set, the shared JsonFrame.groovy script is instantiated and built from
	 * that code; if that script page is missing, framesource is tried as
	 * /appid/frames/<framesource>.groovy. Returns null when nothing resolves or any exception
	 * occurs, which is logged.
	 */
	public FrameStateMachine getStateMachine(ElneNo inFrame)
	{
		if (inFrame == null)
		{
			log.error("Null frame passed to getStateMachine()");
			return null;
		}

		String frameSource = inFrame.get("framesource");
		String frameCode = inFrame.get("framecode");


		try
		{
			GroovyScriptRunner runner = (GroovyScriptRunner) getModuleManager().getBean("groovyScriptRunner");
			if (frameCode != null && !frameCode.isEmpty())
			{
				Script script = getScriptManager().loadScript(	"/" + getTestBench().getApplicationId()  + "/frames/base/JsonFrame.groovy");

				if (script.getPage().exists())
				{

					FrameStateMachine fsm = (FrameStateMachine) runner.newInstance(script);
					fsm.setFrame(inFrame);
					fsm.setTestBench(getTestBench());
					fsm.buildFsm(frameCode);
					return fsm;
				}
				else
				{
					log.warn("JsonFrame.groovy missing in /frames/base/");
				}
			}

			if (frameSource != null && !frameSource.isEmpty() && isWithinFramesTree(frameSource))
			{
				Script script = getScriptManager().loadScript(	"/" + getTestBench().getApplicationId()  +"/frames/" + frameSource + ".groovy");
				if (script.getPage().exists())
				{
					FrameStateMachine fsm = (FrameStateMachine) runner.newInstance(script);
					fsm.setTestBench(getTestBench());
					fsm.setFrame(inFrame);
					return fsm;
				}
				else
				{
					log.warn("Script not found for frame source: " + frameSource);
				}
			}

			// Reached also after a missing-script warning above, so both warnings can be logged
			// for one frame.
			log.warn("Frame has neither valid framecode nor framesource: " + inFrame.getId());



		}
		catch (Exception ex)
		{
			log.error("Error creating FrameStateMachine for frame " + inFrame.getId(), ex);
		}

		return null;
	}

	protected ScriptManager getScriptManager()
	{
		return (ScriptManager) getTestBench().getBean("scriptManager");
	}

	/**
	 * Splits on both slash kinds and rejects any segment that is .. after trimming. Example:
	 * chat/../x is rejected, chat/..flow is accepted.
	 */
	private boolean isWithinFramesTree(String inFramesource)
	{
		for (String segment : inFramesource.split("[/\\\\]"))
		{
			if ("..".equals(segment.trim()))
			{
				return false;
			}
		}
		return true;
	}


	public ElneNo getFrameById(String inFrameid)
	{
		return (ElneNo) getTestBench().getData("framenode", inFrameid);
	}

	public String analyzeStateMachine(ElneNo inFrameSource)
	{
		return analyzeStateMachine(getStateMachine(inFrameSource));
	}

	public String analyzeStateMachine(FrameStateMachine inFsm)
	{
		FrameAnalyzer analyzer = (FrameAnalyzer) getTestBench().getBean("frameAnalyzer");
		final String jsonoutput = analyzer.analyze(inFsm);
		log.debug(jsonoutput);
		return jsonoutput;

	}
	

	public FrameSearcher getFrameSearcher()
	{
		return (FrameSearcher) getTestBench().getSearcher("framenode");
	}
	
	/**
	 * Converts the machine's details map into PropertyDetail objects with defaults type text, name
	 * equal to the id and editable true. Returns null, not an empty list, when no machine can be
	 * built; a definition value of another type makes its cast throw.
	 */
	public List<PropertyDetail> createDetailsForFrame(ElneNo inFsm)
	{
		FrameStateMachine fsm = getStateMachine(inFsm);
		List<PropertyDetail> details = new ArrayList<>();
		if(fsm == null){
			return null;
		}

        fsm.getDetails().forEach((id, defn) -> {
                PropertyDetail pd = new PropertyDetail();
                pd.setId(id);
                pd.setDataType((String)defn.getOrDefault("type", "text"));
                pd.setCatalogId(getTestBench().getCatalogId());
					pd.setListId((String)defn.getOrDefault("listid", null));
					pd.setName((String)defn.getOrDefault("name", id));
					pd.setEditable((Boolean)defn.getOrDefault("editable", true));
					pd.setViewType((String)defn.getOrDefault("viewtype", null));
					details.add(pd);
            }
		);
		
		return details;
	}

	public ElneNo createFrame(String inFramePath) {
		// The String cast selects the String overload rather than the Map one, giving a frame with
		// a null framesource and no initial values.
		return createFrame(inFramePath, (String) null);
	}

	public FrameToCyto getFrameToCyto()
	{
		// A new exporter is built on each call with the current bench.
		FrameToCyto c = new FrameToCyto();
		c.setTestBench(getTestBench());
		return c;
	}

	public String frameToCyto(ElneNo inFrame)
	{
		return getFrameToCyto().export(inFrame, 4).toJSONString();
	}

	public List<PropertyDetail> createDetailsForFrame(String inFinalsource)
	{
		// The throwaway frame holds only framesource and is never saved, so details can be listed
		// for a source before any frame exists.
		ElneNo throwaway = new ElneNo();
		throwaway.setValue("framesource", inFinalsource);
		return createDetailsForFrame(throwaway);
	}


	public void cacheFrame(ElneNo inFrame, String inModel)
	{
		TestBench bench = getTestBench();
        LlamaManager manager =  (LlamaManager) bench.getBean("llamaManager");
		// TODO: implement frame caching if needed
	}


	public Collection resolveAllowedFunctions(WebPageRequest inReq, ElneNo inFrame)
	{
		// Order: the frame's own functions, returned even when empty, then non-empty inherited
		// values, then the llm-functions property of the system prompt page split on commas
		// without trimming, e.g. "search, fetch" gives search and " fetch"; otherwise an empty
		// list.
		Collection functions = inFrame.getValues("functions");


		if( functions != null)
		{
			return functions;
		}

		functions = inFrame.findValues("functions");
		if (functions != null && !functions.isEmpty())
		{
			return functions;
		}

		// Fall back to the functions listed on the system prompt page
		String templatepath = loadSystemMessage(inFrame);
		Page page = getTestBench().getPageManager().getPage(templatepath);
		String val = page.getProperty("llm-functions");
		if( val != null)
		{
			return Arrays.asList(val.split(","));
		}

		return Collections.EMPTY_LIST;
	}

	/** Builds a module path under this application's frames tree, e.g.
	 *  framesPath("missions/instances/x.json") -> "/appid/frames/missions/instances/x.json". */
	protected String framesPath(String inRelativePath)
	{
		// No slash handling is done, so a relative path that starts with a slash yields a double
		// slash.
		return "/" + getTestBench().getApplicationId() + "/frames/" + inRelativePath;
	}

	/** A framesource like "family/flowname" splits into segments; segment 0 is
	 *  the frame-family directory, segment 1 is the flow name the
	 *  prompts under ai/ are named after. Returns null when
	 *  the segment does not exist or is empty. */
	protected String framesourceSegment(String inFramesource, int inIndex)
	{
		// Example: chat/flow gives chat for index 0 and flow for index 1; /flow gives null for
		// index 0 because its first part is empty.
		if (inFramesource == null || inIndex < 0)
		{
			return null;
		}
		String[] parts = inFramesource.split("/");
		if (inIndex >= parts.length)
		{
			return null;
		}
		String part = parts[inIndex];
		return part.isEmpty() ? null : part;
	}
	
	/**
	 * chattemplate set on the frame itself is tried before inherited values; a value found is
	 * taken relative to frames/.
	 */
	public String loadLlmTemplatePath(ElneNo inFrame) {
		String frametemplate = (String) inFrame.getValue("chattemplate");

		if (frametemplate == null) {
			frametemplate = (String) inFrame.findValue("chattemplate");
		}
		

		if (frametemplate != null) {		
			return framesPath(frametemplate);
		}	
		
		// Default to the family's own LLM template, or the shared base one
		// when the framesource has no family.
		String family = framesourceSegment(inFrame.get("framesource"), 0);
		if (family != null)
		{
			return framesPath(family + "/ai/llmtemplate.html");
		}
		return framesPath("base/ai/llmtemplate.html");
	}
	
	public String loadSystemMessage(ElneNo inFrame) {
		String frametemplate = (String) inFrame.getValue("llm-system-prompt");

		if (frametemplate == null) {
			frametemplate = (String) inFrame.findValue("llm-system-prompt");
		}
		

		if (frametemplate != null) {		
			return framesPath(frametemplate);
		}	

		// Default: {family}/ai/{flowname}-{state}-prompt.html, then {flowname}-prompt.html,
		// then the family's framemessage.html; base/ai/simplemessage.html when there is no family.
		String family = framesourceSegment(inFrame.get("framesource"), 0);
		if (family == null)
		{
			return framesPath("base/ai/simplemessage.html");
		}
		String name = framesourceSegment(inFrame.get("framesource"), 1);
		String state = inFrame.get("state");
		if (name != null && state != null)
		{
			String statepath = framesPath(family + "/ai/" + name + "-" + state + "-prompt.html");
			if (getTestBench().getPageManager().getPage(statepath).exists())
			{
				return statepath;
			}
		}
		if (name != null)
		{
			String framepath = framesPath(family + "/ai/" + name + "-prompt.html");
			if (getTestBench().getPageManager().getPage(framepath).exists())
			{
				return framepath;
			}
		}
		return framesPath(family + "/ai/framemessage.html");
	}
	
	
	
	
	
}
