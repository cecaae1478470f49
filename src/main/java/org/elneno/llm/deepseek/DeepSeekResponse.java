/*
 * Answers questions about a stored DeepSeek chat-completion reply, read through getRawResponse().
 * Every accessor looks only at the first choice and, for tools, the first tool call. Missing
 * pieces give null, 0, false or "unknown" instead of throwing. getArguments() is the one place
 * that parses further, turning the arguments string into JSON.
 */
package org.elneno.llm.deepseek;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.elneno.llm.BaseLLMResponse;

public class DeepSeekResponse extends BaseLLMResponse
{
	@Override
	public boolean isToolCall()
	{
		return getFirstToolCall() != null;
	}

	@Override
	public JSONObject getArguments()
	{
		// Arguments arrive as a JSON string; a missing value and a malformed one both give null,
		// so callers cannot tell them apart.
		JSONObject call = getFirstToolCall();
		if (call == null)
		{
			return null;
		}
		JSONObject function = (JSONObject) call.get("function");
		if (function == null)
		{
			return null;
		}
		Object args = function.get("arguments");
		if (args == null)
		{
			return null;
		}
		try
		{
			return (JSONObject) new JSONParser().parse(args.toString());
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	@Override
	public String getMessage()
	{
		JSONObject message = getMessageEntry();
		if (message == null)
		{
			return null;
		}
		Object content = message.get("content");
		return content == null ? null : content.toString();
	}

	@Override
	public String getFunctionName()
	{
		JSONObject call = getFirstToolCall();
		if (call == null)
		{
			return null;
		}
		JSONObject function = (JSONObject) call.get("function");
		return function == null ? null : (String) function.get("name");
	}

	@Override
	public boolean isSuccessful()
	{
		JSONObject raw = getRawResponse();
		// An "error" key makes the reply unsuccessful even if choices are also present.
		if (raw == null || raw.get("error") != null)
		{
			return false;
		}
		JSONArray choices = (JSONArray) raw.get("choices");
		return choices != null && !choices.isEmpty();
	}

	@Override
	public int getTokensUsed()
	{
		JSONObject raw = getRawResponse();
		if (raw == null)
		{
			return 0;
		}
		JSONObject usage = (JSONObject) raw.get("usage");
		if (usage == null)
		{
			return 0;
		}
		// Only total_tokens is counted; a missing or non-numeric value gives 0.
		Object total = usage.get("total_tokens");
		return total instanceof Number ? ((Number) total).intValue() : 0;
	}

	@Override
	public String getModel()
	{
		JSONObject raw = getRawResponse();
		if (raw == null)
		{
			return "unknown";
		}
		Object model = raw.get("model");
		return model == null ? "unknown" : model.toString();
	}

	@Override
	public ArrayList getImageUrls()
	{
		return new ArrayList();
	}

	@Override
	public boolean isComplete()
	{
		return isSuccessful();
	}

	@Override
	public String getStatus()
	{
		JSONObject raw = getRawResponse();
		if (raw == null)
		{
			return null;
		}
		JSONArray choices = (JSONArray) raw.get("choices");
		if (choices == null || choices.isEmpty())
		{
			return null;
		}
		// Typical values are "stop" or "tool_calls", as tested in DeepSeekManager.chatMessages.
		Object reason = ((JSONObject) choices.get(0)).get("finish_reason");
		return reason == null ? null : reason.toString();
	}

	protected JSONObject getMessageEntry()
	{
		JSONObject raw = getRawResponse();
		if (raw == null)
		{
			return null;
		}
		JSONArray choices = (JSONArray) raw.get("choices");
		if (choices == null || choices.isEmpty())
		{
			return null;
		}
		return (JSONObject) ((JSONObject) choices.get(0)).get("message");
	}

	/**
	 * When the model returns several tool calls, all after the first are ignored.
	 */
	protected JSONObject getFirstToolCall()
	{
		JSONObject message = getMessageEntry();
		if (message == null)
		{
			return null;
		}
		JSONArray calls = (JSONArray) message.get("tool_calls");
		if (calls == null || calls.isEmpty())
		{
			return null;
		}
		return (JSONObject) calls.get(0);
	}
}
