package org.elneno.llm;

import java.util.ArrayList;

import org.json.simple.JSONObject;

/**
 * One answer of a language model: its text or the function it chose with the arguments, and what
 * the call cost.
 */
public interface LLMResponse
{
	/**
	 * True when the model chose a function instead of answering in text. Then getFunctionName and
	 * getArguments describe the call.
	 */
	boolean isToolCall();

	/** The arguments of the first function call, or null. */
	JSONObject getArguments();

	String getMessage();

	String getFunctionName();

	boolean isSuccessful();

	int getTokensUsed();

	String getModel();

	ArrayList getImageUrls();

	String getStatus();

	boolean isComplete();
}
