/*
 * Stand-in for the OpenAI Responses API, used in tests and by a person trying the app where no model
 * can run. POST /v1/responses takes {model, input (text or messages), background, reasoning {effort},
 * tools} and answers with a "response" object whose text ChatReply derives from the input, prefixed
 * with the effort and whether web search was offered. A background response starts "queued"; it is
 * then read with GET /v1/responses/<id>, and each read moves it one step on: in_progress, then
 * completed with its output message and usage. Any other response is completed at once.
 * With "stream": true the response is sent as server-sent events ("event: <type>" and its JSON data):
 * response.created; then either the output message (output_item.added, one output_text.delta per
 * word, output_text.done, output_item.done) or, when a function tool ({type "function", name,
 * parameters}) is chosen as ChatReply chooses (tool_choice "auto", "required", "none" or {type
 * "function", name}), a function_call item (output_item.added with its id, call_id and name,
 * function_call_arguments.delta per 12 characters, function_call_arguments.done, output_item.done);
 * and last response.completed with the whole response.
 */
package stubs.llm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ResponsesRoute implements HttpHandler
{
	protected LlmStandInServer fieldServer;

	public ResponsesRoute(LlmStandInServer inServer)
	{
		fieldServer = inServer;
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException
	{
		JSONObject request = LlmStandInServer.readJson(inExchange);
		Object input = request.get("input");
		JSONArray messages = new JSONArray();
		if (input instanceof List)
		{
			messages.addAll((List) input);
		}
		else if (input instanceof String)
		{
			messages.add(Map.of("role", "user", "content", input));
		}
		JSONObject chat = new JSONObject();
		chat.put("model", request.get("model"));
		chat.put("messages", messages);
		boolean stream = Boolean.TRUE.equals(request.get("stream"));
		// Function tools reach ChatReply only when streaming. A non-streamed response therefore
		// never holds a function_call item, where OpenAI's can.
		if (stream)
		{
			addFunctionTools(request, chat);
		}
		ChatReply reply = ChatReply.fromRequest(chat);
		Object reasoning = request.get("reasoning");
		Object effort = reasoning instanceof Map ? ((Map) reasoning).get("effort") : null;
		boolean search = String.valueOf(request.get("tools")).contains("web_search");
		String text = "[" + (effort == null ? "default" : effort) + " effort" + (search ? ", web search offered" : "") + "] " + reply.getText();
		if (stream)
		{
			stream(inExchange, reply, text);
			return;
		}

		JSONObject response = newResponse(reply);
		String id = (String) response.get("id");
		response.put("background", Boolean.TRUE.equals(request.get("background")));
		response.put("reasoning", reasoning);
		response.put("error", null);
		response.put("output", new JSONArray());
		response.put("usage", null);
		String[] steps = Boolean.TRUE.equals(request.get("background")) ? new String[] { "queued", "in_progress", "completed" } : new String[] { "completed" };
		int[] step = { 0 };
		setStatus(response, steps[0], text, reply);
		fieldServer.addRoute("GET", LlmStandInServer.RESPONSES_PATH + "/" + id, true, exchange -> {
			synchronized (response)
			{
				// Each GET moves a background response one step on, so it completes on the second
				// read. OpenAI moves it on in its own time, however often it is polled.
				step[0] = Math.min(step[0] + 1, steps.length - 1);
				setStatus(response, steps[step[0]], text, reply);
				LlmStandInServer.sendJson(exchange, 200, response);
			}
		});
		LlmStandInServer.sendJson(inExchange, 200, response);
	}

	/** A new response object of the reply's model, with its id. */
	protected JSONObject newResponse(ChatReply inReply)
	{
		JSONObject response = new JSONObject();
		response.put("id", "resp_" + fieldServer.getIdPrefix() + "-" + fieldServer.nextNumber());
		response.put("object", "response");
		response.put("created_at", System.currentTimeMillis() / 1000);
		response.put("model", inReply.getModel());
		return response;
	}

	/** Sets the status; a completed response gets its output message and usage. */
	protected void setStatus(JSONObject inResponse, String inStatus, String inText, ChatReply inReply)
	{
		inResponse.put("status", inStatus);
		if (!"completed".equals(inStatus))
		{
			return;
		}
		JSONObject part = new JSONObject();
		part.put("type", "output_text");
		part.put("text", inText);
		part.put("annotations", new JSONArray());
		JSONArray content = new JSONArray();
		content.add(part);
		JSONObject message = new JSONObject();
		message.put("type", "message");
		message.put("id", "msg_" + inResponse.get("id"));
		message.put("status", "completed");
		message.put("role", "assistant");
		message.put("content", content);
		JSONArray output = new JSONArray();
		output.add(message);
		inResponse.put("output", output);
		JSONObject usage = new JSONObject();
		int completion = ChatText.countTokens(inText);
		usage.put("input_tokens", inReply.getPromptTokens());
		usage.put("output_tokens", completion);
		usage.put("total_tokens", inReply.getPromptTokens() + completion);
		inResponse.put("usage", usage);
	}

	/** Hands the request's function tools and tool_choice to the chat request in the chat-completions shape. */
	protected void addFunctionTools(JSONObject inRequest, JSONObject inChat)
	{
		JSONArray tools = new JSONArray();
		for (Object tool : inRequest.get("tools") instanceof List ? (List) inRequest.get("tools") : new JSONArray())
		{
			if (tool instanceof Map && "function".equals(((Map) tool).get("type")))
			{
				tools.add(Map.of("type", "function", "function", tool));
			}
		}
		inChat.put("tools", tools);
		Object choice = inRequest.get("tool_choice");
		inChat.put("tool_choice", choice instanceof Map ? Map.of("type", "function", "function", choice) : choice);
	}

	/** Streams the reply: the function call it chose, else its text. */
	protected void stream(HttpExchange inExchange, ChatReply inReply, String inText) throws IOException
	{
		JSONObject response = newResponse(inReply);
		String id = (String) response.get("id");
		response.put("status", "in_progress");
		response.put("output", new JSONArray());
		inExchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		inExchange.sendResponseHeaders(200, 0);
		try (OutputStream out = inExchange.getResponseBody())
		{
			int[] sequence = { 0 };
			send(out, sequence, "response.created", "response", response.clone());
			if (inReply.isToolCall())
			{
				JSONObject item = new JSONObject();
				item.put("type", "function_call");
				item.put("id", "fc_" + fieldServer.nextNumber());
				item.put("call_id", "call_" + fieldServer.nextNumber());
				item.put("name", inReply.getToolName());
				item.put("arguments", "");
				item.put("status", "in_progress");
				send(out, sequence, "response.output_item.added", "item", item.clone());
				String arguments = inReply.getArguments().toJSONString();
				for (String part : arguments.split("(?<=\\G.{12})"))
				{
					send(out, sequence, "response.function_call_arguments.delta", "delta", part, "item_id", item.get("id"));
				}
				send(out, sequence, "response.function_call_arguments.done", "arguments", arguments, "item_id", item.get("id"));
				item.put("arguments", arguments);
				item.put("status", "completed");
				send(out, sequence, "response.output_item.done", "item", item);
				((JSONArray) response.get("output")).add(item);
				JSONObject usage = new JSONObject();
				usage.put("input_tokens", inReply.getPromptTokens());
				usage.put("output_tokens", inReply.getCompletionTokens());
				usage.put("total_tokens", inReply.getPromptTokens() + inReply.getCompletionTokens());
				response.put("usage", usage);
				response.put("status", "completed");
			}
			else
			{
				JSONObject item = new JSONObject();
				item.put("type", "message");
				item.put("id", "msg_" + id);
				item.put("status", "in_progress");
				item.put("role", "assistant");
				item.put("content", new JSONArray());
				// Unlike OpenAI's stream, no response.content_part.added or
				// response.content_part.done event wraps the text deltas here.
				send(out, sequence, "response.output_item.added", "item", item);
				for (String word : inText.split("(?<=\\s)"))
				{
					send(out, sequence, "response.output_text.delta", "delta", word, "item_id", item.get("id"));
				}
				send(out, sequence, "response.output_text.done", "text", inText, "item_id", item.get("id"));
				setStatus(response, "completed", inText, inReply);
				send(out, sequence, "response.output_item.done", "item", ((JSONArray) response.get("output")).get(0));
			}
			send(out, sequence, "response.completed", "response", response);
		}
	}

	/** Sends one event: its type, sequence number, output index 0 and the given name/value pairs. */
	protected void send(OutputStream inOut, int[] inSequence, String inType, Object... inValues) throws IOException
	{
		JSONObject event = new JSONObject();
		event.put("type", inType);
		event.put("sequence_number", inSequence[0]++);
		event.put("output_index", 0);
		for (int i = 0; i < inValues.length; i += 2)
		{
			event.put(inValues[i], inValues[i + 1]);
		}
		inOut.write(("event: " + inType + "\ndata: " + event.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
		inOut.flush();
	}
}
