package org.elneno.ai;

import org.elneno.llm.GptManager;

/**
 * Reuses the GPT request handling against the OpenAI-compatible chat endpoint, with the key read
 * from the bench setting "groq-key".
 */
public class GroqManager extends GptManager
{

	@Override
	public String getApiEndpoint()
	{
		return "https://api.groq.com/openai/v1/chat/completions";
	}

	@Override
	public String getApikey()
	{
		return getTestBench().get("groq-key");
	}

	@Override
	public String getType()
	{
		return "groq";
	}

}
