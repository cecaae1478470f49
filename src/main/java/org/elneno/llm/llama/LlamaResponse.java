/*
 * Reads a chat reply stored as raw JSON and answers questions about it for callers of the LLM
 * response interface. It accepts replies with a choices array whose first entry holds the message,
 * replies with the message at the root, and, for text only, a root "response" string.
 * getReplyMessage picks the message for the tool-call methods, while getMessage checks the reply
 * shapes in its own order. isSuccessful, getStatus and isComplete all derive from getMessage and
 * isToolCall.
 */
package org.elneno.llm.llama;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.util.JSONParser;
import org.elneno.llm.BaseLLMResponse;

public class LlamaResponse extends BaseLLMResponse
{
	@Override
	public boolean isToolCall()
	{
		// A reply with no tool_calls array, or an empty one, counts as plain text.
		if (getRawResponse() != null)
		{
			JSONObject message = getReplyMessage();
			if (message == null)
			{
				return false;
			}

			JSONArray toolCalls = (JSONArray) message.get("tool_calls");
			return toolCalls != null && !toolCalls.isEmpty();
		}
		return false;
	}

	/** choices[0].message, or the message at the root of an Ollama-style reply. */
	protected JSONObject getReplyMessage()
	{
		// A missing or empty choices array falls back to the root "message". If that is also
		// missing, the result is null.
		JSONArray choices = (JSONArray) getRawResponse().get("choices");
		if (choices == null || choices.isEmpty())
		{
			return (JSONObject) getRawResponse().get("message");
		}
		return (JSONObject) ((JSONObject) choices.get(0)).get("message");
	}

	@Override
	public JSONObject getArguments()
	{
		// Only the first tool call is read, even when the reply lists several.
		if (!isToolCall()) return null;

		JSONObject message = getReplyMessage();
		JSONArray toolCalls = (JSONArray) message.get("tool_calls");
		JSONObject firstToolCall = (JSONObject) toolCalls.get(0);
		JSONObject functionCall = (JSONObject) firstToolCall.get("function");

		// Ollama gives the arguments as an object, OpenAI as a JSON string.
		if (functionCall.get("arguments") instanceof JSONObject)
		{
			return (JSONObject) functionCall.get("arguments");
		}
		String argumentsString = (String) functionCall.get("arguments");

		if (argumentsString != null)
		{
			JSONParser parser = new JSONParser();
			try
			{
				// For example, "{\"q\":\"x\"}" gives that object, while "[1]" or malformed text
				// gives null.
				Object parsed = parser.parse(argumentsString);
				if (!(parsed instanceof JSONObject))
				{
					return null;
				}
				return (JSONObject) parsed;
			}
			catch (Exception e)
			{
				return null;
			}
		}

		return null;
	}

	/**
	 * Checks choices[0].message.content, then choices[0].text, then the root message content, then
	 * a root "response" string. The first non-null value wins, converted with toString and
	 * trimmed.
	 */
	@Override
	public String getMessage()
	{
		if (getRawResponse() == null) return null;

		// 1) Standard OpenAI-style: choices[0].message.content or choices[0].text
		Object choicesObj = getRawResponse().get("choices");
		if (choicesObj instanceof JSONArray)
		{
			JSONArray choices = (JSONArray) choicesObj;
			if (!choices.isEmpty())
			{
				Object first = choices.get(0);
				if (first instanceof JSONObject)
				{
					JSONObject choice = (JSONObject) first;

					// Prefer message.content
					Object msgObj = choice.get("message");
					if (msgObj instanceof JSONObject)
					{
						JSONObject message = (JSONObject) msgObj;
						Object content = message.get("content");
						if (content != null)
						{
							return content.toString().trim();
						}
					}

					// Some servers might put the assistant text directly under "text"
					Object alt = choice.get("text");
					if (alt != null)
					{
						return alt.toString().trim();
					}
				}
			}
		}

		// 2) Ollama-style: {"message": {"role":"assistant","content":"..."}}
		JSONObject message = (JSONObject) getRawResponse().get("message");
		if (message != null)
		{
			Object content = message.get("content");
			if (content != null)
			{
				return content.toString().trim();
			}
		}

		// 3) Some other servers may return {"response": "..."} at the root
		String simple = (String) getRawResponse().get("response");
		if (simple != null)
		{
			return simple.trim();
		}

		// 4) Failed to parse a message
		return null;
	}


	@Override
	public String getFunctionName()
	{
		// Returns the name from the first tool call only, or null when the reply is not a tool
		// call.
		if (!isToolCall()) return null;

		JSONObject message = getReplyMessage();
		JSONArray toolCalls = (JSONArray) message.get("tool_calls");
		JSONObject firstToolCall = (JSONObject) toolCalls.get(0);
		JSONObject functionCall = (JSONObject) firstToolCall.get("function");

		return (String) functionCall.get("name");
	}


	/**
	 * A reply counts as successful if it has text or a tool call. A raw response with neither
	 * reports failure.
	 */
	@Override
	public boolean isSuccessful()
	{
		if( getRawResponse() == null)
		{
			return false;
		}
		return getMessage() != null || isToolCall();
	}


	@Override
	public int getTokensUsed()
	{
		// Prefers usage.total_tokens, then a root total_tokens, and returns 0 when neither is a
		// number. The sample shown gives 203.
		if( getRawResponse() == null)
		{
			return 0;
		}

		/*
		 * {"id":"chatcmpl-843", "object":"chat.completion", "created":1769444086, "model":"local-default", "system_fingerprint":"b7783-b7368be66",  "choices":[ { "finish_reason":"stop", "index":0,  "message":{ "role":"assistant", "content":"This is ..."  }}],
		 * "usage":{ "completion_tokens":8, "prompt_tokens":195,"total_tokens":203}, "timings":{"cache_n":0, "prompt_n":195,"prompt_ms":384.475,"prompt_per_token_ms":1.9717692307692308,  "prompt_per_second":507.16195087457376,"predicted_n":8,"predicted_ms":61.926,"predicted_per_token_ms":7.74075,"predicted_per_second":129.21873598758982}}
		 */
		JSONObject usage = (JSONObject)getRawResponse().get("usage");
		if( usage != null)
		{
			Object total = usage.get("total_tokens");
			if( total instanceof Number)
			{
				return ((Number)total).intValue();
			}
		}
		Object total = getRawResponse().get("total_tokens");
		if( total instanceof Number)
		{
			return ((Number)total).intValue();
		}
		return 0;
	}
	
	@Override
	public String getModel()
	{
		if( getRawResponse() == null)
		{
			return "unknown";
		} 
		// Falls back to "unknown" when there is no raw response or no model field.
		Object model = getRawResponse().get("model");
		return model != null ? model.toString() : "unknown";
	}

	@Override
	public ArrayList getImageUrls()
	{

		// Chat replies carry no images here, so a new empty list is returned on each call.
		return new ArrayList();
	}
	
	
	public String getId()
	{
		if( getRawResponse() == null)
		{
			return null;
		} 
		Object id = getRawResponse().get("id");
		return id != null ? id.toString() : null;
	}

	@Override
	public String getStatus()
	{
		// With a raw response present, the status is "completed" or "failed" according to
		// isSuccessful.
		if( getRawResponse() == null)
		{
			return null;
		} 
		return isSuccessful() ? "completed" : "failed";
	}

	@Override
	public boolean isComplete()
	{
		// A failed reply is reported as not complete, because completion is judged by success
		// alone.
		return  isSuccessful();
	}
}
