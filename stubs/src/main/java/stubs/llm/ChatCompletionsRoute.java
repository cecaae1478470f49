/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. ChatCompletionsRoute answers POST /v1/chat/completions without streaming: it
 * reads the request JSON, lets ChatReply work out the answer from it, and sends it back as a
 * "chat.completion" object: a unique id, the requested model, one choice whose message has either
 * text content (finish_reason "stop") or tool_calls [{id "call_<n>", type "function",
 * function {name, arguments as a JSON string}}] (finish_reason "tool_calls"), and usage with
 * prompt/completion/total tokens plus DeepSeek's prompt_cache_hit/miss tokens (never a hit).
 * A request asking for "stream": true is refused with 400 for now. A reply longer than the request's
 * max_tokens is cut to that many tokens, as a model that runs out of them is: the text, or a tool
 * call's arguments (which then no longer parse), with finish_reason "length".
 */
package stubs.llm;

import java.io.IOException;
import java.util.regex.Matcher;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class ChatCompletionsRoute implements HttpHandler
{
	protected LlmStandInServer fieldServer;

	public ChatCompletionsRoute(LlmStandInServer inServer)
	{
		fieldServer = inServer;
	}

	public LlmStandInServer getServer()
	{
		return fieldServer;
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException
	{
		JSONObject request = LlmStandInServer.readJson(inExchange);
		if (Boolean.TRUE.equals(request.get("stream")))
		{
			throw new IllegalArgumentException("This stand-in does not stream yet; send \"stream\": false.");
		}
		LlmStandInServer.sendJson(inExchange, 200, limit(toCompletion(ChatReply.fromRequest(request)), request.get("max_tokens")));
	}

	public JSONObject toCompletion(ChatReply inReply)
	{
		JSONObject message = new JSONObject();
		message.put("role", "assistant");
		message.put("content", inReply.getText());
		if (inReply.isToolCall())
		{
			JSONObject function = new JSONObject();
			function.put("name", inReply.getToolName());
			function.put("arguments", inReply.getArguments().toJSONString());
			JSONObject call = new JSONObject();
			call.put("id", "call_" + getServer().nextNumber());
			call.put("type", "function");
			call.put("function", function);
			JSONArray calls = new JSONArray();
			calls.add(call);
			message.put("tool_calls", calls);
		}
		JSONObject choice = new JSONObject();
		choice.put("index", 0);
		choice.put("message", message);
		choice.put("logprobs", null);
		choice.put("finish_reason", inReply.isToolCall() ? "tool_calls" : "stop");
		JSONArray choices = new JSONArray();
		choices.add(choice);

		JSONObject usage = new JSONObject();
		usage.put("prompt_tokens", inReply.getPromptTokens());
		usage.put("completion_tokens", inReply.getCompletionTokens());
		usage.put("total_tokens", inReply.getPromptTokens() + inReply.getCompletionTokens());
		usage.put("prompt_cache_hit_tokens", 0);
		usage.put("prompt_cache_miss_tokens", inReply.getPromptTokens());

		JSONObject completion = new JSONObject();
		completion.put("id", "chatcmpl-" + getServer().getIdPrefix() + "-" + getServer().nextNumber());
		completion.put("object", "chat.completion");
		completion.put("created", System.currentTimeMillis() / 1000);
		completion.put("model", inReply.getModel());
		completion.put("choices", choices);
		completion.put("usage", usage);
		return completion;
	}

	/** The completion cut to inMaxTokens completion tokens (a tool call's name counts too), when it is longer. */
	public JSONObject limit(JSONObject inCompletion, Object inMaxTokens)
	{
		JSONObject usage = (JSONObject) inCompletion.get("usage");
		int used = ((Number) usage.get("completion_tokens")).intValue();
		if (!(inMaxTokens instanceof Number) || used <= ((Number) inMaxTokens).intValue())
		{
			return inCompletion;
		}
		int max = ((Number) inMaxTokens).intValue();
		JSONObject choice = (JSONObject) ((JSONArray) inCompletion.get("choices")).get(0);
		JSONObject message = (JSONObject) choice.get("message");
		JSONArray calls = (JSONArray) message.get("tool_calls");
		if (calls == null)
		{
			message.put("content", cut((String) message.get("content"), max));
		}
		else
		{
			JSONObject function = (JSONObject) ((JSONObject) calls.get(0)).get("function");
			int left = Math.max(0, max - ChatText.countTokens((String) function.get("name")));
			function.put("arguments", cut((String) function.get("arguments"), left));
		}
		choice.put("finish_reason", "length");
		usage.put("completion_tokens", max);
		usage.put("total_tokens", ((Number) usage.get("prompt_tokens")).intValue() + max);
		return inCompletion;
	}

	/** The text up to the end of its inTokens-th token. */
	protected String cut(String inText, int inTokens)
	{
		Matcher token = ChatText.TOKEN.matcher(inText);
		int end = 0;
		for (int i = 0; i < inTokens && token.find(); i++)
		{
			end = token.end();
		}
		return inText.substring(0, end);
	}
}
