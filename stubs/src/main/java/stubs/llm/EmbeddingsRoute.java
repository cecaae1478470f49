/*
 * Stand-in for the OpenAI-style embeddings API, used in tests and by a person trying the app where no
 * model can run. EmbeddingsRoute answers POST /v1/embeddings (no key needed, as a local llama.cpp server
 * answers it too): "input" is a text or a list of texts, and each text gets a vector computed from it:
 * each of its words (letters and digits, lower case) adds 1 or -1 to one of DIMENSIONS places, both
 * chosen by the word's mixed hash, and the vector is scaled to length 1, so texts that share words point
 * the same way and their dot product is their cosine. It is registered before the llama routes, so
 * their own embeddings are not used. The reply is {"object":"list","data":[{"object":"embedding",
 * "index","embedding"}],"model","usage":{"prompt_tokens","total_tokens"}}.
 */
package stubs.llm;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class EmbeddingsRoute implements HttpHandler
{
	public static final String PATH = "/v1/embeddings";
	/**
	 * Always 64 values, and the request's dimensions parameter is ignored; text-embedding-3-small,
	 * the default model name, gives 1536.
	 */
	public static final int DIMENSIONS = 64;
	protected static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

	@Override
	public void handle(HttpExchange inExchange) throws IOException
	{
		JSONObject request = LlmStandInServer.readJson(inExchange);
		Object input = request.get("input");
		JSONArray texts = new JSONArray();
		if (input instanceof String)
		{
			texts.add(input);
		}
		else if (input instanceof List && !((List) input).isEmpty())
		{
			texts.addAll((List) input);
		}
		else
		{
			throw new IllegalArgumentException("'input' is a required property: a text or a list of texts");
		}
		JSONArray data = new JSONArray();
		int tokens = 0;
		for (Object text : texts)
		{
			JSONObject one = new JSONObject();
			one.put("object", "embedding");
			one.put("index", data.size());
			one.put("embedding", embed(String.valueOf(text)));
			data.add(one);
			tokens += ChatText.countTokens(String.valueOf(text));
		}
		JSONObject usage = new JSONObject();
		usage.put("prompt_tokens", tokens);
		usage.put("total_tokens", tokens);
		JSONObject reply = new JSONObject();
		reply.put("object", "list");
		reply.put("data", data);
		reply.put("model", request.get("model") == null ? "text-embedding-3-small" : request.get("model"));
		reply.put("usage", usage);
		LlmStandInServer.sendJson(inExchange, 200, reply);
	}

	/** The text's vector: each word adds +1 or -1 where its hash says; scaled to length 1. */
	public static JSONArray embed(String inText)
	{
		double[] vector = new double[DIMENSIONS];
		Matcher word = WORD.matcher(inText.toLowerCase());
		while (word.find())
		{
			int hash = word.group().hashCode() * 0x9E3779B1;
			hash ^= hash >>> 15;
			hash *= 0x85EBCA6B;
			hash ^= hash >>> 13;
			vector[Math.floorMod(hash, DIMENSIONS)] += hash < 0 ? 1 : -1;
		}
		double length = 0;
		for (double value : vector)
		{
			length += value * value;
		}
		JSONArray result = new JSONArray();
		for (double value : vector)
		{
			result.add(length == 0 ? 0.0 : value / Math.sqrt(length));
		}
		return result;
	}
}
