/*
 * Stand-in for a local llama.cpp server and an Ollama-style chat API, used in tests and by a person trying
 * the app where no model can run. Routes, none of them keyed:
 * - GET /health answers {"status":"ok"}.
 * - POST /slots/<n>?action=erase|save|restore (n below SLOTS): a slot keeps the tokens of the last prompt it
 *   read. save {"filename"} keeps a copy under that name (n_saved), restore {"filename"} puts it back
 *   (n_restored; an unknown name is refused with 400), erase empties the slot (n_erased).
 * - POST /v1/chat/completions with "id_slot": answered as ChatCompletionsRoute answers, cut at "n_predict"
 *   tokens, with "timings" {cache_n: the prompt tokens already in the slot (the common start), prompt_n: the
 *   rest}; the slot then keeps the prompt. Without "id_slot" the request goes on to the chat route that was
 *   registered before (with that route's need of a key). A last message that asks for a score from 1 to 100
 *   for a quoted query is answered with the share of the query's words (in percent) that the messages before
 *   it hold, the score first.
 * - POST /api/chat (Ollama-style, "stream": false only): the reply ChatReply derives, as {model, created_at,
 *   message {role, content, tool_calls [{function {name, arguments as an object}}]}, done, done_reason,
 *   prompt_eval_count, eval_count}. Legacy "functions"/"function_call" are read as "tools"/"tool_choice".
 */
package stubs.llm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class LlamaRoutes implements HttpHandler
{
	public static final int SLOTS = 8;
	protected static final Pattern SCORE_ASKED = Pattern.compile("\"([^\"]*)\".*score from 1\\b.*100", Pattern.DOTALL);
	protected static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	protected LlmStandInServer fieldServer;
	protected HttpHandler fieldChatRoute;
	protected boolean fieldChatKeyed;
	protected ChatCompletionsRoute fieldCompletions;
	protected Map<Integer, List<String>> fieldSlots = new ConcurrentHashMap<Integer, List<String>>();
	protected Map<String, List<String>> fieldSaved = new ConcurrentHashMap<String, List<String>>();

	/** Adds the llama.cpp and Ollama routes to the server, in front of its chat completions route. */
	public static void register(LlmStandInServer inServer)
	{
		LlamaRoutes routes = new LlamaRoutes();
		routes.fieldServer = inServer;
		routes.fieldCompletions = new ChatCompletionsRoute(inServer);
		routes.fieldChatRoute = inServer.fieldRoutes.get("POST " + LlmStandInServer.CHAT_COMPLETIONS_PATH);
		routes.fieldChatKeyed = inServer.fieldKeyedRoutes.remove("POST " + LlmStandInServer.CHAT_COMPLETIONS_PATH);
		inServer.addRoute("POST", LlmStandInServer.CHAT_COMPLETIONS_PATH, false, routes);
		inServer.addRoute("GET", "/health", false, routes);
		inServer.addRoute("POST", "/api/chat", false, routes);
		for (int i = 0; i < SLOTS; i++)
		{
			inServer.addRoute("POST", "/slots/" + i, false, routes);
		}
	}

	@Override
	public void handle(HttpExchange inExchange) throws IOException
	{
		String path = inExchange.getRequestURI().getPath();
		if (path.equals("/health"))
		{
			JSONObject ok = new JSONObject();
			ok.put("status", "ok");
			LlmStandInServer.sendJson(inExchange, 200, ok);
			return;
		}
		byte[] body = inExchange.getRequestBody().readAllBytes();
		inExchange.setStreams(new ByteArrayInputStream(body), null);
		JSONObject request = LlmStandInServer.readJson(inExchange);
		if (path.startsWith("/slots/"))
		{
			LlmStandInServer.sendJson(inExchange, 200, slotAction(Integer.parseInt(path.substring(7)), inExchange.getRequestURI().getQuery(), request));
		}
		else if (path.equals("/api/chat"))
		{
			LlmStandInServer.sendJson(inExchange, 200, ollamaChat(request));
		}
		else if (request.get("id_slot") != null)
		{
			LlmStandInServer.sendJson(inExchange, 200, slotChat(request));
		}
		else if (fieldChatKeyed && LlmStandInServer.bearerKey(inExchange) == null)
		{
			LlmStandInServer.sendError(inExchange, 401, "You didn't provide an API key (Authorization: Bearer YOUR_KEY).");
		}
		else
		{
			inExchange.setStreams(new ByteArrayInputStream(body), null);
			fieldChatRoute.handle(inExchange);
		}
	}

	protected JSONObject slotAction(int inSlot, String inQuery, JSONObject inRequest)
	{
		String action = inQuery == null ? "" : inQuery.replaceAll(".*action=([a-z]+).*", "$1");
		List<String> cached = fieldSlots.getOrDefault(inSlot, new ArrayList<String>());
		JSONObject result = new JSONObject();
		result.put("id_slot", inSlot);
		if (action.equals("erase"))
		{
			fieldSlots.remove(inSlot);
			result.put("n_erased", cached.size());
			return result;
		}
		Object filename = inRequest.get("filename");
		if (!(filename instanceof String) || ((String) filename).isEmpty() || ((String) filename).matches(".*([/\\\\]|\\.\\.).*"))
		{
			throw new IllegalArgumentException("Invalid filename");
		}
		result.put("filename", filename);
		if (action.equals("save"))
		{
			fieldSaved.put((String) filename, cached);
			result.put("n_saved", cached.size());
		}
		else if (action.equals("restore"))
		{
			List<String> saved = fieldSaved.get(filename);
			if (saved == null)
			{
				throw new IllegalArgumentException("Unable to restore slot, no available space in KV cache or invalid slot save file");
			}
			fieldSlots.put(inSlot, saved);
			result.put("n_restored", saved.size());
		}
		else
		{
			throw new IllegalArgumentException("Invalid action: " + action);
		}
		return result;
	}

	protected JSONObject slotChat(JSONObject inRequest)
	{
		int slot = ((Number) inRequest.get("id_slot")).intValue();
		if (slot < 0 || slot >= SLOTS)
		{
			throw new IllegalArgumentException("Invalid id_slot: " + slot);
		}
		List<String> prompt = new ArrayList<String>();
		for (Object message : (List) inRequest.get("messages"))
		{
			// The slot cache counts these word tokens of "role: text" lines, not a model's tokens
			// after its chat template, so cache_n and prompt_n will not match what llama.cpp
			// reports for the same messages.
			prompt.addAll(tokens(ChatText.roleOf((Map) message) + ": " + ChatText.textOf((Map) message)));
		}
		List<String> cached = fieldSlots.getOrDefault(slot, new ArrayList<String>());
		int reused = 0;
		while (reused < cached.size() && reused < prompt.size() && cached.get(reused).equals(prompt.get(reused)))
		{
			reused++;
		}
		ChatReply reply = ChatReply.fromRequest(inRequest);
		String score = scoreReply((List<Map>) inRequest.get("messages"));
		if (score != null && !reply.isToolCall())
		{
			reply.fieldText = score;
			reply.fieldCompletionTokens = ChatText.countTokens(score);
		}
		JSONObject completion = fieldCompletions.limit(fieldCompletions.toCompletion(reply), inRequest.get("n_predict"));
		JSONObject timings = new JSONObject();
		timings.put("cache_n", reused);
		timings.put("prompt_n", prompt.size() - reused);
		completion.put("timings", timings);
		// Only the prompt is kept. A llama.cpp slot also keeps the tokens it generated.
		fieldSlots.put(slot, prompt);
		return completion;
	}

	/** For a last message asking for a score from 1 to 100 for a quoted query: the share of its words the messages before it hold. */
	protected static String scoreReply(List<Map> inMessages)
	{
		Matcher asked = SCORE_ASKED.matcher(ChatText.textOf(inMessages.get(inMessages.size() - 1)));
		if (!asked.find())
		{
			return null;
		}
		StringBuilder read = new StringBuilder();
		for (Map message : inMessages.subList(0, inMessages.size() - 1))
		{
			if (!"system".equals(ChatText.roleOf(message)))
			{
				read.append(ChatText.textOf(message)).append('\n');
			}
		}
		Set<String> words = new LinkedHashSet<String>();
		for (Matcher word = WORD.matcher(asked.group(1).toLowerCase()); word.find();)
		{
			words.add(word.group());
		}
		String text = read.toString();
		int found = 0;
		for (String word : words)
		{
			found += ChatText.containsWord(text, word) ? 1 : 0;
		}
		int score = words.isEmpty() ? 0 : Math.round(100f * found / words.size());
		return score + ": the text holds " + found + " of the " + words.size() + " words of \"" + asked.group(1) + "\"";
	}

	protected JSONObject ollamaChat(JSONObject inRequest)
	{
		if (!Boolean.FALSE.equals(inRequest.get("stream")))
		{
			throw new IllegalArgumentException("This stand-in does not stream; send \"stream\": false.");
		}
		if (inRequest.get("tools") == null && inRequest.get("functions") instanceof List)
		{
			JSONArray tools = new JSONArray();
			for (Object function : (List) inRequest.get("functions"))
			{
				JSONObject tool = new JSONObject();
				tool.put("type", "function");
				tool.put("function", function);
				tools.add(tool);
			}
			inRequest.put("tools", tools);
			Object call = inRequest.get("function_call");
			if (call instanceof Map)
			{
				JSONObject choice = new JSONObject();
				choice.put("type", "function");
				choice.put("function", call);
				call = choice;
			}
			inRequest.put("tool_choice", call);
		}
		ChatReply reply = ChatReply.fromRequest(inRequest);
		JSONObject message = new JSONObject();
		message.put("role", "assistant");
		message.put("content", reply.isToolCall() ? "" : reply.getText());
		if (reply.isToolCall())
		{
			JSONObject function = new JSONObject();
			function.put("name", reply.getToolName());
			function.put("arguments", reply.getArguments());
			JSONObject call = new JSONObject();
			call.put("function", function);
			JSONArray calls = new JSONArray();
			calls.add(call);
			message.put("tool_calls", calls);
		}
		JSONObject result = new JSONObject();
		result.put("model", reply.getModel());
		result.put("created_at", Instant.now().toString());
		result.put("message", message);
		result.put("done", true);
		result.put("done_reason", "stop");
		result.put("prompt_eval_count", reply.getPromptTokens());
		result.put("eval_count", reply.getCompletionTokens());
		return result;
	}

	protected static List<String> tokens(String inText)
	{
		List<String> tokens = new ArrayList<String>();
		for (Matcher m = ChatText.TOKEN.matcher(inText); m.find();)
		{
			tokens.add(m.group());
		}
		return tokens;
	}
}
