/*
 * Stand-in for the OpenAI Responses API, used in tests and by a person trying the app where no model
 * can run. POST /v1/responses takes {model, input (text or messages), background, reasoning {effort},
 * tools} and answers with a "response" object whose text ChatReply derives from the input, prefixed
 * with the effort and whether web search was offered. A background response starts "queued"; it is
 * then read with GET /v1/responses/<id>, and each read moves it one step on: in_progress, then
 * completed with its output message and usage. Any other response is completed at once.
 */
package stubs.llm;

import java.io.IOException;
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
		ChatReply reply = ChatReply.fromRequest(chat);
		Object reasoning = request.get("reasoning");
		Object effort = reasoning instanceof Map ? ((Map) reasoning).get("effort") : null;
		boolean search = String.valueOf(request.get("tools")).contains("web_search");
		String text = "[" + (effort == null ? "default" : effort) + " effort" + (search ? ", web search offered" : "") + "] " + reply.getText();

		String id = "resp_" + fieldServer.getIdPrefix() + "-" + fieldServer.nextNumber();
		JSONObject response = new JSONObject();
		response.put("id", id);
		response.put("object", "response");
		response.put("created_at", System.currentTimeMillis() / 1000);
		response.put("model", reply.getModel());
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
				step[0] = Math.min(step[0] + 1, steps.length - 1);
				setStatus(response, steps[step[0]], text, reply);
				LlmStandInServer.sendJson(exchange, 200, response);
			}
		});
		LlmStandInServer.sendJson(inExchange, 200, response);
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
}
