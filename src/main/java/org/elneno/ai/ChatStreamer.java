/*
 * Sends one chat request to an LLM chat endpoint and streams the server-sent-event reply back into
 * the bench. run() builds the request from the input JSON and the LLMManager's endpoint and key,
 * opens an OkHttp event source, then blocks polling the volatile done flag that the listener sets
 * from the OkHttp thread. Each event appends a content delta and broadcasts it, collects
 * function_call argument fragments, or collects raw tool_calls lines on the chat record. On [DONE]
 * the result is saved to the "thought" searcher and frame events fire for the kind of reply. The
 * chat, bench and LLM manager must be set before run(), which dereferences them directly.
 */
package org.elneno.ai;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.json.simple.parser.ParseException;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.users.User;
import org.elneno.fsm.ElneNo;
import org.elneno.llm.LLMManager;
import org.elneno.testbench.TestBench;
import org.elneno.websocket.BenchConnection;

public class ChatStreamer implements Runnable
{
	private static final Log log = LogFactory.getLog(ChatStreamer.class);
	protected BenchConnection fieldBenchConnection;
	protected Data fieldCurrentChat;
	protected TestBench fieldTestBench;
	protected String fieldInput;
	/** Written by the listener on the OkHttp thread and polled by run(). */
	protected volatile boolean done;
	/**
	 * Accumulates the text of every content delta; on [DONE] it becomes the chat's "message".
	 */
	protected StringBuffer fieldBuffer;
	/**
	 * Collects function_call argument fragments, or on the tool_calls path every raw data line; on
	 * [DONE] it is written to the chat's "arguments".
	 */
	protected StringBuffer fieldArguments;
	protected boolean started;
	protected String fieldUserId;
	protected LLMManager fieldLLMManager;

	
	
	public LLMManager getLLMManager()
	{
		return fieldLLMManager;
	}

	public void setLLMManager(LLMManager inLLMManager)
	{
		fieldLLMManager = inLLMManager;
	}

	
	public ChatStreamer()
	{
		done = false;
		started = false;
	}
	
	public String getUserId()
	{
		return fieldUserId;
	}



	public void setUserId(String inUserId)
	{
		fieldUserId = inUserId;
	}



	public StringBuffer getArguments()
	{
		if( fieldArguments == null)
		{
			fieldArguments = new StringBuffer();
		}
		return fieldArguments;
	}

	public void setArguments(StringBuffer inArguments)
	{
		fieldArguments = inArguments;
	}

	public StringBuffer getBuffer()
	{
		if( fieldBuffer == null)
		{
			fieldBuffer = new StringBuffer();
		}

		return fieldBuffer;
	}

	public void setBuffer(StringBuffer inBuffer)
	{
		fieldBuffer = inBuffer;
	}
	
	/**
	 * Captures the text between "content":" and the next double quote, e.g. {"content":"Hi"} gives
	 * Hi in group 1.
	 */
	private static final Pattern CONTENT_PATTERN = Pattern.compile("\"content\":\"(.*?)\"");
    private static final Pattern STOP_REASON_PATTERN = Pattern.compile("\"finish_reason\":\"stop\"");


	public String getInput()
	{
		return fieldInput;
	}

	public void setInput(String inInput)
	{
		fieldInput = inInput;
	}

	public void run()
	{
		JSONParser parser = new JSONParser();

		// One message object is reused for the whole stream: frame, id, catalog and user keys stay
		// fixed while each event overwrites command and content before broadcasting.
		JSONObject updatemessage = new JSONObject();
		
		String framepath = getCurrentChat().get("framepath");
		updatemessage.put("frame", framepath);
		updatemessage.put("messageid", getCurrentChat().getId());
		updatemessage.put("catalogid", getTestBench().getCatalogId());

		String userid = getUserId();
		// The "agent" fallback applies to the broadcast fields only; the [DONE] handler still
		// looks up the user by getUserId() as set.
		if( userid == null )
		{
			userid = "agent";
		}	
		updatemessage.put("userid", userid);
		updatemessage.put("user", userid);
		updatemessage.put("author", userid);
		
		updatemessage.put("command", "messagerecieved");

		String apikey = getLLMManager().getApikey();
		// Without a key nothing is sent and run() returns at once, so the chat gets no reply.
		if (apikey == null)
		{
			log.error("No API key for " + getLLMManager().getType() + "; chat " + getCurrentChat().getId() + " gets no reply");
			return;
		}
		
		LLMManager manager = getLLMManager();
		final String endpoint = manager.getApiEndpoint(); 

		MediaType JSON = MediaType.parse("application/json; charset=utf-8");
		// getInput() must already be the complete JSON request body for the endpoint; it is posted
		// as is.
		RequestBody requestBody = RequestBody.create(getInput(), JSON);



		// Create an OkHttpClient instance
		OkHttpClient client = new OkHttpClient.Builder()
			.connectTimeout(30, TimeUnit.SECONDS)
			.readTimeout(0, TimeUnit.SECONDS)  // "0" means no timeout
			.writeTimeout(0, TimeUnit.SECONDS) // "0" means no timeout
			.build();


	    // Create the HTTP Request
    	    Request request = new Request.Builder()
		.url(endpoint) 
		.addHeader("api-key", apikey)
		.addHeader("authorization", "Bearer " + apikey)
		.addHeader("Content-Type", "application/json")
		.post(requestBody)
	    .build();
		
		

		// Define EventSourceListener to handle streamed data
		EventSourceListener listener = new EventSourceListener()
		{
			// Runs on the OkHttp thread for each SSE data payload. Branch order matters: [DONE]
			// first, then any payload mentioning "tool_calls", then payloads without
			// "function_call" as content deltas, and the rest as function-call deltas. The tests
			// are substring matches on the raw JSON text.
			@Override
				public void onEvent(EventSource eventSource, String id, String type, String data)
				{
			
				Data currentChat= getCurrentChat();

				// The finally below sets done even when a branch returns early or throws, so run()
				// stops waiting after [DONE].
				if ("[DONE]".equals(data))
				{
					// Streaming is finished, whatever happens below
					try
					{
						User user = getTestBench().getUserManager().getUser(getUserId());
						ElneNo frame = getTestBench().getFrameManager().loadFrameFromPath(framepath);

						// Function-call reply: the concatenated arguments go onto the chat and
						// into the event properties, the thought is saved, then the named
						// function, ai_function and functions_complete events fire in that order.
						if ("function_call".equals(currentChat.getValue("messagetype")))
						{
							StringBuffer arguments = getArguments();

							currentChat.setValue("arguments", arguments.toString());
							String function = currentChat.get("function");

							log.info(arguments.toString());
						
							HashMap properties = new HashMap();
							properties.put("thought", currentChat);
							properties.put("arguments", arguments.toString());
							properties.put("function", function);
						
							getTestBench().getSearcher("thought").saveData(currentChat);
							getTestBench().fireFrameEvent(user, function, frame,"thought",properties);
							getTestBench().fireFrameEvent(user, "ai_function", frame,"thought");
							getTestBench().fireFrameEvent(user, "functions_complete", frame,"thought", properties);
						}
						else if ("tool_calls".equals(currentChat.getValue("messagetype"))) {

							// Holds every raw tool_calls data line, newline-separated, as appended
							// by handleNewApiToolCall.
							String raw = (String) currentChat.getValue("raw_tool_calls");
							if (raw == null || raw.isBlank())
							{
								log.warn("tool_calls type but raw_tool_calls is empty");
								return;
							}
						
							JSONArray calls;
							try {
								calls = createToolCalls(raw);
							} catch (Exception ex) {
								log.error("Failed to parse raw_tool_calls", ex);
								return;
							}
						
							// === Persist structured tool calls back onto thought ===
							currentChat.setValue("tool_calls", calls);
			
							// === Fire one event per tool call ===
							for (Object o : calls)
							{
							    // One event per call, named after its function, each carrying that
							    // call's own argument string, or an empty string when none
							    // arrived.
							    JSONObject call = (JSONObject) o;
			
							    String name = (String) call.get("name");
							    String args = (String) call.get("arguments");
			
							    HashMap props = new HashMap();
							    props.put("thought", currentChat);
							    props.put("arguments", args != null ? args : "");
							    props.put("function", name);
			
							    getTestBench().fireFrameEvent(user, name, frame, "thought", props);
							}
			
							// === Batch completion events ===
							getTestBench().fireFrameEvent(user, "ai_function", frame, "thought");
							getTestBench().fireFrameEvent(user, "functions_complete", frame, "thought");
			
							// Save AFTER mutation
							getTestBench().getSearcher("thought").saveData(currentChat);
						}
				
						else
						{
							// Plain reply: the accumulated text becomes the message, the client is
							// sent "done" with null content, ai_replied fires, then the thought is
							// saved.
							currentChat.setValue("message", getBuffer().toString());
							StringBuffer arguments = getArguments();
							currentChat.setValue("arguments", arguments.toString());
							updatemessage.put("command", "done");
							updatemessage.put("content", null);
						
							getTestBench().getBenchServer().broadcastMessage( updatemessage);
							getTestBench().fireFrameEvent(user, "ai_replied", frame,"thought");
							getTestBench().getSearcher("thought").saveData(currentChat);
						}
					}
					finally
					{
						done = true;
					}
				}
				else if(data.contains("\"tool_calls\""))
				{
						// Tool-call chunks are only stored here; they are parsed and dispatched at
						// [DONE].
						handleNewApiToolCall(data, currentChat);
				}
				else if (!data.contains("function_call"))
				{
					// The response is from the AI and contains content

					// Parse JSON response
					try 
					{
						// Only the first choice is read, and a delta with null content, such as a
						// role-only chunk, broadcasts nothing.
						JSONObject object = (JSONObject)parser.parse(data);
						JSONArray choices = (JSONArray) object.get("choices");
						
						// Check if `choices` is null or empty
						if (choices == null || choices.isEmpty())
						{
							log.info("Empty or null `choices` array received: " + data);
							return;
						}
						
						JSONObject choicesobject = (JSONObject) choices.get(0);
						JSONObject delta = (JSONObject) choicesobject.get("delta");
						
						// Ensure `delta` is not null before proceeding
						if (delta != null)
						{
							String content = (String) delta.get("content");
							
							// Ensure `content` is not null before appending
							if (content != null)
							{
								getBuffer().append(content);
								updatemessage.put("content", content);
								updatemessage.put("command", "append");
								getTestBench().getBenchServer().broadcastMessage( updatemessage);
							}
						}
					} 
					catch (ParseException e)
					{
						// A payload that is not JSON surfaces as an OpenEditException thrown on
						// the listener thread.
						throw new OpenEditException(e);
					}
				}
				else
				{
					currentChat.setValue("user", "function");
					currentChat.setValue("messagetype", "function_call");
					currentChat.setValue("user", "assistant");

					try
					{
						// Function-call delta: the name, when present, is recorded on the chat and
						// in the message object, but this branch broadcasts nothing. Argument
						// fragments accumulate in getArguments() until [DONE].
						JSONObject object = (JSONObject) parser.parse(data);
						JSONArray choices = (JSONArray) object.get("choices");
						if (choices != null)
						{
							JSONObject choicesobject = (JSONObject) choices.get(0);
							JSONObject delta = (JSONObject) choicesobject.get("delta");

							if (delta != null && delta.containsKey("function_call"))
							{
								JSONObject fc = (JSONObject) delta.get("function_call");
								String name = (String) fc.get("name");
								String arguments = (String) fc.get("arguments");

								currentChat.setValue("messagetype", "function_call");

								if (name != null)
								{
									currentChat.setValue("function", name);
									updatemessage.put("content", name);
									updatemessage.put("function_call", "true");
								}

								StringBuffer sb = getArguments();
								// Argument fragments are concatenated in arrival order; a fragment
								// with no arguments appends nothing.
								if (arguments != null)
								{
									sb.append(arguments);
								}
							}
						}
					}
					catch (ParseException e)
					{
						throw new OpenEditException(e);
					}
				}
			}

			// Rebuilds complete tool calls from the raw lines. A fragment carrying an id maps its
			// index to that id, and later fragments with only the index resolve through that
			// mapping. Names are kept per id, last one wins, and argument pieces are concatenated
			// in arrival order. E.g. {index:0,id:"a",function:{name:"f",arguments:""}}, then
			// {index:0,function:{arguments:"{\"x\""}}, then {index:0,function:{arguments:":1}"}}
			// yield [{id:"a",name:"f",arguments:"{\"x\":1}"}].
			public static JSONArray createToolCalls(String raw) throws Exception
			{
				JSONParser parser = new JSONParser();

				// Map: index → id
				HashMap<Long, String> indexToId = new HashMap<>();

				// Map: id → function name
				HashMap<String, String> idToName = new HashMap<>();

				// Map: id → concatenated arguments
				HashMap<String, StringBuilder> idToArgs = new HashMap<>();
				
				// We also preserve order of first appearance of each function ID
				JSONArray order = new JSONArray();

				// Process each SSE line
				for (String line : raw.split("\n"))
				{
					// Blank lines, unparsable lines and lines without choices, delta or tool_calls
					// are skipped, so the trailing newline added by handleNewApiToolCall is
					// harmless.
					if (line.isBlank())
					{
						continue;
					}

					JSONObject root;
					try
					{
						root = (JSONObject) parser.parse(line);
					}
					catch (Exception ignore)
					{
						continue; // ignore invalid fragments
					}

					JSONArray choices = (JSONArray) root.get("choices");
					if (choices == null || choices.isEmpty())
					{
						continue;
					}

					JSONObject delta = (JSONObject) ((JSONObject) choices.get(0)).get("delta");

					if (delta == null)
					{
						continue;
					}

					JSONArray toolCalls = (JSONArray) delta.get("tool_calls");

					if (toolCalls == null)
					{
						continue;
					}

					for (Object o : toolCalls)
					{
						JSONObject call = (JSONObject) o;

						// json-simple parses integers as Long, hence the cast; a part without an
						// index or a function object is dropped.
						Long index = (Long) call.get("index");
						if (index == null)
						{
							continue;
						}

						JSONObject func = (JSONObject) call.get("function");
						if (func == null)
						{
							continue;
						}

						String name = (String) func.get("name");
						String args = (String) func.get("arguments");
						String id   = (String) call.get("id");
						
						// If a NEW id appears, map index → new id
						if (id != null)
						{
							indexToId.put(index, id);
							
							// First time we see this id, record order
							if (!order.contains(id))
							{
								order.add(id);
							}
						}

						// Always resolve using index of where this part belongs
						id = indexToId.get(index);
						if (id == null)
						{
							// Malformed stream: no one ever assigned this index
							continue;
						}

						// Store name
						if (name != null)
						{
							idToName.put(id, name);
						}

						// Ensure args builder exists
						if (!idToArgs.containsKey(id))
						{
							idToArgs.put(id, new StringBuilder());
						}
						// Append arguments
						if (args != null && !args.isEmpty())
						{
							idToArgs.get(id).append(args);
						}
					}
				}

				// === Build canonical final list ===
				JSONArray out = new JSONArray();

				// Calls come out in the order their ids first appeared; name is null for a call
				// whose fragments never carried one.
				for (Object o : order)
				{
					String id = (String) o;

					JSONObject entry = new JSONObject();
					entry.put("id", id);
					entry.put("name", idToName.get(id));
					entry.put("arguments", idToArgs.get(id).toString());

					out.add(entry);
				}

				return out;
			}

			/** A stream that closes without [DONE] ends the wait too. */
			@Override
			public void onClosed(EventSource eventSource)
			{
				done = true;
			}

			@Override
			public void onFailure(EventSource eventSource, Throwable t, Response response)
			{
				// The wait also ends on failure; when the server answered, its status and body are
				// logged, and reading the body consumes it.
				log.error("SSE connection failed", t);
				if (response != null)
				{
					log.error("HTTP Error: " + response.code() + " - " + response.message());
					try
					{
						log.error("Response body: " + response.body().string());
					}
					catch (IOException e)
					{
						log.error("Error reading response body", e);
					}
				}
				done = true;
			}
		};
	
		// The request is sent asynchronously; events arrive on OkHttp's threads while this thread
		// waits below.
		EventSources.createFactory(client)
			.newEventSource(request, listener);

		// Polls once a second until the listener sets done; an interrupt is printed and the wait
		// goes on.
		while (!done)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the chat as a tool_calls reply and appends the raw data line plus a newline to
	 * raw_tool_calls, which createToolCalls later splits on newlines. The same raw line also goes
	 * into getArguments(), so on this path the arguments buffer holds raw JSON chunks rather than
	 * argument text.
	 */
	protected void handleNewApiToolCall(String data, Data chat)
	{
		chat.setValue("messagetype", "tool_calls");
	
		String raw = (String) chat.getValue("raw_tool_calls");
		if (raw == null) raw = "";
	
		raw = raw + data + "\n";
	
		chat.setValue("raw_tool_calls", raw);
	
		getArguments().append(data);
	}

	public BenchConnection getBenchConnection()
	{
		return fieldBenchConnection;
	}

	public void setBenchConnection(BenchConnection inBenchConnection)
	{
		fieldBenchConnection = inBenchConnection;
	}

	public Data getCurrentChat()
	{
		return fieldCurrentChat;
	}

	public void setCurrentChat(Data inCurrentChat)
	{
		fieldCurrentChat = inCurrentChat;
	}

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	/**
	 * Returns group 1 of the first match, or null when there is none; with CONTENT_PATTERN the
	 * value stops at the first following double quote.
	 */
	public static String extractValue(String jsonString, Pattern pattern)
	{
		Matcher matcher = pattern.matcher(jsonString);
		if (matcher.find())
		{
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * True when the pattern occurs anywhere in the text, e.g. STOP_REASON_PATTERN on a chunk
	 * containing "finish_reason":"stop".
	 */
	public static boolean checkStopReason(String jsonString, Pattern pattern)
	{
		Matcher matcher = pattern.matcher(jsonString);
		return matcher.find();
	}

}
