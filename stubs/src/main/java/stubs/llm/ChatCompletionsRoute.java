/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. ChatCompletionsRoute answers POST /v1/chat/completions without streaming: it
 * reads the request JSON, lets ChatReply work out the answer from it, and sends it back as a
 * "chat.completion" object: a unique id, the requested model, one choice whose message has either
 * text content (finish_reason "stop") or tool_calls [{id "call_<n>", type "function",
 * function {name, arguments as a JSON string}}] (finish_reason "tool_calls"), and usage with
 * prompt/completion/total tokens plus DeepSeek's prompt_cache_hit/miss tokens (never a hit).
 * A reply longer than the request's max_tokens is cut to that many tokens, as a model that runs out
 * of them is: the text, or a tool call's arguments (which then no longer parse), with finish_reason
 * "length". A request with "stream": true gets the same reply as server-sent events: one
 * "chat.completion.chunk" per word of the text ({"delta":{"content"}}), or a first tool_calls
 * fragment with the call's index, id, name and empty arguments followed by fragments of the
 * arguments; then a chunk with the finish_reason and "data: [DONE]".
 */
package stubs.llm;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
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
			stream(inExchange, limit(toCompletion(ChatReply.fromRequest(request)), request.get("max_tokens")));
			return;
		}
		// Only max_tokens limits the reply here, and max_completion_tokens, which OpenAI also
		// accepts, is ignored; n is ignored too, so there is always one choice.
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
		// Always 0 here; DeepSeek counts a repeated prompt prefix as cache hits.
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
		// Tokens are ChatText's regex runs, not the model's tokenizer, so the cut falls elsewhere
		// than a real API's would.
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

	/** Sends the completion as a stream of chunks, ending with [DONE]. */
	protected void stream(HttpExchange inExchange, JSONObject inCompletion) throws IOException
	{
		JSONObject choice = (JSONObject) ((JSONArray) inCompletion.get("choices")).get(0);
		JSONObject message = (JSONObject) choice.get("message");
		JSONArray calls = (JSONArray) message.get("tool_calls");
		inExchange.getResponseHeaders().set("Content-Type", "text/event-stream");
		inExchange.sendResponseHeaders(200, 0);
		try (OutputStream out = inExchange.getResponseBody())
		{
			if (calls == null)
			{
				for (String word : pieces((String) message.get("content"), "(?<=\\s)"))
				{
					JSONObject delta = new JSONObject();
					delta.put("content", word);
					send(out, chunk(inCompletion, delta, null));
				}
			}
			else
			{
				JSONObject call = (JSONObject) calls.get(0);
				JSONObject function = (JSONObject) call.get("function");
				// OpenAI's first chunk carries the role "assistant" in its delta; none of these
				// chunks do.
				JSONObject first = new JSONObject();
				first.put("index", 0);
				first.put("id", call.get("id"));
				first.put("type", "function");
				first.put("function", fragment(function.get("name"), ""));
				send(out, chunk(inCompletion, toolCallDelta(first), null));
				for (String part : pieces((String) function.get("arguments"), "(?<=\\G.{12})"))
				{
					JSONObject next = new JSONObject();
					next.put("index", 0);
					next.put("function", fragment(null, part));
					send(out, chunk(inCompletion, toolCallDelta(next), null));
				}
			}
			send(out, chunk(inCompletion, new JSONObject(), choice.get("finish_reason")));
			out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	protected String[] pieces(String inText, String inSplit)
	{
		return inText == null || inText.isEmpty() ? new String[0] : inText.split(inSplit);
	}

	protected JSONObject fragment(Object inName, String inArguments)
	{
		JSONObject function = new JSONObject();
		if (inName != null)
		{
			function.put("name", inName);
		}
		function.put("arguments", inArguments);
		return function;
	}

	protected JSONObject toolCallDelta(JSONObject inCall)
	{
		JSONArray calls = new JSONArray();
		calls.add(inCall);
		JSONObject delta = new JSONObject();
		delta.put("tool_calls", calls);
		return delta;
	}

	protected JSONObject chunk(JSONObject inCompletion, JSONObject inDelta, Object inFinishReason)
	{
		JSONObject choice = new JSONObject();
		choice.put("index", 0);
		choice.put("delta", inDelta);
		choice.put("finish_reason", inFinishReason);
		JSONArray choices = new JSONArray();
		choices.add(choice);
		JSONObject chunk = new JSONObject();
		chunk.put("id", inCompletion.get("id"));
		chunk.put("object", "chat.completion.chunk");
		chunk.put("created", inCompletion.get("created"));
		chunk.put("model", inCompletion.get("model"));
		chunk.put("choices", choices);
		return chunk;
	}

	protected void send(OutputStream inOut, JSONObject inChunk) throws IOException
	{
		inOut.write(("data: " + inChunk.toJSONString() + "\n\n").getBytes(StandardCharsets.UTF_8));
		inOut.flush();
	}
}
