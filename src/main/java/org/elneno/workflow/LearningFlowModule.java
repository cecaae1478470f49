/*
 * Web actions for chat inside a frame, where each action finds the current frame with loadFrame
 * from the request. handleMessage either turns a slash command into frame events, or saves and
 * broadcasts the user's message. For "messagereceived" it then calls respondToChannel.
 * respondToChannel picks an LLM model record and renders the system and chat templates from page
 * values. It then saves an empty agent message and hands a ChatStreamer to the executor, which
 * fills that message in the background. The other actions create frames directly or from a test
 * plan, and list or delete the frame's "thought" records.
 */
package org.elneno.workflow;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.scripts.ScriptManager;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.QueryBuilder;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.ExecutorManager;
import org.elneno.ai.ChatStreamer;
import org.elneno.fsm.Edge;
import org.elneno.fsm.ElneNo;
import org.elneno.git.GitManager;
import org.elneno.llm.GptManager;
import org.elneno.llm.LLMManager;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.modules.BaseTestingModule;
import org.elneno.websocket.BenchServer;

public class LearningFlowModule extends BaseTestingModule
{
	private static Log log = LogFactory.getLog(LearningFlowModule.class);
	protected GitManager fieldGitManager;
	protected ScriptManager fieldScriptManager;

	public ScriptManager getScriptManager()
	{
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}

	public GitManager getGitManager()
	{
		return fieldGitManager;
	}

	public void setGitManager(GitManager inGitManager)
	{
		fieldGitManager = inGitManager;
	}

	/**
	 * Deletes every "thought" record matched on the current frame's path; the sort does not change
	 * which records are removed.
	 */
	public void clearChannel(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		Searcher chats = archive.getSearcher("thought");
		HitTracker recent = chats.query().match("framepath",frame.getFramePath()).sort("dateUp").search(inReq);
		chats.deleteAll(recent,null);
	}
	
	/**
	 * An existing frame found by loadFrame is returned as is, so a frame is only created when none
	 * is loaded. A missing "framepath" is logged and gives null, while a failed creation throws.
	 */
	public Data createFrame(WebPageRequest inReq) {
		
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		if( frame != null) {
			return frame;
		}
		String input = inReq.findPathValue("framepath");
		String framepath = resolve(inReq, input);
		String fsm = inReq.findPathValue("framesource");
		
		if( framepath == null)
		{
			log.info("Cannot create frame without path");
			return null;
		}
		frame = bench.getFrameManager().createFrame(framepath,fsm);
		if( frame == null)
		{
			throw new OpenEditException("FRAME WAS NILL!");
		}
		inReq.putPageValue("frame",frame);
		return frame;
	}

	/**
	 * Renders the template named by the "streampage" action value with the gptManager bean and
	 * streams it to the current frame's channel under the requesting user's name.
	 */
	public void streamPageToChannel(WebPageRequest inReq) throws Exception {
		
		String page = inReq.findActionValue("streampage");
		TestBench bench = getTestBench(inReq);
		ElneNo frame = loadFrame(inReq);
		
		GptManager manager = (GptManager) bench.getBean("gptManager");
		String content = manager.loadInputFromTemplate(inReq, page);

		bench.getBenchServer().streamCustomContent(bench.getCatalogId(), inReq, content, false, inReq.getUserName(), frame.getFramePath(), true);
	}
	public void monitorChannels(WebPageRequest inReq)  throws Exception
	{
	}

	
	/**
	 * Content starting with "/" is a command: it fires frame events and returns without saving or
	 * broadcasting anything. Any other content is saved, broadcast and may trigger an AI reply.
	 */
	public void handleMessage(WebPageRequest inReq) throws Exception
	{	
		TestBench bench = getTestBench(inReq);
		Map json = (Map)inReq.getJsonRequest();
		if ( bench.getApplicationId() == null)
		{
			throw new OpenEditException("HERE" + inReq );
		}

		
		MediaArchive archive = bench.getMediaArchive();
		LearningManager chatmanager = bench.getLearningManager();
		BenchServer server = bench.getBenchServer();
		DateFormat fm = DateStorageUtil.getStorageUtil().getDateFormat("dd/MM/yyyy hh:mm");
		ElneNo frame = loadFrame(inReq);
		String content = inReq.getRequestParameter("content");

		if (content != null && content.startsWith("/")) {
		    List<String> parts = new ArrayList<>();

		    // Use regex to match words or quoted phrases
		    Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(content);
		    while (m.find()) {
		        if (m.group(1) != null) {
		            // Quoted phrase
		            parts.add(m.group(1));
		        } else {
		            // Unquoted word
		            parts.add(m.group(2));
		        }
		    }

		    // Example: /assign "to do" owner=bob x gives parts [/assign, to do, owner=bob, x],
		    // command "assign" and args {owner=bob}. Parts without "=" are dropped, and every
		    // slash in the first word is removed, not only the leading one.
		    String command = parts.get(0).replace("/", "");

		    Map<String, Object> args = new HashMap<>();
		    for (int i = 1; i < parts.size(); i++) {
		        String part = parts.get(i);
		        if (part.contains("=")) {
		            // The limit of 2 keeps later "=" signs in the value, so "q=a=b" stores key q
		            // with value "a=b".
		            String[] kv = part.split("=", 2);
		            args.put(kv[0], kv[1]);
		        }
		    }
				
		    // Fires an event named after the command itself, then a generic "chat_command" event
		    // with the same args, so listeners can react to one command or to all of them.
		    bench.fireFrameEvent(inReq, inReq.getUser(), command, frame, "thought", args, false);	
		    bench.fireFrameEvent(inReq, inReq.getUser(), "chat_command", frame, "thought", args, false);
		    return;
		}

		String command = inReq.findValue("command");
		
		// The incoming JSON object itself is extended and saved, so any fields the client sent are
		// stored along with the ones set here.
		JSONObject clientDataMessage = (JSONObject) inReq.getJsonRequest();
		clientDataMessage.put("content", content);
		JSONObject response = new JSONObject();
		Date date = new Date();
		clientDataMessage.put("date", DateStorageUtil.getStorageUtil().getJsonFormat().format(date));
		// The "hh" pattern is a 12-hour clock with no AM/PM marker, so 14:05 and 02:05 format
		// alike; "date" and "timestampunix" keep the exact time.
		clientDataMessage.put("timestamp", fm.format(date));
		clientDataMessage.put("timestampunix", date.getTime());
		clientDataMessage.put("frame", frame.getFramePath());
		clientDataMessage.put("framepath", frame.getFramePath());

		clientDataMessage.put("message", content);
		clientDataMessage.put("catalogid", archive.getCatalogId());
		clientDataMessage.put("command", command);
		clientDataMessage.put("user", inReq.getUserName());
		// The message is saved before it is broadcast, so listeners receive a message that is
		// already stored.
		server.saveMessage(clientDataMessage);

		server.broadcastMessage(inReq.getUser(), clientDataMessage);
		// Only "messagereceived" asks the model for a reply, and the command is passed through so
		// it is recorded on the agent's response.
		if ("messagereceived".equals(command))
		{
			// fire thought
			bench.fireFrameEvent(inReq, inReq.getUser(), "chat_queried", frame, "thought");
			respondToChannel(inReq, frame, command);
		}
	}
	

	
	/**
	 * Builds a frame from the test plan's framesource and framepath, passing the plan id as a
	 * frame parameter. With clearthoughts=true, existing thoughts on the resolved path are deleted
	 * as the current user.
	 */
	public void createActivityFrame(WebPageRequest inReq) {
    	TestBench bench = getTestBench(inReq);

		TestPlan plan = loadTestPlan(inReq);

		String framesource = plan.get("framesource");
		String framepath = plan.get("framepath");
			
		String finalpath = resolve(inReq, framepath);
		HashMap params  = new HashMap();
		params.put("planid", plan.getId() );

		ElneNo newframe = bench.getFrameManager().createFrame(finalpath, framesource, params);
		boolean clearthoughts = Boolean.parseBoolean(inReq.findValue("clearthoughts"));
		if (clearthoughts) {
			HitTracker thoughts = bench.getSearcher("thought").query()
					 .exact("framepath", finalpath).search();
			bench.getSearcher("thought").deleteAll(thoughts, inReq.getUser());
		}
		inReq.putPageValue("frame", newframe);

	}
	
	public void respondToChannel(WebPageRequest inReq) {
		ElneNo frame = loadFrame(inReq);
		respondToChannel(inReq,frame,null);
	}
	/**
	 * The model comes from the "model" path value, then the bench's "gpt-model" setting, then
	 * "gpt-4o". The llmmodel record is looked up first by id and then by modelid.
	 */
	public void respondToChannel(WebPageRequest inReq, ElneNo frame, String command) {
		
		TestBench bench = getTestBench(inReq);
		String model = inReq.findPathValue("model");
		if(model == null)
		{
			model = getTestBench(inReq).get("gpt-model");
		}
		
		if(model == null)
		{
			model = "gpt-4o";
		}

		Data modelinfo = bench.query("llmmodel").exact("id", model).searchOne();
		if(modelinfo == null)
		{
			modelinfo = bench.query("llmmodel").exact("modelid", model).searchOne();
		}
		log.info("model chosen" + modelinfo);
		inReq.putPageValue("model", model);
		
		Date now = new Date();
		MediaArchive archive = bench.getMediaArchive();
		ExecutorManager queue = (ExecutorManager) bench.getBean("executorManager");
		DateFormat fm = DateStorageUtil.getStorageUtil().getDateFormat("dd/MM/yyyy hh:mm");
		BenchServer server = bench.getBenchServer();
		Searcher chats = bench.getSearcher("thought");
		
		String managertype = modelinfo.get("llmtype");
		// The bean name is built from the record's llmtype, so llmtype "gpt" selects the
		// "gptManager" bean.
		LLMManager manager = (LLMManager) bench.getBean(managertype + "Manager");

		String framepath = frame.get("framepath");
		// Sorted oldest first, so templates reading "recent" see the conversation in order.
		HitTracker recent = chats.query().exact("framepath",framepath).sort("dateUp").search();

		inReq.putPageValue("recent", recent);
		
		String channeltype = inReq.findPathValue("channeltype");
		if(channeltype == null)
		{
			channeltype = "chatstreamer";
		}
		// These page values must be set before rendering below, because the system and chat
		// templates read them from the request.
		inReq.putPageValue("model", model);
		inReq.putPageValue("modelinfo", modelinfo);
		inReq.putPageValue("gpt", manager);
		inReq.putPageValue("frame", frame);
		inReq.putPageValue("mediaarchive", archive);
		
		String chattemplate  = bench.getFrameManager().loadLlmTemplatePath(frame);
		String systemtemplate  = bench.getFrameManager().loadSystemMessage(frame);

		Collection functions = bench.getFrameManager().resolveAllowedFunctions(inReq, frame);
		inReq.putPageValue("functions", functions);
		
		String frameroot = bench.getFrameManager().getFrameRoot(frame);
		inReq.putPageValue("frameroot",frameroot);

		// The system message is rendered first and put on the page, so the chat template can
		// include it.
		String systemmessage = bench.getRender().loadInputFromTemplate(inReq, systemtemplate);
		inReq.putPageValue("systemmessage", systemmessage);
		
		String chatinput = bench.getRender().loadInputFromTemplate(inReq, chattemplate);
		
		log.info(chatinput);

		// Saves an agent message with an empty body so it has an id before streaming starts. The
		// streamer writes the reply into this saved record. "frame" holds the frame id while
		// "framepath" holds its path.
		JSONObject responseMap = new JSONObject();
		responseMap.put("userid","agent");
		responseMap.put("user","agent");					
		responseMap.put("author","agent");		
		responseMap.put("message","");
		responseMap.put("date", DateStorageUtil.getStorageUtil().getJsonFormat().format(now));
		responseMap.put("timestamp", fm.format(now));
		responseMap.put("timestampunix", now.getTime());
		responseMap.put("frame", frame.getId());
		responseMap.put("framepath", framepath);
		responseMap.put("catalogid", archive.getCatalogId());
		responseMap.put("command",command);
		responseMap.put("messagetype", "airesponse");
		Data message = server.saveMessage(responseMap);
		responseMap.put("messageid", message.getId());
		ChatStreamer streamer = manager.getChatStreamer();
		streamer.setTestBench(bench);
		streamer.setInput(chatinput);
		streamer.setCurrentChat(message);
		streamer.setLLMManager(manager);
		// Runs in the background, so this method returns before the model's reply is complete.
		queue.execute(streamer);

	}

	/**
	 * Creates a working user only when the request has no user, so existing sessions keep their
	 * identity.
	 */
	public void createGuestUser(WebPageRequest inReq)
	{
		User user = inReq.getUser();
		if(user == null)
		{
			getTestBench(inReq).createWorkingUser(inReq);
		}
	}

	/**
	 * Lists thoughts newest first by default. The proximity value widens the search beyond the
	 * current frame; with no frame nothing is listed.
	 */
	public void loadRecentChats(WebPageRequest inReq) {
		MediaArchive archive = getMediaArchive(inReq);
		ElneNo frame = loadFrame(inReq);
		if( frame == null)
		{
			return;
		}
		String sortby = inReq.findActionValue("sortorder");
		if (sortby == null) {
		sortby = "dateDown";
		}
		QueryBuilder builder = archive.query("thought");
		builder.named("messagesthitracker")
				.sort(sortby);
		
		String proximity = inReq.findActionValue("proximity");
		if (proximity != null) {	
			// "edge" ORs together the target paths of the frame's edges. With "edge" but no edges,
			// the else branch queries the field "framewithinedge".
			if ("edge".equals(proximity) && !frame.getEdges().isEmpty()) {
				ArrayList orsgroup = new ArrayList();
				
				for (Iterator iterator = frame.getEdges().iterator(); iterator.hasNext();) {
					Edge edge = (Edge) iterator.next();
					String path = edge.getToPath();
					orsgroup.add(path);
				}
				
				builder.orgroup("framepath", orsgroup);
			}
			else {
				// Other values name a field, so proximity "parent" matches "framewithinparent"
				// against this frame's path.
				builder.exact("framewithin" + proximity, frame.get("framepath"));
			}
		}
		else {
			//Pull only for the current frame that you're in
			
			builder.exact("framepath", frame.get("framepath"));
		}
		

		UserProfile prof = inReq.getUserProfile();
		if( prof != null)
		{
			Collection blocked = prof.getValues("blockedusers"); //Don't include these in searches
			if( blocked != null && !blocked.isEmpty())
			{
				// Thoughts written by users in the profile's blockedusers list are excluded.
				builder.notgroup("user",blocked);
			}
		}
		
		HitTracker results = builder.search();
		// Shows 20 hits per page and publishes the tracker under its own hits name for the page to
		// read.
		results.setHitsPerPage(20);
		inReq.putPageValue(results.getHitsName(),results);
	}

	
}
