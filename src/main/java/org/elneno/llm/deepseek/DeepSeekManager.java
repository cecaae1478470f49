/*
 * Sends chat-completion requests to a DeepSeek-style HTTP endpoint and turns the JSON replies into
 * strings, maps or response objects. The key, endpoint and model come from testbench settings
 * through setting(), with the fallback fields used when a setting is missing or empty. The chat,
 * template-completion and function-call paths each build or render a JSON request body and pass it
 * to post(). post() adds the bearer key, sends the body with the testbench's HTTP client or a new
 * one, and parses the reply. Failures come back as OpenEditException. complete() also logs token
 * counts and stores a row in an "llmusage" searcher when the testbench provides one.
 */
package org.elneno.llm.deepseek;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.elneno.llm.GptManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;

public class DeepSeekManager extends GptManager
{
	protected Log fieldLog = LogFactory.getLog(getClass());
	protected String fieldFallbackModel = "deepseek-chat";
	protected String fieldFallbackEndpoint = "https://api.deepseek.com/v1/chat/completions";
	protected MediaType fieldJsonType = MediaType.parse("application/json; charset=utf-8");

	public Log getLog()
	{
		return fieldLog;
	}

	public void setLog(Log inLog)
	{
		fieldLog = inLog;
	}

	public String getFallbackModel()
	{
		return fieldFallbackModel;
	}

	public void setFallbackModel(String inModel)
	{
		fieldFallbackModel = inModel;
	}

	public String getFallbackEndpoint()
	{
		return fieldFallbackEndpoint;
	}

	public void setFallbackEndpoint(String inEndpoint)
	{
		fieldFallbackEndpoint = inEndpoint;
	}

	public MediaType getJsonType()
	{
		return fieldJsonType;
	}

	public void setJsonType(MediaType inJsonType)
	{
		fieldJsonType = inJsonType;
	}

	@Override
	public String getType()
	{
		return "deepseek";
	}

	@Override
	public String getApiEndpoint()
	{
		// An empty override counts as unset, but the value is not trimmed, unlike the key below.
		String override = setting("deepseek-endpoint");
		return override != null && !override.isEmpty() ? override : getFallbackEndpoint();
	}

	@Override
	public String getApikey()
	{
		String key = setting("deepseek-key");
		// A whitespace-only key is treated as absent, so post() stops with the configuration hint
		// instead of sending an empty bearer token.
		return key != null && !key.trim().isEmpty() ? key.trim() : null;
	}

	public String defaultModel()
	{
		String configured = setting("deepseek-model");
		return configured != null && !configured.isEmpty() ? configured : getFallbackModel();
	}

	public String getLlmTemplatePath()
	{
		// Used when there is no testbench or it has no application id, giving
		// "/elneno/frames/base/ai/templates/deepseek.html".
		String app = "elneno";
		try
		{
			TestBench bench = getTestBench();
			if (bench != null && bench.getApplicationId() != null)
			{
				app = bench.getApplicationId();
			}
		}
		catch (Throwable ex)
		{
			// fall back to the ElneNo application id
		}
		// With application id "shop" this gives "/shop/frames/base/ai/templates/deepseek.html".
		return "/" + app + "/frames/base/ai/templates/" + getType() + ".html";
	}

	@Override
	public PageManager getPageManager()
	{
		// The inherited page manager wins; the testbench's is consulted only when the superclass
		// returns null.
		PageManager manager = super.getPageManager();
		if (manager != null)
		{
			return manager;
		}
		TestBench bench = getTestBench();
		return bench == null ? null : bench.getPageManager();
	}

	protected String setting(String inId)
	{
		// Any failure, including a missing testbench, yields null, which every caller treats as
		// "not configured", so one bad setting never aborts a request.
		try
		{
			TestBench bench = getTestBench();
			return bench == null ? null : bench.get(inId);
		}
		catch (Throwable ex)
		{
			getLog().warn("Could not read testbench setting " + inId + ": " + ex);
			return null;
		}
	}

	protected String settingsHint()
	{
		return "testbenchsettings.xml (deepseek-key attribute on the default row)";
	}

	protected OkHttpClient getHttpClient()
	{
		try
		{
			TestBench bench = getTestBench();
			if (bench != null)
			{
				// Reusing the testbench client shares its connection pool and timeouts.
				OkHttpClient shared = bench.getHttpClient();
				if (shared != null)
				{
					return shared;
				}
			}
		}
		catch (Throwable ex)
		{
			// fall through to a bare client below
		}
		// Not cached: every call without a shared client builds a new OkHttpClient.
		return new OkHttpClient();
	}

	public String chat(String inModel, String inSystem, String inPrompt)
	{
		JSONArray messages = new JSONArray();
		// The system message is added only when non-blank and is always placed before the user
		// prompt.
		if (inSystem != null && !inSystem.trim().isEmpty())
		{
			messages.add(message("system", inSystem));
		}
		messages.add(message("user", inPrompt));
		return chatMessages(inModel, messages);
	}

	public String chatMessages(String inModel, List inMessages)
	{
		JSONObject req = new JSONObject();
		req.put("model", inModel != null && !inModel.isEmpty() ? inModel : defaultModel());
		JSONArray messages = new JSONArray();
		// Entries must already be role/content objects such as those from message(); they are
		// added into a fresh array that is sent as is.
		messages.addAll(inMessages);
		req.put("messages", messages);
		// Non-streaming, so the reply is one JSON document that post() can parse in a single read.
		req.put("stream", false);

		JSONObject json = post(req);
		JSONArray choices = (JSONArray) json.get("choices");
		if (choices == null || choices.isEmpty())
		{
			throw new OpenEditException("DeepSeek returned no choices: " + json.toJSONString());
		}
		JSONObject choice = (JSONObject) choices.get(0);
		JSONObject message = (JSONObject) choice.get("message");
		Object content = message == null ? null : message.get("content");
		if (content == null)
		{
			// A null content with finish_reason "tool_calls" is an error here; any other null
			// content gives an empty string.
			if ("tool_calls".equals(choice.get("finish_reason")))
			{
				throw new OpenEditException("DeepSeek answered with tool calls, which this path does not run");
			}
			return "";
		}
		return content.toString();
	}

	public JSONObject message(String inRole, String inContent)
	{
		JSONObject entry = new JSONObject();
		entry.put("role", inRole);
		entry.put("content", inContent);
		return entry;
	}

	public Map<String, Object> complete(WebPageRequest inReq, String inTemplate)
	{
		// The rendered template must be the whole request body, model and messages included, not
		// just a prompt.
		String body = loadInputFromTemplate(inReq, inTemplate);
		JSONObject request;
		try
		{
			request = (JSONObject) new JSONParser().parse(body);
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Template " + inTemplate + " did not render valid JSON", ex);
		}
		JSONObject response = post(request);
		// Usage is recorded before the reply is checked for choices, so the tokens are still
		// logged and saved when parseAssistantMessage throws.
		recordUsage(inReq, response);
		return parseAssistantMessage(response);
	}

	protected void recordUsage(WebPageRequest inReq, JSONObject inResponse)
	{
		JSONObject usage = (JSONObject) inResponse.get("usage");
		if (usage == null)
		{
			return;
		}
		// This log line is written whenever usage is present, even if no llmusage row can be
		// saved.
		getLog().info("deepseek tokens: prompt=" + usage.get("prompt_tokens")
				+ " cache_hit=" + usage.get("prompt_cache_hit_tokens")
				+ " cache_miss=" + usage.get("prompt_cache_miss_tokens")
				+ " completion=" + usage.get("completion_tokens"));
		// Saving the row is best effort: any Throwable is logged and the completion result is
		// still returned.
		try
		{
			TestBench bench = getTestBench();
			if (bench == null)
			{
				return;
			}
			Searcher searcher = bench.getSearcher("llmusage");
			if (searcher == null)
			{
				return;
			}
			Data row = searcher.createNewData();
			// Only a Data value under the "frame" page key supplies framepath, model and step;
			// otherwise the row carries tokens and date alone.
			Object frame = inReq.getPageValue("frame");
			if (frame instanceof Data f)
			{
				copy(row, "framepath", f.get("framepath"));
				copy(row, "model", f.get("model"));
				copy(row, "step", f.get("step"));
			}
			copy(row, "prompttokens", usage.get("prompt_tokens"));
			copy(row, "cachehit", usage.get("prompt_cache_hit_tokens"));
			copy(row, "cachemiss", usage.get("prompt_cache_miss_tokens"));
			copy(row, "completiontokens", usage.get("completion_tokens"));
			// Local time to the second, with no zone offset.
			row.setProperty("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
			searcher.saveData(row, inReq.getUser());
		}
		catch (Throwable ex)
		{
			getLog().warn("could not record llmusage: " + ex);
		}
	}

	protected void copy(Data inRow, String inKey, Object inValue)
	{
		// Null values are skipped so the field stays unset instead of holding the text "null".
		if (inValue != null)
		{
			inRow.setProperty(inKey, String.valueOf(inValue));
		}
	}

	/**
	 * The map holds "assistant" (the raw first message), "text" (its content or null) and
	 * "toolcalls" (a list of id/name/arguments maps, empty when there are none); arguments stay as
	 * the string the server sent.
	 */
	protected Map<String, Object> parseAssistantMessage(JSONObject inJson)
	{
		JSONArray choices = (JSONArray) inJson.get("choices");
		if (choices == null || choices.isEmpty())
		{
			throw new OpenEditException("DeepSeek returned no choices: " + inJson.toJSONString());
		}
		JSONObject choice = (JSONObject) choices.get(0);
		JSONObject message = (JSONObject) choice.get("message");
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		result.put("assistant", message);
		Object content = message == null ? null : message.get("content");
		result.put("text", content == null ? null : content.toString());
		List<Map<String, Object>> calls = new ArrayList<Map<String, Object>>();
		Object toolCalls = message == null ? null : message.get("tool_calls");
		if (toolCalls instanceof List)
		{
			for (Object item : (List) toolCalls)
			{
				JSONObject call = (JSONObject) item;
				JSONObject function = (JSONObject) call.get("function");
				Map<String, Object> one = new LinkedHashMap<String, Object>();
				one.put("id", call.get("id"));
				one.put("name", function.get("name"));
				one.put("arguments", function.get("arguments"));
				calls.add(one);
			}
		}
		result.put("toolcalls", calls);
		return result;
	}

	@Override
	public LLMResponse callFunction(WebPageRequest inReq, String inModel, Page inFunction, String inQuery, int temp, int maxtokens, String inBase64Image) throws Exception
	{
		String model = inModel != null && !inModel.isEmpty() ? inModel : defaultModel();
		JSONObject req = new JSONObject();
		req.put("model", model);

		JSONArray messages = new JSONArray();
		messages.add(message("user", inQuery));
		req.put("messages", messages);

		if (temp > 0)
		{
			// temp is in tenths, so 7 sends 0.7; zero or a negative value leaves the server
			// default.
			req.put("temperature", temp / 10.0);
		}
		if (maxtokens > 0)
		{
			req.put("max_tokens", maxtokens);
		}

		// The function page must render to a JSON function definition; its "name" is reused in
		// tool_choice.
		String definition = loadInputFromTemplate(inReq, inFunction.getPath());
		JSONObject schema = (JSONObject) new JSONParser().parse(definition);

		JSONObject wrapper = new JSONObject();
		wrapper.put("type", "function");
		wrapper.put("function", schema);
		JSONArray tools = new JSONArray();
		tools.add(wrapper);
		req.put("tools", tools);

		// Naming the function in tool_choice tells the model to call that tool rather than answer
		// in text.
		JSONObject toolChoice = new JSONObject();
		toolChoice.put("type", "function");
		JSONObject named = new JSONObject();
		named.put("name", schema.get("name"));
		toolChoice.put("function", named);
		req.put("tool_choice", toolChoice);

		req.put("stream", false);

		// Only the raw reply is kept; DeepSeekResponse extracts the tool call and message from it
		// when asked.
		DeepSeekResponse response = new DeepSeekResponse();
		response.setRawResponse(post(req));
		return response;
	}

	protected JSONObject post(JSONObject inRequest)
	{
		String key = getApikey();
		// The key is checked before any network work, so a missing key never reaches the endpoint.
		if (key == null || key.trim().isEmpty())
		{
			throw new OpenEditException("No DeepSeek key found. Add a deepseek-key attribute to the default testbenchsetting row - see " + settingsHint() + ".");
		}
		String endpoint = getApiEndpoint();
		String payload = inRequest.toJSONString();
		Request request = new Request.Builder()
				.url(endpoint)
				.header("Authorization", "Bearer " + key)
				.header("Content-Type", "application/json")
				.post(RequestBody.create(payload, getJsonType()))
				.build();
		try (Response resp = getHttpClient().newCall(request).execute())
		{
			// The body is read before the status check so that error messages carry the server's
			// own text.
			String body = resp.body() == null ? "" : resp.body().string();
			if (!resp.isSuccessful())
			{
				throw new OpenEditException("DeepSeek error " + resp.code() + " from " + endpoint + ": " + body);
			}
			return (JSONObject) new JSONParser().parse(body);
		}
		catch (OpenEditException ex)
		{
			// Already-descriptive errors, such as the HTTP status one above, pass through without
			// being wrapped again.
			throw ex;
		}
		catch (Exception ex)
		{
			// IO failures, JSON parse errors and a non-object reply, which fails the cast, all end
			// up here with the endpoint named.
			throw new OpenEditException("Error calling DeepSeek at " + endpoint, ex);
		}
	}

	@Override
	public String startDeepResearch(String inModel, String inPrompt, String inEffort, boolean inWebSearch)
	{
		throw new UnsupportedOperationException("startDeepResearch is not supported by DeepSeek");
	}
}
