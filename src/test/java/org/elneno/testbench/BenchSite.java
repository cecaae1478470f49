package org.elneno.testbench;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.elneno.TestWebapp;
import org.elneno.runtime.EmbeddedWebStack;
import org.entermediadb.asset.Category;
import org.openedit.data.Searcher;
import org.openedit.event.EventManager;
import org.openedit.event.WebEvent;
import org.openedit.users.BaseUser;
import org.openedit.users.StringEncryption;

/**
 * The web app over a copy of webapp/, served on a free port, with the users ann and bob, a browser that keeps
 * its cookies, the events the engine fires, and helpers that make questions and plans through the test bench.
 */
public class BenchSite implements AutoCloseable
{
	protected EmbeddedWebStack fieldStack;
	protected HttpClient fieldBrowser;
	/**
	 * Synchronized because the listener may add from server threads while a test reads the list.
	 */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The users are written before the stack starts, so the running site has ann, with
	 * createdaily, and bob.
	 */
	public static BenchSite start(Path inFolder) throws Exception
	{
		Path webapp = TestWebapp.copy(inFolder);
		Files.writeString(webapp.resolve("WEB-INF/data/elneno/system/user.json"),
				"[{\"id\":\"ann\",\"password\":\"a1\",\"email\":\"ann@example.com\",\"permissions\":\"createdaily\"},{\"id\":\"bob\",\"password\":\"b2\",\"email\":\"bob@example.com\"}]");
		BenchSite site = new BenchSite();
		site.fieldStack = new EmbeddedWebStack().withWebappRoot(webapp.toString());
		site.fieldStack.start();
		site.fieldBrowser = newBrowser();
		EventManager events = (EventManager) site.fieldStack.getWebServer().getModuleManager().getBean("eventManager");
		// Each event is kept as "searchtype:operation", for example "question:questionscreated".
		events.addListener(inEvent -> site.events.add(inEvent.getSearchType() + ":" + inEvent.getOperation()));
		return site;
	}

	public static HttpClient newBrowser()
	{
		// Each browser has its own cookie store, so a new one starts logged out.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	public void close()
	{
		fieldStack.stop();
	}

	public TestBench bench()
	{
		return (TestBench) fieldStack.getWebServer().getModuleManager().getBean("elneno/system", "testBench");
	}

	public Path webapp()
	{
		return Path.of(fieldStack.getWebappRoot());
	}

	/** Logs the browser in with the user's login key. */
	public String login(String inUser, String inPassword) throws Exception
	{
		BaseUser user = new BaseUser();
		user.setId(inUser);
		user.setPassword(inPassword);
		// The key is made here from id and password with the catalog's encryption; the server must
		// derive the same key for the login to hold.
		return get("/elneno/test/account/index.html?entermedia.key=" + encode(new StringEncryption("elneno/system").getEnterMediaKey(user)));
	}

	public static String encode(String inText)
	{
		return URLEncoder.encode(inText, StandardCharsets.UTF_8);
	}

	public HttpResponse<String> send(HttpClient inBrowser, HttpRequest.Builder inRequest) throws Exception
	{
		return inBrowser.send(inRequest.build(), HttpResponse.BodyHandlers.ofString());
	}

	public HttpRequest.Builder request(String inPath)
	{
		return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + fieldStack.getPort() + inPath));
	}

	public String get(String inPath) throws Exception
	{
		return send(fieldBrowser, request(inPath)).body();
	}

	/** A form post; each value is "name=value" with the value not yet encoded. */
	public String post(String inPath, String... inFields) throws Exception
	{
		List<String> encoded = new ArrayList<String>();
		for (String field : inFields)
		{
			// Splits at the first '=', so a value may contain '='; a field with no '=' throws.
			int split = field.indexOf('=');
			encoded.add(encode(field.substring(0, split)) + "=" + encode(field.substring(split + 1)));
		}
		return send(fieldBrowser, request(inPath).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(String.join("&", encoded)))).body();
	}

	/** A multipart post of the fields ("name=value") and of the files (file name to text or bytes), each sent as "file". */
	public String upload(String inPath, Map<String, ?> inFiles, String... inFields) throws Exception
	{
		// The boundary varies with the clock, so it is unlikely to turn up inside the content.
		String boundary = "----bench" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (String field : inFields)
		{
			int split = field.indexOf('=');
			// Multipart field values are written as they are, with no encoding.
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.substring(0, split) + "\"\r\n\r\n"
					+ field.substring(split + 1) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, ?> file : inFiles.entrySet())
		{
			body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getKey()
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// A byte array is sent as it is; any other value as its text in UTF-8.
			body.writeBytes(file.getValue() instanceof byte[] bytes ? bytes : file.getValue().toString().getBytes(StandardCharsets.UTF_8));
			body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(fieldBrowser, request(inPath).header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()))).body();
	}

	/** The value after "inKey: " on the line that starts with it. */
	public static String line(String inPage, String inKey)
	{
		// Only the first matching line counts, and the result is null when none matches; "asset: "
		// gives "".
		for (String line : inPage.split("\n"))
		{
			if (line.startsWith(inKey + ": "))
			{
				return line.substring(inKey.length() + 2).trim();
			}
		}
		return null;
	}

	public Category category(String inPath)
	{
		return bench().getCategorySearcher().createCategoryPath(inPath);
	}

	/** A saved question with the responses a, b and c, the listed ones correct. */
	public Question question(String inType, Category inCategory, String... inCorrect)
	{
		QuestionSearcher searcher = bench().getQuestionSearcher();
		Question question = (Question) searcher.createNewData();
		question.setValue("questiontype", inType);
		if (inCategory != null)
		{
			question.addCategory(inCategory);
		}
		for (String id : new String[] { "a", "b", "c" })
		{
			Response response = new Response();
			response.setId(id);
			response.setText("answer " + id);
			// A response is correct only when listed; for example "a" marks a alone.
			if (List.of(inCorrect).contains(id))
			{
				response.setValue("correct", "true");
			}
			question.addResponse(response);
		}
		searcher.saveData(question);
		return question;
	}

	/** A plan entry from "key=value" pairs. */
	public static PlanEntry entry(String... inValues)
	{
		PlanEntry entry = new PlanEntry();
		for (String value : inValues)
		{
			int split = value.indexOf('=');
			entry.setValue(value.substring(0, split), value.substring(split + 1));
		}
		return entry;
	}

	/** A plan of the test type (null for the default) with the entries. */
	public TestPlan plan(String inId, String inTestType, PlanEntry... inEntries)
	{
		TestPlan plan = new TestPlan(bench());
		plan.setId(inId);
		plan.setName(inId);
		plan.setTestType(inTestType);
		for (PlanEntry entry : inEntries)
		{
			plan.addPlanEntry(entry);
		}
		return plan;
	}

	/** Saves the plan; it is read back from its file when used. */
	public TestPlan save(TestPlan inPlan) throws Exception
	{
		bench().getTestPlanArchive().saveTestPlan(inPlan, null);
		// Clearing the archive's cache makes the next use read the plan back from its file.
		bench().getTestPlanArchive().clear();
		return inPlan;
	}

	public Searcher searcher(String inType)
	{
		return bench().getSearcher(inType);
	}
}
