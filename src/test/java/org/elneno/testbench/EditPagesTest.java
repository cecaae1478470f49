package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.entry;
import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.junit.jupiter.api.Test;

/** Authoring: questions, plans, plan media, bulk questions from AI output, cartridge export and the CSV import. */
class EditPagesTest extends BenchPagesTest
{
	static final String EDIT = "/elneno/test/edit/";

	/** The lines of the page that start with the prefix, each without it. */
	static List<String> lines(String inPage, String inPrefix)
	{
		List<String> found = new ArrayList<String>();
		for (String line : inPage.split("\n"))
		{
			if (line.startsWith(inPrefix))
			{
				found.add(line.substring(inPrefix.length()).trim());
			}
		}
		return found;
	}

	static String postJson(String inPath, String inJson) throws Exception
	{
		return site.send(site.fieldBrowser, site.request(inPath).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(inJson))).body();
	}

	/** The search page keeps the hits in the session and names them. */
	static String search(String inField, Category inCategory) throws Exception
	{
		String page = site.get(EDIT + "questions/search.html?field=" + inField + "&" + inField + ".value=" + inCategory.getId());
		return "hitssessionid=" + BenchSite.encode(line(page, "hitssessionid"));
	}

	@Test
	void responsesAreSavedAddedAndDeletedInTheQuestionFileAndAQuestionIsCopied() throws Exception
	{
		String id = site.question("multiplechoice", null, "a").getId();
		String saved = site.get(EDIT + "questions/saveresponse.html?questionid=" + id + "&responseid=d&field=text&text.value=Four&correct.value=true");
		assertTrue(saved.contains("response d: Four correct=true"), saved);
		site.post(EDIT + "questions/addresponses.html", "questionid=" + id, "addmultiple=Five\nSix\nFive");
		site.get(EDIT + "questions/deleteresponse.html?questionid=" + id + "&responseid=b");

		site.bench().getQuestionArchive().clear();
		Question read = site.bench().getQuestion(id);
		assertEquals(List.of("answer a", "answer c", "Four", "Five", "Six"), read.getResponses().stream().map(Response::getText).toList());
		assertEquals("true", read.getResponse("d").get("correct"));

		read.setText("Sums");
		site.bench().getQuestionSearcher().saveData(read);
		String copy = site.get(EDIT + "questions/copy.html?questionid=" + id);
		assertEquals("Sums", line(copy, "name"));
		assertTrue(Files.exists(site.webapp().resolve("WEB-INF/data/elneno/system/questions/" + line(copy, "question") + ".xml")));
	}

	@Test
	void theBankFindsAQuestionUnderItsCategoryAndItsAncestors() throws Exception
	{
		Category parent = site.category("Geometry");
		String inparent = site.question("multiplechoice", parent).getId();
		String inchild = site.question("multiplechoice", site.category("Geometry/Angles")).getId();
		String all = site.get(EDIT + "questions/search.html?field=category&category.value=" + parent.getId());
		assertTrue(all.contains("\n" + inparent + " ") && all.contains("\n" + inchild + " "), all);
		String exact = site.get(EDIT + "questions/search.html?field=category-exact&category-exact.value=" + parent.getId());
		assertTrue(exact.contains("\n" + inparent + " ") && !exact.contains("\n" + inchild + " "), exact);
	}

	@Test
	void planEntriesAreAddedSavedSortedDeletedCopiedAndCloned() throws Exception
	{
		Category history = site.category("Ancient");
		String q1 = site.question("multiplechoice", history, "a").getId();
		String q2 = site.question("multiplechoice", history, "a").getId();
		site.save(site.plan("edited", null, entry("type=question", "questionid=" + q1)));
		String first = lines(site.get(EDIT + "plans/plan.html?planid=edited"), "entry ").get(0).split(":")[0];

		site.get(EDIT + "plans/addentry.html?planid=edited&index=0&questionid=" + q2);
		String added = site.get(EDIT + "plans/addentry.html?planid=edited&questiontype=info&field=title&title.value=Welcome");
		List<String> entries = lines(added, "entry ");
		assertEquals(3, entries.size(), added);
		assertTrue(entries.get(0).endsWith("question question=" + q2 + " category= count= title="), added);
		String info = entries.get(2).split("question=")[1].split(" ")[0];
		assertEquals("info", site.bench().getQuestion(info).get("questiontype"));
		assertEquals("Tests/edited", ((Category) site.bench().getQuestion(info).getCategories().get(0)).getCategoryPath());

		String saved = site.get(EDIT + "plans/saveentry.html?planid=edited&entryid=" + first + "&field=title&title.value=Begin");
		assertTrue(saved.contains("entry " + first + ": question question=" + q1 + " category= count= title=Begin"), saved);
		List<String> sorted = lines(site.get(EDIT + "plans/sort.html?planid=edited&sort=" + BenchSite.encode(first.replace("_", "||"))), "entry ");
		assertTrue(sorted.get(0).startsWith(first + ":"), sorted.toString());
		assertEquals(2, lines(site.get(EDIT + "plans/deleteentry.html?planid=edited&entryid=" + first), "entry ").size());

		List<String> withhits = lines(site.get(EDIT + "plans/addquestions.html?planid=edited&" + search("category", history)), "entry ");
		assertEquals(3, withhits.size(), withhits.toString());
		assertTrue(withhits.get(2).contains("question=" + q1), withhits.toString());

		site.save(site.plan("target", null));
		List<String> copied = lines(site.get(EDIT + "plans/copyfrom.html?sourceplan=edited&targetplan=target"), "entry ");
		assertEquals(3, copied.size());
		assertTrue(copied.get(0).startsWith("target_"), copied.toString());

		String clone = site.get(EDIT + "plans/clone.html?planid=target&copyquestions=true");
		assertEquals("target-copy", line(clone, "name"));
		String copyofq2 = lines(clone, "entry ").get(0).split("question=")[1].split(" ")[0];
		assertFalse(copyofq2.equals(q2));
		assertEquals(site.bench().getQuestion(q2).getResponses().size(), site.bench().getQuestion(copyofq2).getResponses().size());
		assertEquals(q2, site.bench().getQuestion(q2).getId());
		site.get(EDIT + "plans/clone.html?planid=target&copyquestions=true");
		String bank = site.get(EDIT + "questions/search.html?field=category-exact&category-exact.value=" + history.getId());
		assertTrue(bank.contains("\n" + q1 + " ") && bank.contains("\n" + q2 + " "), bank);
	}

	@Test
	void planCategoriesAreCountedConvertedAndMoved() throws Exception
	{
		Category topics = site.category("Topics");
		Category wars = site.category("Topics/Wars");
		String q1 = site.question("multiplechoice", wars, "a").getId();
		String q2 = site.question("multiplechoice", topics, "a").getId();
		String q3 = site.question("multiplechoice", null, "a").getId();
		site.save(site.plan("mixed", null, entry("type=question", "questionid=" + q1), entry("type=question", "questionid=" + q2),
				entry("type=question", "questionid=" + q3)));

		String counted = site.get(EDIT + "plans/saveitem.html?planid=mixed&category.value=" + wars.getId() + "&count.value=2");
		assertEquals("2", line(counted, "category " + wars.getId()));
		site.get("/elneno/test/admin/clear.html");
		site.get(EDIT + "plans/saveitem.html?planid=mixed&category.value=" + wars.getId() + "&count.value=3");
		site.get("/elneno/test/admin/clear.html");
		String reloaded = site.get(EDIT + "plans/plan.html?planid=mixed");
		assertEquals("3", line(reloaded, "category " + wars.getId()));
		assertEquals(4, lines(reloaded, "entry ").size(), reloaded);
		assertEquals("Please use a valid number", line(site.get(EDIT + "plans/saveitem.html?planid=mixed&category.value=" + wars.getId() + "&count.value=x"), "errors"));
		site.get(EDIT + "plans/deleteitem.html?planid=mixed&categoryid=" + wars.getId());
		site.get("/elneno/test/admin/clear.html");
		assertNull(line(site.get(EDIT + "plans/plan.html?planid=mixed"), "category " + wars.getId()));

		String built = site.get(EDIT + "plans/buildcategory.html?planid=mixed");
		assertEquals(List.of("Topics/Wars Tests/mixed", "Topics Tests/mixed", "Tests/mixed"), List.of(line(built, "question " + q1),
				line(built, "question " + q2), line(built, "question " + q3)));

		String converted = site.get(EDIT + "plans/categorybased.html?planid=mixed");
		List<String> entries = lines(converted, "entry ");
		assertEquals(1, entries.size(), converted);
		assertTrue(entries.get(0).endsWith("category question= category=" + site.bench().getTestRoot("mixed").getId() + " count=30"), converted);

		Category target = site.category("Archive");
		String moved = site.get(EDIT + "plans/movequestions.html?categoryroot=" + topics.getId() + "&category-exact.value=" + target.getId() + "&"
				+ search("category", topics));
		assertEquals("Archive/Wars", line(moved, "question " + q1));
		assertEquals("Archive", line(moved, "question " + q2));

		Path old = site.webapp().resolve("WEB-INF/data/elneno/system/testplans/old.xml");
		Files.writeString(old, "<testplan id=\"old\" name=\"Old\" testtype=\"category\"><categories><category id=\"" + wars.getId()
				+ "\" count=\"3\"/><category id=\"" + topics.getId() + "\"/></categories></testplan>");
		String page = site.get(EDIT + "plans/plan.html?planid=old");
		assertEquals("3", line(page, "category " + wars.getId()));
		assertEquals("-1", line(page, "category " + topics.getId()));
	}

	@Test
	void aPresentationZipAndUploadsBecomePlanMedia() throws Exception
	{
		site.save(site.plan("slides", null));
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			out.putNextEntry(new ZipEntry("story/index.html"));
			out.write("<p>slide one</p>".getBytes(StandardCharsets.UTF_8));
		}
		String page = site.upload(EDIT + "media/attachhtml.html", Map.of("deck.zip", zip.toByteArray()), "planid=slides");
		assertEquals("presentation", line(page, "testmode"));
		assertTrue(line(page, "asset").endsWith(" embedded xapi elneno/activities/presentations/slides"), page);
		assertEquals(List.of("/elneno/activities/presentations/slides/content.zip", "/elneno/activities/presentations/slides/story"), lines(page, "file: "));
		assertEquals("<p>slide one</p>", Files.readString(site.webapp().resolve("elneno/activities/presentations/slides/story/index.html")));

		String card = site.upload(EDIT + "media/assetcard.html", Map.of("map.png", "png bytes"), "planid=slides");
		String[] words = line(card, "card").split(" ");
		assertEquals("type=asset", words[2]);
		assertEquals("map.png", site.bench().getMediaArchive().getAsset(words[3].substring(6)).getName());

		Category week = site.bench().getMediaArchive().createCategoryPath("Lessons/Week one");
		String upload = site.upload(EDIT + "media/upload.html", Map.of("notes.txt", "notes"), "catid=" + week.getId(), "field=title", "title.value=Notes");
		Asset notes = site.bench().getMediaArchive().getAsset(line(upload, "asset"));
		assertEquals("Notes", line(upload, "title"));
		assertEquals(List.of(week.getId()), notes.getValues("category"));
	}

	@Test
	void aiOutputBecomesCategoriesQuestionsAndTableRows() throws Exception
	{
		Category subject = site.category("Chemistry");
		String tree = site.get(EDIT + "ai/categorytree.html?categoryid=" + subject.getId() + "&input=" + BenchSite.encode("Acids\n\nAcids/Strong"));
		tree += postJson(EDIT + "ai/categorytree.html?categoryid=" + subject.getId(), "{\"categories\":[\"/Bases\"]}");
		assertEquals(List.of("Chemistry/Acids", "Chemistry/Acids/Strong", "Chemistry/Bases"), lines(tree, "category ").stream()
				.map(one -> one.split(": ")[1]).filter(one -> !one.equals("Chemistry")).distinct().toList());
		assertTrue(site.events.contains("thought:categoriescreated"), site.events.toString());

		Category acids = site.bench().getCategorySearcher().createCategoryPath("Chemistry/Acids");
		String json = "{\"questions\":[{\"questionnumber\":1,\"questionText\":\"pH of water?\",\"explanation\":\"Neutral\\u0001\",\"categoryid\":\"["
				+ acids.getId() + "]\",\"choices\":[{\"choiceText\":\"7\",\"correct\":true},{\"choiceText\":\"1\",\"correct\":false}]},"
				+ "{\"questionnumber\":2,\"questionText\":\"Salt?\"},{\"questionnumber\":3,\"questionText\":\"Third\"}]}";
		String made = postJson(EDIT + "ai/questionsjson.html?categoryid=" + subject.getId() + "&targetcount=2", json);
		assertEquals(List.of("pH of water?", "Salt?"), lines(made, "text: "));
		assertEquals(List.of(acids.getId(), subject.getId()), lines(made, "categories: "));
		Question water = site.bench().getQuestion(lines(made, "question: ").get(0));
		assertEquals("Neutral", water.get("explanation"));
		assertEquals("multiplechoice", water.get("questiontype"));
		assertTrue(water.getResponses().get(0).getBoolean("correct") && !water.getResponses().get(1).getBoolean("correct"));
		assertTrue(site.events.contains("question:categorycomplete") && site.events.contains("question:questionscreated"), site.events.toString());

		String table = site.post(EDIT + "ai/table.html", "tablecontent=<table><tr><td>a</td><td><b>b</b><script>x()</script></td></tr>"
				+ "<tr><td><font color=\"red\" size=\"2\">c</font></td></tr></table>");
		assertEquals(List.of("a | <b>b</b> |", "<font color=\"red\">c</font> |"), lines(table, "row ").stream().map(one -> one.split(": ", 2)[1]).toList());
	}

	@Test
	void theCartridgeHoldsTheSelectedQuestions() throws Exception
	{
		Category physics = site.category("Physics");
		Question question = site.question("multiplechoice", physics, "b");
		String page = site.get(EDIT + "cartridge.html?" + search("category", physics));
		String quiz = Files.readString(site.webapp().resolve("testfolder/quiz/quiz.xml"));
		assertTrue(page.contains(quiz.trim()), page);
		assertEquals(1, quiz.split("<item ").length - 1, quiz);
		assertTrue(quiz.contains("<item ident=\"q" + question.getId() + "\"") && quiz.contains("<varequal respident=\"response1\">b</varequal>")
				&& !quiz.contains(">a</varequal>"), quiz);
		assertTrue(Files.readString(site.webapp().resolve("testfolder/imsmanifest.xml")).contains("<file href=\"quiz/quiz.xml\"/>"));
	}

	@Test
	void theCsvFilesOfTheUploadFolderAreImported() throws Exception
	{
		Category maths = site.category("Maths");
		Path upload = Files.createDirectories(site.webapp().resolve("elneno/system/data/upload"));
		Files.writeString(upload.resolve("questions.csv"), "id,text,questiontype,color\nq100,\"Two, plus two?\",multiplechoice,blue\n");
		Files.writeString(upload.resolve("responses.csv"), "id,questionid,text,correct,responseimage\nr1,q100,4,true,\nr2,nosuch,5,false,\nr3,q100,5,false,\n");
		Files.writeString(upload.resolve("testplans.csv"), "id,name,questioncount,minutes,description,occupationid,regionid\np1,Imported,10,30,About,o1,r1\n");
		Files.writeString(upload.resolve("testplandata.csv"), "row,plan,x,category,y,count\n1,p1,,nosuch,,5\n2,p1,,"+ maths.getId() + ",,2\n");
		String page = site.get(EDIT + "imports.html");
		assertEquals("Two, plus two? responses=2", line(page, "question q100"));

		site.bench().getTestPlanArchive().clear();
		TestPlan plan = site.bench().getTestPlan("p1");
		assertEquals("Imported", plan.getName());
		assertEquals(1800, plan.getTime());
		assertEquals("category", plan.getTestType());
		assertEquals(2, plan.getQuestionCount(maths.getId()));
		assertEquals(1, plan.getCategories().size());
	}
}
