/*
 * Starts one engine over a copied webapp for all the tests, with the model endpoints pointed at a
 * local LlmStandInServer, and drives the manage and asset pages through page(), which renders a
 * request in-process and returns its trimmed output. The tests cover tool calls the model asks
 * for, slot-kept llama conversations and embeddings, a plan through a second model row, and audio
 * transcription. They share the engine and its data, so the rows and files one test makes stay
 * there for the others.
 */
package org.elneno.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elneno.TestWebapp;
import org.elneno.llm.llama.LlamaManager;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.entermediadb.asset.MediaArchive;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;
import org.openedit.util.RequestUtils;

import com.sun.net.httpserver.HttpServer;

import stubs.llm.LlmStandInServer;

/** The RAG tools, the local llama server, Groq and whisper transcripts, run from their pages. */
class DocumentToolJobsTest
{
	/**
	 * A static TempDir gives one folder for the whole class, which matches the setup done once in
	 * BeforeAll.
	 */
	@TempDir
	static Path folder;
	static LlmStandInServer llm;
	static DefaultEngineRuntime runtime;

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 lets the server pick a free port; its URLs are read back from it below.
		llm = LlmStandInServer.start(0);
		runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(TestWebapp.copy(folder).toString()));
		// The default testbenchsetting row points both model endpoints at the local server and is
		// saved before any test runs; the llama manager bean is given the same URL directly.
		Data settings = (Data) searcher("testbenchsetting").searchById("default");
		settings.setValue("llama-endpoint", llm.getBaseUrl());
		settings.setValue("groq-endpoint", llm.getChatCompletionsUrl());
		settings.setValue("groq-key", "stand-in");
		searcher("testbenchsetting").saveData(settings);
		((LlamaManager) runtime.getModuleManager().getBean("elneno/system", "llamaManager")).setApiEndpoint(llm.getBaseUrl());
	}

	@AfterAll
	static void stop()
	{
		runtime.close();
		llm.close();
	}

	static String page(String inPath, String... inParams)
	{
		WebPageRequest req = ((RequestUtils) runtime.getBean("requestUtils")).createPageRequest(inPath, null);
		// Parameters come as flat name and value pairs; an odd count throws at the missing value.
		for (int i = 0; i < inParams.length; i += 2)
		{
			req.setRequestParameter(inParams[i], inParams[i + 1]);
		}
		StringWriter out = new StringWriter();
		req.setWriter(out);
		runtime.getEngine().beginRender(req);
		return out.toString().trim();
	}

	static Searcher searcher(String inType)
	{
		return ((SearcherManager) runtime.getBean("searcherManager")).getSearcher("elneno/system", inType);
	}

	static String tools(String inPrompt)
	{
		return page("/elneno/frames/manage/tools.html", "framepath", "rag/tools", "model", "qwen-13b", "prompt", inPrompt);
	}

	@Test
	void theModelsToolCallsSearchReadAndWrite() throws Exception
	{
		page("/elneno/frames/manage/scan.html");
		// Serves one page with a title, a script and markup on a free loopback port; the scraped
		// text expected below keeps the title and body text, drops the script, and joins them with
		// single spaces.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/cheese.html", exchange -> {
			byte[] html = "<html><head><title>Cheese</title><script>var x;</script></head><body><h1>Cheddar</h1><p>Keeps <b>nine</b> months.</p></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, html.length);
			exchange.getResponseBody().write(html);
			exchange.close();
		});
		site.start();
		try
		{
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/cheese.html";
			assertTrue(tools("Read it: scrapeWebContent arguments: {\"url\":\"" + url + "\"}").endsWith("scrapeWebContent {\"url\":\"" + url + "\"}: Cheese Cheddar Keeps nine months."));
		}
		finally
		{
			site.stop(0);
		}

		// The model's updateFiles call must write the page, which is read back through the page
		// manager.
		tools("updateFiles arguments: {\"files\":[{\"fileName\":\"/elneno/notes/todo.md\",\"content\":\"Buy cheddar\"}]}");
		assertEquals("Buy cheddar", ((PageManager) runtime.getBean("pageManager")).getPage("/elneno/notes/todo.md").getContent());

		Searcher memory = searcher("framememory");
		// Each text is split at " - " into a title and chunk text, so the first row gets the title
		// Storage and the chunk "Cheddar keeps nine months.".
		for (String text : new String[] { "Storage - Cheddar keeps nine months.", "Serving - Brie is served warm." })
		{
			Data row = memory.createNewData();
			row.setValue("title", text.substring(0, text.indexOf(" - ")));
			row.setValue("chunktext", text.substring(text.indexOf(" - ") + 3));
			memory.saveData(row);
		}
		String found = tools("searchDocuments arguments: {\"query\":\"Does cheddar keep nine months warm?\"}");
		// Both rows must be found, with the storage row (50 in parentheses) listed before the
		// serving row (17), since the pattern matches them only in that order.
		assertTrue(found.contains("2 found") && Pattern.compile("\\(50\\): Storage - Cheddar keeps nine months.(.|\\n)*\\(17\\): Serving - Brie").matcher(found).find(), found);
	}

	@Test
	void theLlamaServerKeepsEachConversationInASavedSlotSession()
	{
		String llama = "/elneno/frames/manage/llama.html";
		String first = page(llama, "model", "qwen-13b", "conversation", "c1", "seed", "Cheddar keeps nine months.", "prompt", "How long?");
		assertTrue(first.startsWith("alive: true") && first.contains("your first message was: \"Cheddar keeps nine months.\""), first);
		String again = page(llama, "model", "qwen-13b", "conversation", "c1", "seed", "Cheddar keeps nine months.", "prompt", "How long?");
		// Sending the same conversation c1 with the same seed again must report a larger "of them
		// cached" count than the first call did.
		assertTrue(cached(again) > cached(first), first + "\n" + again);

		String cheddar = page(llama, "model", "qwen-13b", "embed", "true", "prompt", "aged cheddar");
		assertTrue(cheddar.matches("(?s).*embedding: \\[[-0-9.E,]+\\]"), cheddar);
		// The embedding of "Aged Cheddar" must equal that of "aged cheddar", so case does not
		// change it.
		assertEquals(cheddar, page(llama, "model", "qwen-13b", "embed", "true", "prompt", "Aged Cheddar"));
		assertTrue(page(llama, "model", "qwen-13b", "prompt", "Say \"hi\"").endsWith("Your last message was: \"Say \"hi\"\"."));

		// Makes frame demo/local from demo/counter; the plan page must turn "reset it" into a
		// single reset event.
		page("/elneno/frames/manage/create.html", "framepath", "demo/local", "framesource", "demo/counter");
		assertTrue(page("/elneno/frames/manage/plan.html", "framepath", "demo/local", "model", "qwen-13b", "prompt", "reset it").contains("\"events\":[{\"name\":\"reset\"}]"));
	}

	static int cached(String inReply)
	{
		// Pulls the number before "of them cached" out of a reply, and fails the test if the
		// phrase is missing.
		Matcher m = Pattern.compile("(\\d+) of them cached").matcher(inReply);
		assertTrue(m.find(), inReply);
		return Integer.parseInt(m.group(1));
	}

	@Test
	void aGroqModelRowCallsGroq()
	{
		page("/elneno/frames/manage/create.html", "framepath", "demo/fast", "framesource", "demo/counter");
		// The same plan check as above, but through the groq-llama model row on a frame of its
		// own.
		assertTrue(page("/elneno/frames/manage/plan.html", "framepath", "demo/fast", "model", "groq-llama", "prompt", "Start a helper: spawn.").contains("\"events\":[{\"name\":\"spawn\"}]"));
	}

	@Test
	void whisperTranscribesAnAudioAsset() throws Exception
	{
		MediaArchive archive = (MediaArchive) runtime.getModuleManager().getBean("elneno/system", "mediaArchive");
		Path originals = Path.of(archive.getPageManager().getRoot().getPath(), "WEB-INF/data/elneno/system/originals/audio");
		Files.createDirectories(originals);
		// sox must be on the path; it writes 1.5 seconds of a 440 Hz sine at 16 kHz mono, which is
		// what the expected transcript reports.
		Process sox = new ProcessBuilder("sox", "-n", "-r", "16000", "-c", "1", originals.resolve("talk.v2.wav").toString(), "synth", "1.5", "sine", "440").start();
		assertEquals(0, sox.waitFor());
		// A text file is imported as well, to show that an asset that is not audio gets no
		// transcript.
		Files.writeString(originals.resolve("notes.txt"), "not audio");
		for (String name : new String[] { "talk.v2.wav", "notes.txt" })
		{
			archive.getAssetImporter().createAssetFromPage(archive, false, null, archive.getPageManager().getPage("/WEB-INF/data/elneno/system/originals/audio/" + name), name);
		}
		assertEquals("transcript of talk.v2.wav: Audio of 1.500000 seconds, 16000 Hz, 1 channel(s): talk.v2.wav.", page("/elneno/assets/transcribe.html", "assetid", "talk.v2.wav"));
		assertTrue(archive.getAsset("talk.v2.wav").get("whisper-transcript").startsWith("Audio of 1.500000 seconds"));
		assertEquals("no transcript for notes.txt (txt)", page("/elneno/assets/transcribe.html", "assetid", "notes.txt"));
	}
}
