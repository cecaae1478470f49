package org.elneno.llm;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.elneno.ai.ChatStreamer;
import org.elneno.llm.deepseek.DeepSeekResponse;

/**
 * Bean "gptManager": a client of an OpenAI-style chat-completions endpoint (apiEndpoint, apikey),
 * whose answers are read by the chat-completions response reader. Deep research runs as a
 * background response of the Responses API beside it, read by ResponsesApiResponse. Chat replies
 * stream from the endpoint's API: chat completions, or the Responses API when the endpoint is one.
 */
public class GptManager extends BaseLLMManager
{
	/**
	 * Used whenever a call passes a null model.
	 */
	protected String fieldDefaultModel = "gpt-4o";

	public String getType()
	{
		return "gpt";
	}

	public String getDefaultModel()
	{
		return fieldDefaultModel;
	}

	public void setDefaultModel(String inModel)
	{
		fieldDefaultModel = inModel;
	}

	public LLMResponse callFunction(WebPageRequest inReq, String inModel, Page inFunction, String inQuery, int temp, int maxtokens, String inBase64Image) throws Exception
	{
		JSONObject req = new JSONObject();
		req.put("model", inModel != null ? inModel : getDefaultModel());
		JSONObject user = new JSONObject();
		user.put("role", "user");
		if (inBase64Image == null)
		{
			user.put("content", inQuery);
		}
		else
		{
			JSONArray parts = new JSONArray();
			JSONObject text = new JSONObject();
			text.put("type", "text");
			text.put("text", inQuery);
			parts.add(text);
			JSONObject image = new JSONObject();
			image.put("type", "image_url");
			JSONObject url = new JSONObject();
			// The base64 data is always sent as a PNG data URL.
			url.put("url", "data:image/png;base64," + inBase64Image);
			image.put("image_url", url);
			parts.add(image);
			user.put("content", parts);
		}
		JSONArray messages = new JSONArray();
		messages.add(user);
		req.put("messages", messages);
		if (temp > 0)
		{
			// temp is in tenths, e.g. 7 sends a temperature of 0.7. Zero or less leaves the field
			// out of the request.
			req.put("temperature", temp / 10.0);
		}
		if (maxtokens > 0)
		{
			// max_tokens is sent only when positive.
			req.put("max_tokens", maxtokens);
		}
		// The template renders the function's JSON schema. tool_choice below names the schema's
		// "name", which makes the model call this function instead of answering in text.
		JSONObject schema = (JSONObject) new JSONParser().parse(loadInputFromTemplate(inReq, inFunction.getPath()));
		JSONObject tool = new JSONObject();
		tool.put("type", "function");
		tool.put("function", schema);
		JSONArray tools = new JSONArray();
		tools.add(tool);
		req.put("tools", tools);
		JSONObject named = new JSONObject();
		named.put("name", schema.get("name"));
		JSONObject choice = new JSONObject();
		choice.put("type", "function");
		choice.put("function", named);
		req.put("tool_choice", choice);
		return answer(send(getApiEndpoint(), req.toJSONString()));
	}

	public LLMResponse runPageAsInput(WebPageRequest inReq, String inModel, String inTemplate)
	{
		return answer(send(getApiEndpoint(), loadInputFromTemplate(inReq, inTemplate)));
	}

	public String getEmbedding(String inQuery) throws Exception
	{
		return getEmbedding(null, inQuery);
	}

	/** The embedding from the endpoint's sibling "embeddings" path. */
	public String getEmbedding(String inModel, String inQuery) throws Exception
	{
		JSONObject req = new JSONObject();
		req.put("model", inModel != null ? inModel : "text-embedding-3-small");
		req.put("input", inQuery);
		// Only a trailing /chat/completions is swapped, e.g. .../v1/chat/completions becomes
		// .../v1/embeddings. Any other endpoint is used as it is.
		String endpoint = getApiEndpoint().replaceAll("/chat/completions$", "/embeddings");
		JSONArray data = (JSONArray) send(endpoint, req.toJSONString()).get("data");
		// Only the first vector is returned, as JSON array text.
		return ((JSONObject) data.get(0)).get("embedding").toString();
	}

	public LLMResponse createImage(WebPageRequest inReq, String inModel, int inCount, String inPrompt, String inStyle, String inTemplate)
	{
		throw new UnsupportedOperationException("createImage is not supported by " + getType());
	}

	/** Starts a background response of the Responses API (the endpoint's sibling "responses" path) and returns its id. */
	public String startDeepResearch(String inModel, String inPrompt, String inEffort, boolean inWebSearch)
	{
		JSONObject req = new JSONObject();
		req.put("model", inModel != null ? inModel : getDefaultModel());
		req.put("input", inPrompt);
		// With background set, the call returns at once with an id. The result is then polled with
		// getResponseById.
		req.put("background", true);
		JSONObject reasoning = new JSONObject();
		reasoning.put("effort", inEffort);
		req.put("reasoning", reasoning);
		if (inWebSearch)
		{
			JSONObject search = new JSONObject();
			search.put("type", "web_search_preview");
			JSONArray tools = new JSONArray();
			tools.add(search);
			req.put("tools", tools);
		}
		return (String) send(getResponsesEndpoint(), req.toJSONString()).get("id");
	}

	/** The response with that id, as it stands now (queued, in_progress, completed, failed...). */
	public LLMResponse getResponseById(String inId)
	{
		ResponsesApiResponse response = new ResponsesApiResponse();
		response.setRawResponse(send(getResponsesEndpoint() + "/" + inId, null));
		return response;
	}

	/** The Responses API streamer when the endpoint is a "responses" path, else the chat-completions one. */
	public ChatStreamer getChatStreamer()
	{
		// For example, an endpoint ending in /v1/responses gets ResponsesChatStreamer.
		if (getApiEndpoint() != null && getApiEndpoint().endsWith("/responses"))
		{
			return new ResponsesChatStreamer();
		}
		return new ChatStreamer();
	}

	protected String getResponsesEndpoint()
	{
		// Same swap as for embeddings. A null endpoint gives null, which send rejects.
		return getApiEndpoint() == null ? null : getApiEndpoint().replaceAll("/chat/completions$", "/responses");
	}

	protected LLMResponse answer(JSONObject inJson)
	{
		DeepSeekResponse response = new DeepSeekResponse();
		response.setRawResponse(inJson);
		return response;
	}

	/** Posts the JSON body to the URL, or GETs it when the body is null, and returns the JSON answer. */
	protected JSONObject send(String inUrl, String inBody)
	{
		// Checked before any request, so a missing setting fails with this message instead of an
		// HTTP error.
		if (getApikey() == null || inUrl == null)
		{
			throw new OpenEditException(getType() + "Manager needs its apiEndpoint and apikey");
		}
		Request.Builder builder = new Request.Builder().url(inUrl).header("Authorization", "Bearer " + getApikey());
		Request request = (inBody == null ? builder.get() : builder.post(RequestBody.create(inBody, MediaType.parse("application/json; charset=utf-8")))).build();
		OkHttpClient client = getTestBench().getHttpClient();
		try (Response response = client.newCall(request).execute())
		{
			// The body is read before the status check so the error message can include it.
			String body = response.body() == null ? "" : response.body().string();
			if (!response.isSuccessful())
			{
				throw new OpenEditException(getType() + " error " + response.code() + ": " + body);
			}
			return (JSONObject) new JSONParser().parse(body);
		}
		catch (OpenEditException ex)
		{
			// Rethrown unchanged, so the status message above is not wrapped a second time.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Error calling " + inUrl, ex);
		}
	}
}
