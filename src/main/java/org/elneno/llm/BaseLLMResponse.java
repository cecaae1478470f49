/*
 * Keeps the raw JSON of a model reply and leaves it to subclasses to read from it the text, the
 * tool-call name and arguments, success, token count and model.
 */
package org.elneno.llm;

import org.json.simple.JSONObject;

public abstract class BaseLLMResponse implements LLMResponse 
{
	protected JSONObject rawResponse;
	public JSONObject getRawResponse()
	{
		return rawResponse;
	}
	public void setRawResponse(JSONObject inRawResponse)
	{
		rawResponse = inRawResponse;
	}
	public abstract boolean isToolCall();
	public abstract JSONObject getArguments();
	public abstract String getMessage();
	public abstract String getFunctionName();
	public abstract boolean isSuccessful();
	public abstract int getTokensUsed();
	public abstract String getModel();
	
}
