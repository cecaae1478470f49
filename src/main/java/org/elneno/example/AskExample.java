package org.elneno.example;

import java.util.Map;

import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;

import stubs.llm.LlmStandInServer;

/**
 * What an IDE or terminal host does with the engine: start it over webapp/, ask, print the reply
 * map, close. The LLM stand-in answers in place of DeepSeek; the settings that point the engine at
 * it are put back as they were at the end.
 */
public class AskExample
{
	public static void main(String[] inArgs) throws Exception
	{
		String prompt = inArgs.length > 0 ? String.join(" ", inArgs) : "What is a frame?";
		try (LlmStandInServer llm = LlmStandInServer.start(0); DefaultEngineRuntime runtime = new DefaultEngineRuntime())
		{
			runtime.start(EngineConfig.create().withWebappRoot("webapp"));
			Searcher settings = ((SearcherManager) runtime.getBean("searcherManager")).getSearcher("elneno/system", "testbenchsetting");
			Data row = (Data) settings.searchById("default");
			// The old values are kept so the finally block can restore them even when ask throws.
			Object endpoint = row.getValue("deepseek-endpoint");
			Object key = row.getValue("deepseek-key");
			row.setValue("deepseek-endpoint", llm.getChatCompletionsUrl());
			row.setValue("deepseek-key", "stand-in");
			settings.saveData(row);
			try
			{
				Map<String, Object> reply = runtime.ask("example", prompt, null);
				reply.forEach((name, value) -> System.out.println(name + ": " + value));
			}
			finally
			{
				row.setValue("deepseek-endpoint", endpoint);
				row.setValue("deepseek-key", key);
				settings.saveData(row);
			}
		}
	}
}
