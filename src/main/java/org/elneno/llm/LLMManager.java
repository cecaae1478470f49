package org.elneno.llm;

import org.elneno.ai.ChatStreamer;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;

/**
 * A language model service: bean "<llmtype>Manager" of a catalog.
 */
public interface LLMManager
{
	/**
	 * The bean name prefix, e.g. "gpt" for "gptManager". It also appears in error messages.
	 */
	String getType();

	String getApikey();

	String getApiEndpoint();

	/** Asks the model to call the function defined by the page, with the query as the prompt. */
	LLMResponse callFunction(WebPageRequest inReq, String inModel, Page inFunction, String inQuery, int temp, int maxtokens, String inBase64Image) throws Exception;

	/**
	 * The same call with no image, i.e. null for inBase64Image.
	 */
	default LLMResponse callFunction(WebPageRequest inReq, String inModel, Page inFunction, String inQuery, int temp, int maxtokens) throws Exception
	{
		return callFunction(inReq, inModel, inFunction, inQuery, temp, maxtokens, null);
	}

	/** Sends the request that the template renders. */
	LLMResponse runPageAsInput(WebPageRequest inReq, String inModel, String inTemplate);

	/** The embedding of the text as a JSON array. */
	String getEmbedding(String inQuery) throws Exception;

	String getEmbedding(String inModel, String inQuery) throws Exception;

	LLMResponse createImage(WebPageRequest inReq, String inModel, int inCount, String inPrompt, String inStyle, String inTemplate);

	/**
	 * Returns the id to pass to getResponseById.
	 */
	String startDeepResearch(String inModel, String inPrompt, String inEffort, boolean inWebSearch);

	LLMResponse getResponseById(String inId);

	/** A new streamer of one chat reply from this manager's API. */
	default ChatStreamer getChatStreamer()
	{
		throw new UnsupportedOperationException(getType() + " does not stream chat replies");
	}
}
