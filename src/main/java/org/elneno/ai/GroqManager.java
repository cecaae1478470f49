package org.elneno.ai;

import org.elneno.llm.GptManager;

/**
 * Reuses the GPT request handling against the OpenAI-compatible chat endpoint (the bench setting
 * "groq-endpoint", else Groq's), with the key read from the bench setting "groq-key".
 */
public class GroqManager extends GptManager
{

	@Override
	public String getApiEndpoint()
	{
		String endpoint = getTestBench().get("groq-endpoint");
		return endpoint != null ? endpoint : "https://api.groq.com/openai/v1/chat/completions";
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
