/*
 * Streams one chat turn from a Responses-style endpoint over server-sent events and turns it into
 * bench updates. run calls startStreaming. startStreaming posts the prepared input with the
 * manager's key, hands the events to a ResponsesListener, and polls until the listener sets done.
 * The listener broadcasts each text delta and adds it to the shared buffer. It also gathers
 * function-call names, call ids and argument fragments keyed by item id. On completion, finish
 * either saves the text and fires "ai_replied", or hands the gathered calls to fireToolCalls,
 * which fires events per tool and saves the thought.
 */
package org.elneno.llm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;
import okhttp3.sse.EventSources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.users.User;
import org.elneno.ai.ChatStreamer;
import org.elneno.fsm.ElneNo;
import org.elneno.testbench.TestBench;

/**
 * Chat streamer that reads the server-sent event stream of a Responses API
 * endpoint, forwarding text deltas and collecting tool calls.
 */
public class ResponsesChatStreamer extends ChatStreamer
{
    /**
     * One parser serves every event this streamer's listener receives.
     */
    private final JSONParser parser = new JSONParser();
    private static final Log log = LogFactory.getLog(ResponsesChatStreamer.class);

    /**
     * Any exception from startStreaming, such as a missing API key, is only logged here and ends
     * the thread.
     */
    public void run()
    {
        try
        {
        	startStreaming();
        }
        catch (Exception ex)
        {
            log.error("Fatal error in streaming thread", ex);
        }
    }

	protected void startStreaming()
	{
		TestBench bench = getTestBench();
		Data currentChat = getCurrentChat();
        
        // message broadcast to the bench on each text delta
        String framepath = (String)currentChat.get("framepath");
        // This single object is reused for every broadcast: each delta overwrites its "command"
        // and "content", so "messagerecieved" is only its starting value.
        JSONObject updatemessage = new JSONObject();
        updatemessage.put("frame", framepath);
        updatemessage.put("messageid", currentChat.getId());
        updatemessage.put("catalogid", bench.getCatalogId());
        updatemessage.put("userid", getUserId());
        updatemessage.put("user", getUserId());
        updatemessage.put("author", getUserId());
        updatemessage.put("command", "messagerecieved");
       
        // get API variables and prepare client to make request
        String apikey = getLLMManager().getApikey();
		String endpoint = getLLMManager().getApiEndpoint();
		// The input is sent as the request body unchanged, so it must already be the full JSON
		// request.
		String inputJson = getInput();
		
        log.info("Connecting to: " + endpoint);

        if (apikey == null)
        {
            throw new OpenEditException("No API key for LLM");
        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(inputJson, JSON);

        // A read timeout of 0 disables it in OkHttp, so long gaps between events do not end the
        // stream. The request below sends the key both as an authorization Bearer header and as an
        // api-key header.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        
        //  build request
        Request request = new Request.Builder()
                .url(endpoint)
                .addHeader("authorization", "Bearer " + apikey)
                .addHeader("api-key", apikey)
                .addHeader("Content-Type", "application/json")
                .post(requestBody)
                .build();

        final ResponsesListener listener = new ResponsesListener(currentChat, bench, updatemessage);

        // The call starts asynchronously and events arrive on OkHttp's threads, so this method
        // must wait below. The returned EventSource is not kept, so the stream cannot be cancelled
        // from here.
        EventSources.createFactory(client).newEventSource(request, listener);

        // The loop ends when done is set: by a "response.completed" event, by the stream closing, or
        // by onFailure. Interrupts are swallowed, so the wait continues after one.
        while (!listener.done)
        {
            try
            {
                // Polls every 250 ms; done is volatile, so a write from the callback thread is
                // seen here.
                Thread.sleep(250);
            }
            catch (InterruptedException ignored) {}
        }

        log.info("Streaming finished for: " + currentChat.getId());
    }

	protected class ResponsesListener extends EventSourceListener
	{
	    private final Data chat;
	    private final TestBench bench;
	    private final JSONObject updatemsg;
	    /**
	     * Set by finish, onClosed or onFailure; read by the polling loop in startStreaming.
	     */
	    public volatile boolean done = false;

	    /**
	     * These maps are keyed by the item id of each function_call item. itemOrder keeps the
	     * order in which calls were announced, so tool events fire in that order.
	     */
	    private final HashMap<String,StringBuilder> argsByItemId = new HashMap();
	    private final HashMap<String,String> nameByItemId = new HashMap();
	    private final HashMap<String,String> publicCallIdByItemId = new HashMap();
	    private final List<String> itemOrder = new ArrayList();

	    ResponsesListener(Data chat, TestBench bench, JSONObject updatemsg) {
	        this.chat = chat;
	        this.bench = bench;
	        this.updatemsg = updatemsg;
	    }

	    @Override
	    public void onEvent(EventSource es, String id, String event, String data)
	    {
	    	try {
	            // A payload that is not a JSON object lands in the catch, so only that event is
	            // skipped.
	            JSONObject o = (JSONObject) parser.parse(data);
	            String type = (String) o.get("type");

	            // The JSON "type" field wins; the SSE event name is only a fallback.
	            if (type == null && event != null) {
	                type = event;
	            }
	            if (type == null) {
	                return;
	            }

	            // Event types not listed here are ignored.
	            switch (type)
	            {
	                case "response.output_text.delta": {
	                    String delta = (String) o.get("delta");
	                    if (delta != null) {
	                        // The buffer collects the full reply that finish saves, while each
	                        // piece is also broadcast at once.
	                        getBuffer().append(delta);
	                        updatemsg.put("command", "append");
	                        updatemsg.put("content", delta);

	                        bench.getBenchServer().broadcastMessage(updatemsg);
	                    }
	                    break;
	                }
	                //
	                // Text delta
	                //
	                case "response.text.delta": {
	                    // Handled the same way as response.output_text.delta.
	                    String delta = (String) o.get("delta");
	                    if (delta != null) {
	                        getBuffer().append(delta);
	                        updatemsg.put("command", "append");
	                        updatemsg.put("content", delta);

	                        bench.getBenchServer().broadcastMessage(updatemsg);
	                    }
	                    break;
	                }
	                //
	                // Tool created — store name and public call_id
	                //
	                case "response.output_item.added": {
	                    JSONObject item = (JSONObject) o.get("item");
	                    if (item == null) {
	                    	break;
	                    }
	                    
	                    String itemType = (String) item.get("type");
	                    String itemId = (String) item.get("id");

	                    // Only function_call items are tracked; other item types fall through.
	                    if ("function_call".equals(itemType)) {
	                        String name = (String) item.get("name");
	                        String publicCallId = (String) item.get("call_id");
	                        log.info("Tool Detected: " + name + " ItemID: " + itemId + " CallID: " + publicCallId);
	                        
	                        // Marking the thought here decides which branch finish takes, even if
	                        // text deltas also arrived.
	                        chat.setValue("messagetype", "tool_calls");

	                        // Calls without an item id are not recorded, so their argument deltas
	                        // have nowhere to go.
	                        if (itemId != null) {
	                            itemOrder.add(itemId);
	                            nameByItemId.put(itemId, name);
	                            argsByItemId.put(itemId, new StringBuilder());
	                            // Without a call_id, fireToolCalls falls back to the item id.
	                            if (publicCallId != null) {
	                                publicCallIdByItemId.put(itemId, publicCallId);
	                            }
	                        }
	                    }
	                    break;
	                }
	                //
	                // Function args
	                //
	                case "response.function_call_arguments.delta": {
	                    String itemId = (String) o.get("item_id");
	                    String delta = (String) o.get("delta");
	                    if (itemId != null && delta != null) {
	                        StringBuilder sb = argsByItemId.get(itemId);
	                        // Deltas for an item id that output_item.added never announced are
	                        // dropped.
	                        if (sb != null) {
	                            sb.append(delta);
	                        }
	                    }
	                    break;
	                }
	                //
	                // Finished
	                //
	                case "response.completed": {
	                    // finish runs on the listener thread; the polling loop only ends once it
	                    // has set done.
	                    finish();
	                    log.info(chat);
	                    break;
	                }
	            }
	        } catch (Exception ex) {
	            log.error("Error parsing event: " + data, ex);
	        }
	    }

	    protected void finish()
	    {
	        // The work runs at most once, and is skipped if onClosed or onFailure already set
	        // done.
	        if (done) {
	        	return;
	        }	
	        // done is set before the work, so the polling loop may return while the save and
	        // events below are still running.
	        done = true;
	        try
	        {
	            if ("tool_calls".equals(chat.getValue("messagetype"))) {
	                fireToolCalls();
	            } else {
	            	// The whole buffer becomes the message; for example, deltas "Hel" and "lo" are
	            	// saved as "Hello".
	            	chat.setValue("message", getBuffer().toString());
	            	bench.getSearcher("thought").saveData(chat);	            	
	            	//fire the ai_replied event
	            	String framepath = (String) chat.get("framepath");
	            	ElneNo frame = getTestBench().getFrameManager().loadFrameFromPath(framepath);
	            	User user = bench.getUserManager().getUser(getUserId());
	            	getTestBench().fireFrameEvent(user, "ai_replied", frame, "thought");

	                // send done message for plain text
	                JSONObject doneMsg = new JSONObject();
	                doneMsg.put("command", "done");
	                doneMsg.put("frame", chat.get("framepath"));
	                doneMsg.put("userid",getUserId());
	                bench.getBenchServer().broadcastMessage(doneMsg);
	            	
	           }
	        }
	        catch (Exception e)
	        {
	            // Errors are only logged; done is already true, so the wait ends anyway.
	            log.error("Error finishing stream", e);
	        }
	    }

	    /**
	     * Builds a tool_calls array of {id, type, function:{name, arguments}} entries and fires
	     * events for each call in order of announcement.
	     */
	    protected void fireToolCalls()
	    {
	    	User user = bench.getUserManager().getUser(getUserId());
	    	ElneNo frame = bench.getFrameManager().loadFrameFromPath((String) chat.get("framepath"));

	        JSONArray toolCallsJson = new JSONArray();

	        for (String itemId : itemOrder)
	        {
	            String name = nameByItemId.get(itemId);
	            // Both argsByItemId and itemOrder are filled together in the output_item.added
	            // case, so each id here has a builder.
	            String args = argsByItemId.get(itemId).toString();
	            String publicCallId = publicCallIdByItemId.get(itemId);

	            if (publicCallId == null) {
	            	publicCallId = itemId;
	            }

	            // tool call entry with a top-level "id" field
	            JSONObject callEntry = new JSONObject();
	            callEntry.put("id", publicCallId);
	            callEntry.put("type", "function");

	            JSONObject funcObj = new JSONObject();
	            funcObj.put("name", name);
	            // Arguments stay the raw streamed JSON string; they are not parsed.
	            funcObj.put("arguments", args);
	            callEntry.put("function", funcObj);

	            toolCallsJson.add(callEntry);

	            log.info("Firing Tool Event: " + name + " Args: " + args);

	            // properties passed to the tool's event handlers
	            HashMap props = new HashMap();
	            // props carry the thought, function name, raw arguments and call id, and are
	            // passed only to the event named after the function.
	            props.put("thought", chat);
	            props.put("function", name);
	            props.put("arguments", args);
	            props.put("call_id", publicCallId);

	            // A generic ai_function event fires for each call, ahead of the function-named
	            // event.
	            getTestBench().fireFrameEvent(user, "ai_function", frame,"thought");

	            // The event name is the function name, so each tool's handlers are found by that
	            // name.
	            bench.fireFrameEvent(user, name, frame, "thought", props);

	        }

	        chat.setValue("tool_calls", toolCallsJson);

	        // convenience compatibility fields
	        if (!itemOrder.isEmpty()) {
	            // The first call's name and arguments are also copied into single fields.
	            String firstId = itemOrder.get(0);
	            chat.setValue("function", nameByItemId.get(firstId));
	            chat.setValue("arguments", argsByItemId.get(firstId).toString());
	        }
	        
	        //fire just once after all functions.
	        bench.fireFrameEvent(user, "functions_complete", frame, "thought");
	        // The thought is saved once, after functions_complete has fired.
	        bench.getSearcher("thought").saveData(chat);
	    }

	    /** A stream that closes without "response.completed" ends the wait too. */
	    @Override
	    public void onClosed(EventSource es)
	    {
	        // Ends the wait without finish, so nothing is saved or broadcast.
	        done = true;
	    }

	    @Override
	    public void onFailure(EventSource eventSource, Throwable t, Response response)
	    {
	        log.error("SSE Connection Failed", t);
	        if (response != null)
	        {
	            log.error("HTTP Code: " + response.code());
	            try {
	                // The error body is read only to log it.
	                String body = response.body().string();
	                log.error("Response Body: " + body);
	            } catch (IOException ioException) {
	                log.error("Could not read error body", ioException);
	            }
	        }
	        // A failure ends the wait without finish, so the thought is left unsaved.
	        done = true;
	    }
	}
}
