/*
 * Provides request actions for frames. These start and poll deep research jobs, load frame
 * plugin.xml bean files, and call LLM functions, either firing the events the model returns or
 * saving a "function_draft" thought to approve later. Others create, spawn, save or reset frames,
 * tick frame state machines, and fire frame events for thoughts. Each tick runs under a
 * non-blocking lock keyed by frame path, so a frame already being ticked is skipped. The started
 * flag is kept per instance so that the mesh's "boot" event fires once.
 */
package org.elneno.fsm;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.net.URL;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.scripts.ScriptManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.di.BeanLoader;
import org.openedit.event.WebEvent;
import org.openedit.hittracker.HitTracker;
import org.openedit.locks.Lock;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.util.Replacer;
import org.elneno.ai.FrameStateMachine;
import org.elneno.cli.AnsiUtil;
import org.elneno.llm.LLMManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

public class FrameModule extends BaseTestingModule  
{
	public static Log log = LogFactory.getLog(FrameModule.class);
	
	protected ScriptManager fieldScriptManager;
	/**
	 * Set by the first executeFrameMesh call so that later calls skip the boot event.
	 */
	protected Boolean fieldStarted = false;
    
    
	public Boolean getStarted() {
		return fieldStarted;
	}

	public void setStarted(Boolean inStarted) {
		fieldStarted = inStarted;
	}

	public ScriptManager getScriptManager()
	{
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}
	
	/**
	 * Works in two phases keyed by the "researchid" parameter. Without it, a research job is
	 * started and a "started" event fires. With it, the job is polled, and once the job is
	 * complete an event named after its status fires.
	 */
	public void runDeepResearch(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		FrameManager manager = bench.getFrameManager();
		String frameroot = manager.getFrameRoot(frame);
		Data model = loadModel(inReq);
		LLMManager llm = bench.loadLLM(model);

		String rid = inReq.getRequestParameter("researchid");
		
		String function = "deepresearch";
		String querypage = inReq.findActionValue("querypage");
		String querytemplate;
		// A querypage action value replaces the default prompt template under the frame's
		// functions folder.
		if( querypage != null)
		{
			querytemplate = querypage;
		}
		else
		{
			querytemplate = "/" + bench.getApplicationId() + "/frames/" + frameroot + "/functions/" + function + ".html";
		}
		String query = bench.getRender().loadInputFromTemplate(inReq, querytemplate);

		
		if( rid == null)
		{
			rid = llm.startDeepResearch("gpt-5", query, "medium", true);
			
			// The new id is placed on the page so a later request can send it back to poll the
			// job.
			inReq.putPageValue("researchid",rid);
			
			HashMap details = new HashMap();
			details.put("researchid",rid);
			bench.fireFrameEvent(inReq,inReq.getUser(),"started",frame,"deepresearch",details);
			
		}
		else 
		{
			LLMResponse resp = llm.getResponseById(rid);
			if(resp.isComplete())
			{
				String status = resp.getStatus();
				HashMap details = new HashMap();
				details.put("response",resp);
				bench.fireFrameEvent(inReq,inReq.getUser(),status,frame,"deepresearch",details);
			}
			// The response is put on the page whether or not the job is complete, so the page can
			// show progress.
			inReq.putPageValue("response", resp);
		}
	}
	
	
	/**
	 * Looks only at folders under /<app>/frames that contain a plugin.xml and loads each one's
	 * bean definitions. A plugin that fails to load is logged and skipped, and any other failure
	 * is wrapped in an OpenEditException.
	 */
	public void registerAllFramePlugins(WebPageRequest inReq) {
	    try {
	        TestBench bench = getTestBench(inReq);
	        String app = bench.getApplicationId();

	        PageManager pm = (PageManager) getModuleManager().getBean("pageManager");
	        WebServer server = (WebServer) getModuleManager().getBean("WebServer");
	        BeanLoader beanLoader = server.getBeanLoader();

	        // Scan all frames under /<app>/frames/*
	        String basePath = "/" + app + "/frames";
	        Page basePage = pm.getPage(basePath);
	        if (!basePage.exists()) {
	            log.warn("No frame plugin root found at " + basePath);
	            return;
	        }

	        log.info("Scanning for frame plugins under " + basePath);
	        
	        List<String> frameDirs = pm.getChildrenPaths(basePath, true);
	        
	        // return children returns both folders and pages.. so we check here
	        int count = 0;
	        for (String childPath : frameDirs) {
	            Page child = pm.getPage(childPath);
	            if (child != null && child.exists() && child.isFolder()) 
	            {
	                String pluginPath = childPath + "/plugin.xml";
	                Page pluginPage = pm.getPage(pluginPath);
	                if (!pluginPage.exists())
	                {
	                	continue;
	                }
	                try 
	                {
	                	ContentItem item = pluginPage.getContentItem();
	                	URL pluginUrl = new File(item.getAbsolutePath()).toURI().toURL();
	                	
	                    // Add frame directory to Groovy classloader classpath if it exists
	                	File frameDir = new File(item.getAbsolutePath()).getParentFile();
	                    // The frame folder joins the Groovy classpath before load runs, so classes
	                    // kept beside plugin.xml can be found while its beans load.
	                    GroovyClassLoader gcl = beanLoader.getClassloader();
	                    if (gcl != null && frameDir.exists())
	                    {
	                        gcl.addClasspath(frameDir.getAbsolutePath());
	                        log.debug("Added frame Groovy classpath: " + frameDir.getAbsolutePath());
	                    }	                	
	                	beanLoader.load(pluginUrl, pluginPage.getPath());
	                    count++;
	                    log.info("Loaded frame plugin: " + pluginPage.getPath());	                    
	                } catch (Exception e) {
	                    log.error("Failed to load plugin: " + pluginPath, e);
	                }
	            }
	        }
	        log.info("Loaded " + count + " frame plugin(s)");
	    } catch (Throwable t) {
	        throw new OpenEditException("Failed to register frame plugins", t);
	    }
	}

	/**
	 * Call function, put data on inreq and suspend if draft is true
	 * @param inReq
	 * @throws Exception
	 */
	public void callFunction(WebPageRequest inReq) throws Exception {

		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		FrameManager manager = bench.getFrameManager();

		Searcher thoughts = bench.getSearcher("thought");

		boolean draft = Boolean.parseBoolean(inReq.findActionValue("draft"));
		boolean approved = Boolean.parseBoolean(inReq.findValue("approved"));

		// Check for thoughtid first, and lookup the arguments
		String thoughtid = inReq.findValue("thoughtid");
		// Replays an approved draft. The stored argument JSON becomes the request JSON and no
		// model call is made. If the thought id finds no record, a fresh call follows instead.
		if (draft && thoughtid != null && approved) {
			Data thought = bench.getData("thought", thoughtid);
			if (thought != null) {
				String args = thought.get("arguments");
				
				JSONParser parser = new JSONParser(); 
				JSONObject obj = (JSONObject)parser.parse(args);
				inReq.setJsonRequest(obj);
				return;
			}
		}

		Data model = loadModel(inReq);
		LLMManager llm = bench.loadLLM(model);

		// With no "function" path value, the page name before its first dot is used, so
		// "summarize.html" gives "summarize".
		String function = inReq.findPathValue("function");
		if (function == null) 
		{
			//Use the html name instead
			function = inReq.getPage().getPageName();
			if( function.contains(".")) {
				function = function.substring(0,function.indexOf("."));
			}
		}

		String frameroot = manager.getFrameRoot(frame);
		
		String functionpage = inReq.findActionValue("functionpage");
		Page functiondef;
		//Function definition
		if( functionpage != null)
		{
			functiondef = bench.getPageManager().getPage(functionpage);
		}
		else
		{
			functiondef = bench.getPageManager().getPage("/" + bench.getApplicationId() + "/frames/" + frameroot + "/functions/" + function + ".json");
		}

		//Load function system prompt
		String querypage = inReq.findActionValue("querypage");
		String querytemplate;
		if( querypage != null)
		{
			querytemplate = querypage;
		}
		else
		{
			querytemplate = "/" + bench.getApplicationId() + "/frames/" + frameroot + "/functions/" + function + ".html";
		}

		// Defaults are temp 6 and maxtokens 20000. A non-numeric value throws
		// NumberFormatException.
		int temp = inReq.findPathValue("temp") != null ? Integer.parseInt(inReq.findPathValue("temp")) : 6;
		int maxtokens = inReq.findPathValue("maxtokens") != null ? Integer.parseInt(inReq.findPathValue("maxtokens")) : 20000;
		
		String query = bench.getRender().loadInputFromTemplate(inReq, querytemplate);

		LLMResponse response = llm.callFunction(inReq, model.get("modelid"), functiondef, query, temp, maxtokens, null);
		JSONObject args = response.getArguments();
		if( args == null )
		{
			// The model called no tool: there are no arguments to act on, so no event fires and no draft is saved.
			inReq.putPageValue("response",response);
			return;
		}
		// Without draft, the arguments go on the request right away. Each named object in an
		// "events" array fires its own event, and a string "event" fires once with all the
		// arguments. A single reply can trigger both.
		if( !draft ) {
			inReq.setJsonRequest(args);
			inReq.putPageValue("response",response);
			
			//Fire events
			Object evObj = args.get("events");
			if (evObj instanceof JSONArray) 
			{
			    JSONArray events = (JSONArray) evObj;

			    for (Object o : events)
			    {
			        if (o instanceof JSONObject) 
			        {
			            JSONObject event = (JSONObject) o;
			            String name = (String) event.get("name");
			            if (name != null) 
			            {
			                bench.fireFrameEvent(inReq, inReq.getUser(), name, null, "functioncall", event);
			            }
			        }
			    }
			}
			
			
			Object event = args.get("event");
			if( event != null && event instanceof String )
			{
				bench.fireFrameEvent(inReq,inReq.getUser(),(String)event,null,"functioncall",args);
			}
			
			
		} else {
			

			
			// Redrafting with a thoughtid overwrites that thought's arguments. The status is set
			// to "new" only when it is still empty, so an existing status is kept.
			Data thought = thoughtid != null ? bench.getData("thought", thoughtid) : thoughts.createNewData();
			if( thought.get("status") == null) {
				thought.setValue("status", "new");
			}
			thought.setValue("arguments", args.toJSONString());
			thought.setValue("framepath", frame.getFramePath());
			thought.setValue("function", function);
			thought.setValue("messagetype", "function_draft");
			thought.setValue("date", new Date());
			
			thoughts.saveData(thought);
			
			inReq.putPageValue("draft", thought);

			bench.fireFrameEvent(inReq, inReq.getUser(), function, thought, "draft");
			// Later actions on the page are cancelled, so nothing acts on arguments that are still
			// awaiting approval.
			inReq.setCancelActions(true);
		}

	}
	/**
	 * Create a new Frame request and add it to the event request
	 * @param inReq
	 */
	public void createFrameRequest(WebPageRequest inReq) {

		String searchtype = inReq.findActionValue("searchtype");
		String operation = inReq.findActionValue("operation");

		TestBench bench = getTestBench(inReq);
		
		Data empty = new BaseData();
		
		HashMap map = new HashMap();
		map.put("inReq", inReq);
		// The request itself goes into the event details under "inReq". The operation becomes the
		// event verb and the searchtype becomes the event type, with empty data.
		bench.fireFrameEvent(inReq, inReq.getUser(), operation, empty, searchtype,map);

	}
	
	public void saveFrame(WebPageRequest inReq) {
		
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		Searcher framesearcher = bench.getFrameManager().getFrameSearcher();
	
		// Nothing is saved when no frame loads or no "field" parameters are sent.
		if( frame != null) 
		{
			String[] fields = inReq.getRequestParameters("field");
			if( fields != null) 
			{
				framesearcher.updateData(inReq, fields, frame);
				framesearcher.saveData(frame);
			}
		}
		
	}
	/**
	 * Set the frame state back to init and save it
	 * @param inReq
	 */
	public void forceReset(WebPageRequest inReq) {

		ElneNo frame = loadFrame(inReq);
		// Only the state field changes, and the frame manager performs the save.
		frame.setValue("state", "init");
		getTestBench(inReq).getFrameManager().saveFrame(frame);
	}
	
	/**
	 * Spawn a frame and set up data
	 * @param inReq
	 */
	public void spawnFrame(WebPageRequest inReq) {
		
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		FrameSearcher framesearcher = bench.getFrameManager().getFrameSearcher();
		
		Map params = (Map) inReq.getPageValue("params");
		String framepath = inReq.findValue("framepath");
		String framesource = inReq.findValue("framesource");
		
		// Frame properties go in first and event properties after, so event values win on
		// duplicate keys when the path templates are filled. They fill the templates only: as
		// initial values they would give the new frame the parent's framepath.
		Map values = params != null ? new HashMap(params) : new HashMap();
		values.putAll( frame.getProperties() );
		
		WebEvent event = (WebEvent)inReq.getPageValue("webevent");
		if( event != null)
		{
			values.putAll( event.getProperties() );
		}
		Replacer replacer = bench.getSearcherManager().getReplacer(bench.getCatalogId());
		// Both templates are filled from the merged values. A key found in the params, the frame
		// and the event resolves to the event's value.
		String finalpath = replacer.replace(framepath,values);
		String finalsource = replacer.replace(framesource,values);

		ElneNo newframe = bench.getFrameManager().createFrame(finalpath,finalsource,params);
		
		boolean bidir = false;
		String val = inReq.findValue("bidirectional");
		
		// A bidirectional value on the request or page wins over the merged values. For example,
		// with none there and an event property "true", the edge is two-way.
		if ( val != null )
		{
		    // Handle page-defined override
		    bidir = Boolean.parseBoolean(val);
		} else if ( values.containsKey("bidirectional") )
		{
		    // Handle dynamically passed JSON/request param
		    bidir = Boolean.parseBoolean(String.valueOf(values.get("bidirectional")));
		}

		
		// The edge runs from the parent frame to the new frame with kind "spawn".
		framesearcher.createEdge(frame, newframe, "spawn",bidir);
		
	}

	/**
	 * Create a NEW FrameNode in Data tier
	 * @param inReq
	 */
	public void createFrame(WebPageRequest inReq) {

		TestBench bench = getTestBench(inReq);
		
		Map params = (Map) inReq.getPageValue("params");
		BaseData capture = new BaseData();
		
		// Submitted field values are collected into a blank record and laid over params. When
		// params is null, the record's properties are used instead. Otherwise the page's params
		// map is changed in place.
		String[] fields = inReq.getRequestParameters("field");
		if( fields != null) 
		{
			bench.getSearcher("framenode").updateData(inReq,fields,capture);
			if( params == null) 
			{
				params = capture.getProperties();
			}
			else 
			{
				params.putAll(capture.getProperties());
			}
		}
		String framepath = inReq.findValue("framepath");
		
		String framesource = inReq.findValue("framesource");		
		bench.getFrameManager().createFrame(framepath,framesource,params);
	}

	/**
	 * Scan the filesystem and add any new frames to the database
	 * @param inReq
	 */
	public void scanFrames(WebPageRequest inReq) {

		TestBench bench = getTestBench(inReq);
		bench.getFrameManager().scanFrames();
	}

	/**
	 * Tick every frame that has a state, each on the frame executor
	 * @param inReq
	 */
	public void executeFrameMesh(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);

		if (!getStarted()) {
			bench.fireFrameEvent(inReq.getUser(), "boot", null, "thought");
			setStarted(true);
		}

		// Only framenode records that have a state field are ticked.
		HitTracker nodes = bench.query("framenode").exists("state").search();
		for (Iterator it = nodes.iterator(); it.hasNext();) {
			Data node = (Data) it.next();
			ElneNo frame = bench.getFrameManager().loadFrame(node.getId());
			if (frame == null)
				continue;
			
			Instant now = Instant.now();

			Instant nextrun = frame.getInstant("nextrun");
			// A frame whose "nextrun" lies in the future is skipped until that time passes.
			if (nextrun != null && now.isBefore(nextrun)) {
				log.debug("Skipping " + frame.getId() + " \u2014 next run at " + nextrun);
				continue;
			}
			

			FrameStateMachine machine = bench.getFrameManager().getStateMachine(frame);
			if( machine == null) 
			{
				log.info("Unable to Find State Maching for " + frame.getFramePath());
				continue;
			}

			else
			{
				// The machine is given its bench and frame on this thread, before the tick is
				// queued.
				machine.setTestBench(bench);
				machine.setFrame(frame);
				String framepath = frame.getFramePath();
				
				FrameStateMachine finalMachine = machine;
				ElneNo finalFrame = frame;
				String finalFramepath = framepath;
				bench.getFrameManager().getFrameExecutor().execute(() -> {
					// lockIfPossible does not wait. A null lock means the frame is already held,
					// so this pass skips it.
					Lock lock =bench.getMediaArchive().getLockManager().lockIfPossible(finalFramepath, "framemesh");
					
					if (lock == null) 
					{
						return;
					}
					//If we git lock, then we tick
					try {
						finalMachine.tick();
					} catch (Exception e) {
						log.error("Error ticking frame " + finalFrame.getId(), e);
						return;
					} finally {
						// The lock is released after a successful tick and after a failed one,
						// including the early return in the catch block.
						bench.getMediaArchive().getLockManager().release(lock);
					}
				});
		
				
			}
		} 
		
	}

	/**
	 * Run a single step in a frame
	 * @param inReq
	 */
	public void executeFrame(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		String framepath = inReq.findValue("framepath");
		// Runs one tick on the calling thread for one framenode matched by exact framepath. Unlike
		// the mesh, it does not check "nextrun".
		Data node = bench.query("framenode").exists("state").exact("framepath", framepath).searchOne();
		if (node == null) {
			log.info("No frame found for framepath=" + framepath);
			return;
		}

		ElneNo frame = bench.getFrameManager().loadFrame(node.getId());
		if (frame == null)
			return;

		FrameStateMachine machine = bench.getFrameManager().getStateMachine(frame);
		if( machine == null) 
		{
			log.info("Unable to Find State Maching for " + frame.getFramePath());
			return;
		}

		else {
			machine.setTestBench(bench);
			machine.setFrame(frame);

			Lock lock = bench.getMediaArchive().getLockManager().lockIfPossible(frame.getFramePath(), "framemesh");

			if (lock == null) {
				log.info("Could not acquire lock for framepath=" + frame.getFramePath());
				return;
			} else {

				try {
					machine.tick();
					// The frame goes on the page only when the tick succeeds.
					inReq.putPageValue("frame", frame);
				} catch (Exception e) {
					log.info("Error ticking frame " + frame.getId(), e);
					return;
				} finally {
					bench.getMediaArchive().getLockManager().release(lock);
				}

			}
		}
	}

	public void triggerFrameEvent(WebPageRequest inReq) {
		
		TestBench bench = getTestBench(inReq);
		
		// A missing JSON body becomes an empty map, so the thought ids below can always be added.
		Map request = inReq.getJsonRequest();
		if( request == null)
		{
			request = new  HashMap();
		}
		ElneNo frame = loadFrame(inReq);

		String dataid = inReq.getRequestParameter("dataid");
		String verb = inReq.getRequestParameter("action");
		
		Data thought = bench.getData("thought", dataid);
		// The thought's function name becomes the event type, and the "action" parameter becomes
		// the event verb.
		String function = thought.get("function");
				
		request.put("thoughtid", thought.getId() );
		request.put("dataid", thought.getId() );
		
		bench.fireFrameEvent(inReq,inReq.getUser(),verb,frame,function,request);

	}
	
	public void handleCli(WebPageRequest inReq)
	{
		inReq.putPageValue("fuck", "yeah");
		// Gives the CLI page a helper for ANSI terminal output.
		inReq.putPageValue("ansi", new AnsiUtil());
	}

}
