/*
 * Reads a Responses API object held as the raw response. The status decides isComplete and
 * isSuccessful, the message items give the text, and the first function_call item gives the tool
 * call. Each reader of items goes through getOutput, which filters the output array by item type,
 * and the readers answer null, zero or an empty list when the raw response or a field is missing.
 */
package org.elneno.llm;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Reads a response object of the OpenAI Responses API: its status (queued, in_progress, completed,
 * failed, cancelled, incomplete), the text of its output messages and its first function call.
 */
public class ResponsesApiResponse extends BaseLLMResponse
{
	public String getStatus()
	{
		return getRawResponse() == null ? null : (String) getRawResponse().get("status");
	}

	/** True once the response has stopped, whether it completed or not. */
	public boolean isComplete()
	{
		// A null status, as with no raw response, counts as not complete; "failed", "cancelled"
		// and "incomplete" count as complete, just like "completed".
		String status = getStatus();
		return status != null && !"queued".equals(status) && !"in_progress".equals(status);
	}

	public boolean isSuccessful()
	{
		// The "error" field is only read once the status is "completed", and the status can only
		// be that when a raw response is there.
		return "completed".equals(getStatus()) && getRawResponse().get("error") == null;
	}

	public String getMessage()
	{
		// Joins the output_text parts of all message items in order, e.g. parts "Hel" and "lo"
		// give "Hello". Other part types are skipped, and no text gives null, not an empty string.
		StringBuilder text = new StringBuilder();
		for (JSONObject item : getOutput("message"))
		{
			JSONArray content = (JSONArray) item.get("content");
			for (Object part : content == null ? new JSONArray() : content)
			{
				if ("output_text".equals(((JSONObject) part).get("type")))
				{
					text.append(((JSONObject) part).get("text"));
				}
			}
		}
		return text.length() == 0 ? null : text.toString();
	}

	public boolean isToolCall()
	{
		return !getOutput("function_call").isEmpty();
	}

	public String getFunctionName()
	{
		return isToolCall() ? (String) getOutput("function_call").get(0).get("name") : null;
	}

	public JSONObject getArguments()
	{
		if (!isToolCall())
		{
			return null;
		}
		try
		{
			// The arguments come as JSON text; text that fails to parse, or parses to something
			// other than an object, gives null.
			return (JSONObject) new JSONParser().parse((String) getOutput("function_call").get(0).get("arguments"));
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public int getTokensUsed()
	{
		JSONObject usage = getRawResponse() == null ? null : (JSONObject) getRawResponse().get("usage");
		Object total = usage == null ? null : usage.get("total_tokens");
		return total instanceof Number ? ((Number) total).intValue() : 0;
	}

	public String getModel()
	{
		return getRawResponse() == null ? null : (String) getRawResponse().get("model");
	}

	public ArrayList getImageUrls()
	{
		return new ArrayList();
	}

	/** The output items of the type, in order. */
	protected ArrayList<JSONObject> getOutput(String inType)
	{
		ArrayList<JSONObject> items = new ArrayList<JSONObject>();
		JSONArray output = getRawResponse() == null ? null : (JSONArray) getRawResponse().get("output");
		for (Object item : output == null ? new JSONArray() : output)
		{
			if (inType.equals(((JSONObject) item).get("type")))
			{
				items.add((JSONObject) item);
			}
		}
		return items;
	}
}
