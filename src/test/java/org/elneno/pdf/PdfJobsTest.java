package org.elneno.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.elneno.TestWebapp;
import org.elneno.testbench.Question;
import org.elneno.testbench.TestBench;
import org.elneno.llm.GptManager;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.data.Searcher;

import stubs.llm.LlmStandInServer;

/** The PDF and memory jobs as a person runs them: the pages under /elneno/pdf/ on a running engine. */
class PdfJobsTest
{
	@TempDir
	static Path folder;
	static Path webapp;
	static LlmStandInServer llm;
	static DefaultEngineRuntime runtime;
	/**
	 * The engine's media archive, used to register the generated PDFs and to read asset fields
	 * back.
	 */
	static MediaArchive archive;

	@BeforeAll
	static void start() throws Exception
	{
		llm = LlmStandInServer.start(0);
		webapp = TestWebapp.copy(folder);
		System.setProperty("elneno.home", folder.resolve("home").toString());
		runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(webapp.toString()).withPort(0));
		GptManager gpt = (GptManager) runtime.getModuleManager().getBean("elneno/system", "gptManager");
		gpt.setApiEndpoint(llm.getChatCompletionsUrl());
		gpt.setApikey("stand-in");
		Data settings = (Data) searcher("testbenchsetting").searchById("default");
		settings.setValue("llama-endpoint", llm.getBaseUrl());
		searcher("testbenchsetting").saveData(settings);
		archive = (MediaArchive) runtime.getModuleManager().getBean("elneno/system", "mediaArchive");
	}

	@AfterAll
	static void stop()
	{
		runtime.close();
		llm.close();
	}

	static byte[] bytes(String inPathAndQuery) throws Exception
	{
		// Uses the runtime's actual port, since it was started with port 0; the 60-second timeout
		// leaves room for pages that call the model.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + runtime.getPort() + inPathAndQuery)).timeout(Duration.ofSeconds(60)).build();
		HttpResponse<byte[]> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
		// Every page must answer 200; the path is the failure message.
		assertEquals(200, response.statusCode(), inPathAndQuery);
		return response.body();
	}

	static String get(String inPathAndQuery) throws Exception
	{
		// Decoded as UTF-8 and trimmed, so the expected strings carry no surrounding whitespace.
		return new String(bytes(inPathAndQuery), "UTF-8").trim();
	}

	static Searcher searcher(String inType)
	{
		// Gives null before the module manager exists; otherwise the searcher of the given type in
		// catalog elneno/system.
		return runtime.getModuleManager() == null ? null : ((org.openedit.data.SearcherManager) runtime.getBean("searcherManager")).getSearcher("elneno/system", inType);
	}

	static String text(PDDocument inDocument) throws Exception
	{
		// Closes the document passed in once its text is read, so callers can pass
		// PDDocument.load(...) inline.
		try (PDDocument document = inDocument)
		{
			return new PDFTextStripper().getText(document);
		}
	}

	/** A PDF asset with a page for each text (lines split by "\n") and an outline entry, its first line, for each page. */
	static Asset pdf(String inId, String... inPages) throws Exception
	{
		// Written under the catalog's originals folder at docs/<id>.pdf, the same relative path
		// createAsset is given below.
		Path file = webapp.resolve("WEB-INF/data/elneno/system/originals/docs/" + inId + ".pdf");
		Files.createDirectories(file.getParent());
		try (PDDocument document = new PDDocument())
		{
			PDDocumentOutline outline = new PDDocumentOutline();
			for (String text : inPages)
			{
				PDPage page = new PDPage();
				document.addPage(page);
				try (PDPageContentStream stream = new PDPageContentStream(document, page))
				{
					stream.beginText();
					stream.setFont(PDType1Font.HELVETICA, 10);
					// Starts at x 50, y 750 and moves down 14 points per line, so each line of a
					// page's text gets its own row.
					stream.newLineAtOffset(50, 750);
					for (String line : text.split("\n"))
					{
						stream.showText(line);
						stream.newLineAtOffset(0, -14);
					}
					stream.endText();
				}
				PDPageFitDestination destination = new PDPageFitDestination();
				destination.setPage(page);
				PDOutlineItem item = new PDOutlineItem();
				// The outline title is the page's first line, e.g. Chapter 2 Bread for the second
				// FOOD page.
				item.setTitle(text.split("\n")[0]);
				item.setDestination(destination);
				outline.addLast(item);
			}
			document.getDocumentCatalog().setDocumentOutline(outline);
			document.save(file.toFile());
		}
		Asset asset = archive.createAsset("docs/" + inId + ".pdf");
		// The asset takes the given id instead of a generated one, so pages can name it as
		// assetid.
		asset.setId(inId);
		asset.setName(inId + ".pdf");
		archive.saveAsset(asset);
		return asset;
	}

	/**
	 * Three pages with a chapter heading each, reused by several tests under different asset ids.
	 */
	static String[] FOOD = { "Chapter 1 Cheese\nCheese is made from milk.", "Chapter 2 Bread\nBread needs flour and yeast.", "Chapter 3 Wine\nWine is made from grapes." };

	@Test
	void aFormAndARenderedPageBecomePdfs() throws Exception
	{
		// The form values go in the query with flatten=true, and the text of the returned PDF must
		// hold both.
		String form = text(PDDocument.load(bytes("/elneno/pdf/fill.pdf?name=Ann+Lee&course=Cheese+making&flatten=true")));
		assertTrue(form.contains("Ann Lee") && form.contains("Cheese making"), form);

		// The report page writes its PDF under the webapp and answers with a link; the file on
		// disk must contain the title.
		assertEquals("PDF written to <a href=\"/elneno/pdf/output/report.pdf\">/elneno/pdf/output/report.pdf</a>", get("/elneno/pdf/report.html?title=Monthly+cheese"));
		assertTrue(text(PDDocument.load(webapp.resolve("elneno/pdf/output/report.pdf").toFile())).contains("Monthly cheese"));
	}

	@Test
	void theViewerReadsThePagesOfTheAssetInHand() throws Exception
	{
		pdf("food", FOOD);
		pdf("menu", "Starters\nSoup of the day.", "Mains\nRoast lamb.");
		get("/elneno/pdf/extract.html?assetid=food");
		// Each PDF is extracted before it is read; the extract page starts with id, file name and
		// page count.
		assertTrue(get("/elneno/pdf/extract.html?assetid=menu").startsWith("menu menu.pdf: 2 pages"));
		String viewer = get("/elneno/pdf/viewer.html?assetid=food&pagenumber=2");
		// Page 2 of food is printed under a --- page 2 marker, with its lines as written.
		assertTrue(viewer.startsWith("food food.pdf: 3 pages, at page 2") && viewer.contains("--- page 2\nChapter 2 Bread\nBread needs flour and yeast."), viewer);
		// The page string 1,3-5 expands to 1 3 4 5, but menu has only 2 pages, so only page 1's
		// text follows.
		assertEquals("pages of menu: 1 3 4 5 \n\n--- page 1\nStarters\nSoup of the day.", get("/elneno/pdf/pages.html?assetid=menu&pagestring=1,3-5"));
		// pagenumber=7 is added to the same list, giving 1 3 4 5 7.
		assertEquals("pages of menu: 1 3 4 5 7", get("/elneno/pdf/addpage.html?assetid=menu&pagestring=1,3-5&pagenumber=7"));
		// From page 2 of the 3-page food, next goes to page 3 and reports 0 pages left.
		assertEquals("page 3 of 3, 0 left", get("/elneno/pdf/next.html?assetid=food&pagenumber=2"));

		get("/elneno/pdf/summarize.html?assetid=food&pagenumber=2");
		// The summarize call above stores its result on the pdftext row for food page 2; that
		// description starts with the page's lines joined by spaces.
		Data page = (Data) searcher("pdftext").query().exact("assetid", "food").exact("pagenumber", "2").searchOne();
		assertTrue(page.get("description").startsWith("Chapter 2 Bread Bread needs flour and yeast."), page.get("description"));

		// a question whose reference starts a page's text is linked to that page
		TestBench bench = (TestBench) runtime.getModuleManager().getBean("elneno/system", "testBench");
		Question question = bench.getQuestion("sample1");
		question.setValue("reference", "Chapter 2 Bread");
		bench.getQuestionSearcher().saveData(question);
		// Only sample1's reference is set to a page's first line, and autolink reports it as the
		// one question linked.
		assertEquals("linked 1 questions to pages", get("/elneno/pdf/autolink.html"));
		// The question's pdftext field holds the id of the linked page row.
		Data linked = (Data) searcher("pdftext").searchById(String.valueOf(bench.getQuestion("sample1").get("pdftext")));
		assertTrue(linked.get("pagetext").startsWith("Chapter 2 Bread"), linked.get("pagetext"));

		// resetting fires extractpdf, whose event page extracts the PDF again
		assertTrue(get("/elneno/pdf/reset.html?assetid=menu").startsWith("menu menu.pdf: 2 pages"));
		assertEquals("true", archive.getAsset("menu").get("pdftextextracted"));
	}

	@Test
	void bookmarksComeFromTheOutline() throws Exception
	{
		Asset book = pdf("book", FOOD);
		JSONObject root = (JSONObject) JSONValue.parse(get("/elneno/pdf/extractbookmarks.html?assetid=book"));
		assertEquals("book.pdf", root.get("text"));
		// The children are the outline items in order, one per page.
		assertEquals("[Chapter 1 Cheese, Chapter 2 Bread, Chapter 3 Wine]", ((java.util.List<Map>) root.get("children")).stream().map(child -> child.get("text")).toList().toString());
		// The asset's pdfbookmarkroot field holds the id of the saved root bookmark row, which is
		// flagged isroot.
		Data saved = (Data) searcher("pdfbookmark").searchById(archive.getAsset("book").get("pdfbookmarkroot"));
		assertEquals("book true", saved.get("assetid") + " " + saved.get("isroot"));

		get("/elneno/pdf/extract.html?assetid=book");
		assertTrue(get("/elneno/pdf/viewer.html?assetid=book&pagenumber=2").contains("bookmark: Chapter 2 Bread (page 2)"));
		// a reset drops the bookmarks, and the closest bookmarks found for them
		get("/elneno/pdf/bookmarks.json?assetid=book&pagenumber=3");
		get("/elneno/pdf/reset.html?assetid=book");
		String again = get("/elneno/pdf/bookmarks.json?assetid=book&pagenumber=3");
		// After the reset, bookmarks.json for page 3 again returns a root named after the file and
		// marked opened.
		assertTrue(again.contains("\"text\":\"book.pdf\"") && again.contains("\"opened\":true"), again);
	}

	@Test
	void theCrawlerChunksTheTextAndMovesOn() throws Exception
	{
		StringBuilder first = new StringBuilder("Chapter 1 Cheese");
		StringBuilder second = new StringBuilder("Chapter 2 Bread");
		for (int i = 2; i <= 35; i++)
		{
			first.append("\nCheese line ").append(i);
			second.append("\nBread line ").append(i);
		}
		pdf("long", first.toString(), second.toString());
		get("/elneno/pdf/extract.html?assetid=long");
		get("/elneno/frames/manage/create.html?framepath=pdf/watcher&field=framecode&framecode=" + java.net.URLEncoder.encode("{\"states\":{\"init\":{\"next\":\"waiting\"}},\"events\":{\"chunkfound\":{\"next\":\"found\"}},\"listen\":[\"asset:chunkfound:*\"]}", "UTF-8"));

		// the stand-in model's chunks all start at line 1, so only the first batch moves the cursor on
		assertEquals("", get("/elneno/pdf/semantics.html?assetid=long").replaceAll("(?m)^\\d+ \\[section\\] lines 1-1: \\[1\\] Chapter 1 Cheese \\[2\\] Cheese line 2 .*$", ""));
		assertEquals("Chapter 1 Cheese", ((Data) searcher("framememory").query().exact("assetid", "long").searchOne()).get("chunktext"));
		// The watcher frame created above listens for asset:chunkfound:*; its state moving from
		// waiting to found shows that the semantics page fired that event.
		assertEquals("found", ((Data) searcher("framenode").query().exact("framepath", "pdf/watcher").searchOne()).get("state"));

		String memory = get("/elneno/pdf/memory.html?assetid=long");
		assertTrue(memory.matches("\\d+ \\[semantic\\] lines 1-70: local-default stand-in: .*"), memory);
		Data chunk = (Data) searcher("framememory").query().exact("assetid", "long").searchOne();
		// That chunk spans pages 1 to 2 and holds the second page's last line, numbered 70.
		assertEquals("1 2", chunk.get("startpage") + " " + chunk.get("endpage"));
		assertTrue(chunk.get("chunktext").contains("[70] Bread line 35"));
	}

	@Test
	void embeddingsFindTheChunkThatAnswersAToolCall() throws Exception
	{
		Searcher memory = searcher("framememory");
		for (String text : new String[] { "Goats give milk for cheese.", "Yeast makes bread dough rise.", "Grapes are pressed for wine." })
		{
			Data chunk = memory.createNewData();
			chunk.setValue("assetid", "notes");
			chunk.setValue("description", text);
			chunk.setValue("chunktext", text);
			memory.saveData(chunk);
			if (text.startsWith("Yeast"))
			{
				// the chunks so far get their embeddings through the llama model row, the rest through gpt
				assertEquals(2, get("/elneno/pdf/embeddings.html?model=qwen-13b").split(": embedding of 64 numbers").length - 1);
			}
		}
		// With no model named, this run reports 3 embeddings in all.
		assertEquals(3, get("/elneno/pdf/embeddings.html").split(": embedding of 64 numbers").length - 1);
		get("/elneno/frames/manage/create.html?framepath=pdf/reader&framesource=demo/counter");
		// Asks the pdf/reader frame, made just above from demo/counter, a question; the answer
		// must end with the chunk about yeast and bread dough.
		String answer = get("/elneno/pdf/searchpdf.html?framepath=pdf/reader&question=why+does+bread+dough+rise");
		assertTrue(answer.endsWith("Yeast makes bread dough rise."), answer);

		// each chunk is scored by the share of the query's words it holds
		String ranked = get("/elneno/pdf/search.html?field=assetid&assetid.value=notes&assetid.operation=exact&field=chunktext&chunktext.value=bread+dough+for&chunktext.operation=deepsearch");
		// The query bread dough for has 3 words: Yeast makes bread dough rise. holds bread and
		// dough, 2 of 3, so it scores 67 and ranks first; the goat and grape chunks hold only for,
		// 1 of 3, and score 33.
		assertTrue(ranked.startsWith("3 chunks\n") && ranked.split("\n")[1].endsWith(", score 67): Yeast makes bread dough rise.") && ranked.split(", score 33\\): ").length == 3, ranked);
	}

	@Test
	void markdownAndCategoryTreesRender() throws Exception
	{
		// Renders the template directly, without HTTP, with the answer passed as a parameter.
		String bubble = runtime.render("/elneno/frames/tui/cli/bubble.html", Map.of("answer", "```a&b\nx < y\n```"));
		// The fence's info string a&b and the code's < are HTML-escaped, and the info string
		// becomes a language- class.
		assertTrue(bubble.startsWith("<div class=\"bubble\"><pre><code class=\"language-a&amp;b\">x &lt; y\n</code></pre>"), bubble);
		// asterisks inside a code span are code, not emphasis
		bubble = runtime.render("/elneno/frames/tui/cli/bubble.html", Map.of("answer", "Use `a*b*c` for **area**"));
		assertTrue(bubble.contains("Use <code>a*b*c</code> for <strong>area</strong>"), bubble);

		pdf("tree", FOOD);
		JSONObject root = (JSONObject) JSONValue.parse(get("/elneno/pdf/extractbookmarks.html?assetid=tree"));
		// The tree page takes the root bookmark's id as rootcategory.
		String tree = get("/elneno/pdf/tree.html?rootcategory=" + root.get("id"));
		// Children are indented by 20px, and each link's data-live-match names its bookmark id;
		// here it is the second child, Chapter 2 Bread.
		assertTrue(tree.startsWith("<div id='bookmarkstreerow" + root.get("id") + "' class='tree-row'") && tree.contains("style='margin-left:20px;'") && tree.contains("data-live-match='" + ((Map) ((java.util.List) root.get("children")).get(1)).get("id") + "-name'>Chapter 2 Bread</a>"), tree);
	}
}
