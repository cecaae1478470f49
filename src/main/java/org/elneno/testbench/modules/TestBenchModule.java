/*
 * Handles the test-taking and learning-site actions of a web request: each public method reads
 * request parameters, works through the TestBench returned by getTestBench, and answers with page
 * values, session values, saved records or a redirect. The test flow builds or reuses the user's
 * active test in createTest (directly or from launchDailyTest and prepareTest), stores answers in
 * recordResponse and finishes the test in submitTest. Each of these steps fires a named frame
 * event on the bench, and completion always goes through handleTestCompletionEvent. Other actions
 * store uploads as media archive assets, build category tree JSON, create users and profiles,
 * verify reCAPTCHA tokens, issue prepaid codes and pick the redirect for an activity mode. State
 * passes between calls through the active test held by the bench's test manager and through page
 * and session values such as "test", "newasset" and "activepod".
 */
package org.elneno.testbench.modules;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executors;

import model.assets.AssetTypeManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.modules.AdminModule;
import org.entermediadb.asset.search.AssetSearcher;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.entermediadb.authenticate.AutoLoginProvider;
import org.entermediadb.authenticate.AutoLoginResult;
import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.entermediadb.elasticsearch.categories.ElasticCategory;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.entermediadb.email.PostMail;
import org.entermediadb.email.TemplateWebEmail;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.users.UserSearcher;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.ExecutorManager;
import org.elneno.ai.AudioTextExtractor;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.testbench.PlanEntry;
import org.elneno.testbench.Question;
import org.elneno.testbench.Response;
import org.elneno.testbench.Test;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestManager;
import org.elneno.testbench.TestNode;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.TestSearcher;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.learninggroup.LearningGroupSearcher;
import org.elneno.testing.importers.Importer;

/**
 * Helpers such as getTestBench, getActiveTest, loadTestPlan and loadLearningGroup are not defined
 * here and come from the inherited module chain; nearly every action starts by resolving the bench
 * for the request.
 */
public class TestBenchModule extends BaseTestingModule
{
	protected TestManager fieldTestManager;
	protected PropertyDetailsArchive fieldPropertyDetailsArchive;
	/**
	 * Converter run by runImports against the request's bench.
	 */
	protected Importer fieldImporter;
	private static final Log log = LogFactory.getLog(TestBenchModule.class);
	private PostMail fieldPostMail;

	public PostMail getPostMail()
	{
		return fieldPostMail;
	}

	public void setPostMail(PostMail postMail)
	{
		fieldPostMail = postMail;
	}

	public Importer getImporter()
	{
		return fieldImporter;
	}

	public void setImporter(Importer inImporter)
	{
		fieldImporter = inImporter;
	}

	public void setTestManager(TestManager inTestManager)
	{
		fieldTestManager = inTestManager;
	}

	/**
	 * Opens the daily practice test. It needs a logged-in user with the "createdaily" permission,
	 * at least one finished exam, daily creation turned on and a "dailytestplan" set on the bench.
	 * A forced run always rebuilds. Otherwise it reuses a test on that plan started today, or
	 * builds a new one; any test it touches is put in "improve" mode.
	 */
	public void launchDailyTest(WebPageRequest inReq) throws Exception
	{
		if (inReq.getUser() == null)
		{
			return;
		}

		if (!inReq.getUserProfile().hasPermission("createdaily"))
		{
			return;
		}

		TestBench bench = getTestBench(inReq);

		// Boolean.parseBoolean yields false for a missing value, so the daily test is forced only
		// when "forcedaily" is literally true.
		Boolean force = Boolean.parseBoolean(inReq.findValue("forcedaily"));
		// Finds this user's completed tests in exam mode that carry a question batch; at least one
		// such result is required.
		HitTracker exams = bench.query("test").exact("user", inReq.getUser().getId()).exact("status", "complete").exact("testmode", "exam").exists("questionbatch").sort("ordering").search();
		
		if( exams.size() == 0 )
		{
			return;
			//we only allow daily tests for learners that have completed an exam
		}

		Boolean enabledaily = bench.getBoolean("enabledailytestcreation");
		if( !enabledaily )
		{
			return;
		}
		// The plan id used for every daily test; without it there is nothing to build.
		String testplan = bench.get("dailytestplan");
		if (testplan == null)
		{
			return;
		}

		// The forced path sets "planid" and "reset" as request parameters, because createTest
		// reads them back through getTestInstructions and findValue; "reset" makes it discard any
		// current active test.
		if (force)
		{
			inReq.setRequestParameter("planid", testplan);
			inReq.setRequestParameter("reset", "true");
			Test t = createTest(inReq);
			// The mode is only switched when the builder produced at least one node, so an empty
			// test keeps the mode taken from its plan.
			if (t != null && t.getNodes().size() != 0)
			{
				t.setValue("testmode", "improve");
			}
			return;
		}

		//Look for an active test
		TestSearcher searcher = (TestSearcher) bench.getSearcher("test");
		// Looks for a test by this user on the daily plan that started since the cutoff below,
		// i.e. one already created today.
		ElasticSearchQuery query = (ElasticSearchQuery) searcher.createSearchQuery();
		query.addMatches("user", inReq.getUserName());
		query.addMatches("plan", testplan);

		Date d = new Date();
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(d);
		// Only the hour field is set to zero; minutes and seconds keep the current values, so at
		// 14:35:20 the cutoff becomes 00:35:20 of the same day.
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		d = cal.getTime();

		query.addAfter("starttime", d);

		// searchByQuery returns one matching record or null; a null result means no daily test
		// exists yet and a new one is built below.
		Data testdata = (Data) searcher.searchByQuery(query);
		if (testdata != null)
		{
			// Reloads the full test by id for this user so its nodes and status can be refreshed
			// before making it active.
			Test test = bench.loadTest(testdata.getId(), inReq.getUserName());
			if (test != null
					&& (!test.isComplete() || force))
			{
				// Status is refreshed before the test becomes the user's active test, and the plan
				// and test go on the page for the view.
				test.updateStatus();
				bench.getTestArchive().setActiveTest(inReq.getUser(),
						test);

				inReq.putPageValue("testplan", test.getTestPlan());
				inReq.putPageValue("test", test);
				test.setValue("testmode", "improve");
			}
		}
		else
		{
			// No test today: the daily plan id is passed as "planid" so createTest builds a new
			// one from that plan.
			inReq.setRequestParameter("planid", testplan);
			Test t = createTest(inReq);
			if (t == null)
			{
				return;
			}
			t.setValue("testmode", "improve");
		}

	}

	/**
	 * Builds a test from the plan named by the action setting "testplan" and exposes it on the
	 * page as "test".
	 */
	public void prepareTest(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);

		Boolean force = Boolean.parseBoolean(inReq.findValue("forcedaily"));
		String testplan = inReq.findActionValue("testplan");
		//Look for an active test
		TestSearcher searcher = (TestSearcher) bench.getSearcher("test");

		// createTest reads the plan id from the request, so the action value is copied into
		// "planid" first.
		inReq.setRequestParameter("planid", testplan);
		Test t = createTest(inReq);
		if (t == null)
		{
			return;
		}

		inReq.putPageValue("test", t);
	}

	/**
	 * Returns the user's active test or a newly built one. Without a plan it returns the active
	 * test untouched, which may be null. An active test is kept unless a reset is asked for, the
	 * plan always rebuilds, the plan differs, the test is complete or the requested mode differs.
	 * A new test gets request details, plan data, pass mark and class, is saved, started and
	 * announced with an "attempted" event.
	 */
	public Test createTest(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);

		// Either a stored plan picked by "planid" or, with no plan id and a JSON body, a
		// one-question plan from buildCustomTest.
		TestPlan inStructions = getTestInstructions(inReq);
		//get some settings

		if (inStructions == null)
		{
			return test;
		}

		// An explicit "reset" parameter wins; without it the plan's always-rebuild flag decides,
		// and custom plans always set that flag.
		String resets = inReq.findValue("reset");
		boolean reset = Boolean.parseBoolean(resets);
		if (!reset)
		{
			reset = inStructions.isAlwaysRebuild();
		}
		// Switching to another plan never resumes the old test: when the active test belongs to a
		// different plan id, it is replaced.
		if (inStructions != null && test != null && test.getTestPlan() != null && !inStructions.getId().equals(test.getTestPlan().getId()))
		{
			reset = true;
		}
		if (test != null)
		{
			if (test.isComplete())
			{
				reset = true;
			}
			// Mode change check: an active test stored in mode "exam" with a request carrying
			// testmode.value "practice" is rebuilt; if either side is missing, no reset is
			// triggered here.
			String mode1 = (String) test.get("testmode");
			String mode2 = inReq.findValue("testmode.value");
			if (mode1 != null && mode2 != null && !mode1.equals(mode2))
			{
				reset = true;
			}

			// Resume path: the existing test comes back as is, with no save and no event fired.
			if (!reset)
			{
				return test;
			}
		}

		// A blank or missing test type on the plan falls back to "planentry", the builder type
		// passed to buildTest.
		String type = inStructions.getTestType();
		if (type == null || type.trim().length() == 0)
		{
			type = "planentry";
		}

		// The JSON body (or an empty map) is wrapped as data so the "field" values can be merged
		// into it before the build; this lets buildTest see them.
		Map request = inReq.getJsonRequest();
		if (request == null)
		{
			request = new HashMap();
		}

		Data extradetails = new BaseData(request);

		String fields[] = inReq.getRequestParameters("field");
		if (fields != null)
		{
			bench.getTestSearcher().updateData(inReq, fields, extradetails);
		}

		test = bench.buildTest(type, inStructions, inReq.getUser(), extradetails);

		if (fields != null)
		{
			// The same "field" values are applied again to the built test so they are stored on
			// the test record itself.
			bench.getTestSearcher().updateData(inReq, fields, test);
		}
		// The builder may leave the id empty; a bench-generated id is required before saving and
		// before setting it as active.
		if (test.getId() == null)
		{
			test.setId(bench.generateId());
		}

		// Records the client address, browser user agent and referring page with the attempt.
		test.setProperty("ip", inReq.getRequest().getRemoteAddr());
		test.setProperty("user-agent", inReq.getRequest().getHeader("User-Agent"));
		test.setProperty("referringpage", inReq.getReferringPage()); // The page the user was on when they started the test

		test.setUser(inReq.getUser());
		String id = inStructions.getId();
		test.setProperty("plan", id);
		test.setProperty("planname", inStructions.getName());

		// A mode set through the fields or by the builder is kept; the plan's "testmode" is only a
		// default.
		String mode = test.get("testmode");
		if (mode == null)
		{
			test.setProperty("testmode", inStructions.get("testmode"));
		}

		String source = inReq.getRequestParameter("source");
		if (source != null)
		{
			test.setProperty("source", source);
		}

		test.setTestPlan(inStructions);

		// Registers the test as this user's active test with the bench's test manager, which later
		// actions read back as the active test.
		bench.getTestManager().setActiveTest(inReq.getUser(), test);

		String course = inReq.findValue("courseid");
		if (course != null)
		{
			test.setProperty("course", course);
		}
		// Pass mark comes from the plan's "passmark", then the bench default; when both are null
		// the test keeps whatever pass mark it had.
		Double passmark = inStructions.getDouble("passmark");
		if (passmark == null)
		{
			passmark = getTestBench(inReq).getDefaultPassmark();

		}
		if (passmark != null)
		{
			test.setPassMark(passmark);
		}

		// The class falls back to the profile's "activepod", the value written by setActivePod.
		String classid = inReq.findValue("classid");
		if (classid == null)
		{
			classid = inReq.getUserProfileValue("activepod");
		}
		if (classid != null)
		{
			test.setProperty("class", classid);
		}

		test.setStartTime(new Date());

		inReq.putPageValue("testplan", inStructions);
		inReq.putPageValue("test", test);

		// The plan language drives the session locale: "locale_browser" removes the override, and
		// any other value has its "locale_" prefix cut, so "locale_fr" stores "fr".
		if (inStructions.get("language") != null)
		{
			
			String newlang = inStructions.get("language");
			if( newlang.equals("locale_browser"))
			{
				inReq.removeSessionValue("sessionlocale");
			}
			else
			{
				String locale = newlang.substring("locale_".length());
				inReq.putSessionValue("sessionlocale", locale);				
			}

			
		}

		// Order matters: the test is saved first, then started, then the "attempted" event is
		// fired with it.
		getTestBench(inReq).saveTest(test);

		test.start();
		bench.fireFrameEvent(inReq, inReq.getUser(), "attempted", test, "test");

		return test;
	}

	/**
	 * Runs the bench profile check for the logged-in user; anonymous requests do nothing.
	 */
	public void validateUser(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		User user = inReq.getUser();
		if (user != null)
		{
			tb.validateProfile(user.getId());
		}

	}

	/**
	 * Turns an uploaded audio answer into a written review. It expects the asset in page value
	 * "newasset", which handleAudioUpload puts there. Text is extracted from the asset's original
	 * file, the asset id goes on the node as "transcodeasset", and the learning manager's
	 * transcript analysis is stored on the node as "review" and on the page as "notes".
	 */
	public void handleAudioResponse(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);

		Asset asset = (Asset) inReq.getPageValue("newasset");

		Test test = getActiveTest(inReq);

		String questionid = inReq.getRequestParameter("questionid");
		// Without an active test there is no node to attach the audio to, so nothing is extracted.
		if (test == null)
		{
			return;
		}
		TestNode node = test.getNode(questionid);

		AudioTextExtractor extractor = (AudioTextExtractor) bench.getBean("audioTextExtractor");

		ContentItem doc = bench.getMediaArchive().getOriginalContent(asset);

		extractor.extractData(bench.getMediaArchive(), doc, asset);

		node.setValue("transcodeasset", asset.getId());

		String analysis = bench.getLearningManager().analyzeTranscript(inReq, node);

		node.setValue("review", analysis);

		inReq.putPageValue("notes", analysis);
	}

	/**
	 * Records one answer for question "questionid" on the active test. Response ids come from
	 * "response"; each id's value is read from "<id>.value", falling back to "response.value". An
	 * uploaded file replaces the typed value. After the first recorded response it stops, updates
	 * the passed flag, optionally advances, saves and fires "answered", question-type and, when
	 * complete, completion events.
	 */
	public void recordResponse(WebPageRequest inReq) throws Exception
	{

		TestBench bench = getTestBench(inReq);

		//Accept uploaded response files
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		// Uploads are parsed before any parameter is read so that a multipart request's fields and
		// files are available to the rest of the method.
		UploadRequest properties = command.parseArguments(inReq);

		String[] responseval = inReq.getRequestParameters("response");
		String[] fields = inReq.getRequestParameters("responsefield");

		String questionid = inReq.getRequestParameter("questionid");

		Test test = getActiveTest(inReq);
		if (test == null)
		{
			return;
		}

		TestNode node = test.getNode(questionid);

		// The first answer starts an unstarted test; a completed test is never restarted here.
		if (!test.isStarted() && !test.isComplete())
		{
			test.start();
		}

		// With no "response" parameter the method ends here, so nothing is saved and no event is
		// fired.
		if (responseval == null)
		{
			return;
		}

		boolean recorded = false;

		//Cycle over and find responses
		for (int i = 0; i < responseval.length; i++)
		{

			Response response = null;
			String responseid = responseval[i];
			String val = inReq.getRequestParameter(responseid + ".value");

			if (val == null)
			{
				val = inReq.getRequestParameter("response.value");
			}

			// Several "response.value" entries are joined with a trailing separator: values "a"
			// and "b" become "a | b | ".
			String[] multivalues = inReq.getRequestParameters("response.value");

			if (multivalues != null && multivalues.length > 1)
			{
				StringBuffer buf = new StringBuffer();
				for (int j = 0; j < multivalues.length; j++)
				{
					String value = multivalues[j];
					buf.append(value);
					buf.append(" | ");
				}
				val = buf.toString();
			}

			// A file upload is stored as an asset for this node, and the response text becomes the
			// fixed marker "uploadcompleted" instead of any typed value.
			if (properties.getFirstItem() != null && node != null)
			{
				handleResponseUpload(test, node, properties, inReq);
				val = "uploadcompleted";
			}

			if (val != null)
			{
				// A value without a matching node reports "multiple-tests" on the page and returns
				// before anything is saved.
				if (node == null)
				{
					inReq.putPageValue("error", "multiple-tests");
					return;
				}

				response = test.recordResponse(node, val, true, true);

				recorded = true;
			}

			// Extra "responsefield" values are written onto the node through the question
			// searcher, even on iterations that record nothing.
			if (fields != null)
			{
				bench.getQuestionSearcher().updateData(inReq, fields, node);
			}

			if (recorded)
			{
				break; // only make one
			}
		}

		// The passed flag is recomputed after every answer, so it always reflects the current
		// score and not just the final one.
		if (test.isTestPassed())
		{
			test.setValue("passed", true);
		}
		else
		{
			test.setValue("passed", false);
		}

		// With "autoadvance" true the current position moves to the next question before the save,
		// so the saved test points at it.
		Boolean advance = Boolean.parseBoolean(inReq.findValue("autoadvance"));
		if (advance)
		{
			test.nextQuestion();
		}

		getTestBench(inReq).saveTest(test);

		// Event payload: question type name (or "Not Specified" when that type is unknown), test,
		// class, course, plan, question id and every "responsefield" value.
		HashMap map = new HashMap();
		String questiontypeid = (String) node.getQuestion().get("questiontype");
		Data questiontype = (Data) bench.getData("questiontype",
				questiontypeid);

		if (questiontype != null)
		{
			map.put("name", questiontype.getName());
		}
		else
		{
			map.put("name", "Not Specified");
		}

		map.put("testid", test.getId());
		map.put("learningGroup", test.get("class"));
		map.put("course", test.get("course"));
		map.put("testplan", test.get("plan"));
		map.put("question", node.getQuestion().getId());

		if (fields != null)
		{
			for (int i = 0; i < fields.length; i++)
			{
				String field = fields[i];
				String val = inReq.getRequestParameter(field + ".value");
				map.put(field, val);
			}
		}

		// Multi-choice ids are normalized for reporting: "c, a,b" is split on commas with
		// surrounding spaces, sorted and joined as "a|b|c".
		String responseid = node.getResponse() != null ? (String) node.getResponse().get("responseid") : null;
		if (responseid != null)
		{
			List<String> ids = Arrays.asList(responseid.split("\\s*,\\s*"));
			Collections.sort(ids);
			String flat = String.join("|", ids);
			map.put("responses_flat", flat);

		}

		// "answered" is always fired; a second event named by the question type id follows when
		// the question has one.
		bench.fireFrameEvent(inReq, inReq.getUser(), "answered", node, "question", map, true);

		if (questiontypeid != null)
		{
			bench.fireFrameEvent(inReq, inReq.getUser(), questiontypeid, node, "question", map, true);

		}
		if (test.isComplete())
		{
			handleTestCompletionEvent(inReq, test, bench, map);
		}
	}

	/**
	 * Fires the completion trio: "completed" on the test, an event named by the plan's test type
	 * when it has one, and "completed" on the plan with the test in its payload. recordResponse
	 * passes its answer map, submitTest passes null.
	 */
	private void handleTestCompletionEvent(WebPageRequest inReq, Test inTest, TestBench inBench, Map inMap)
	{
		inBench.fireFrameEvent(inReq, inTest.getUser(), "completed", inTest, "test", inMap);
		String plantype = inTest.getTestPlan().getTestType();
		if (plantype != null)
		{
			inBench.fireFrameEvent(inReq, inTest.getUser(), plantype, inTest, "test", inMap);
		}
		HashMap testmap = new HashMap();
		testmap.put("test", (Data) inTest);
		inBench.fireFrameEvent(inReq, inTest.getUser(), "completed", inTest.getTestPlan(), "testplan", testmap);
	}

	/**
	 * Stores an uploaded answer file as an asset. The source path is the question's
	 * "uploadsourcepath" or "userassets/<user>/tests/<test id>/<node id>", with variables
	 * replaced; only "userid" is supplied. An asset already at that path is reused. The file is
	 * written under the catalog's originals folder, and the asset is tagged with test, owner and
	 * node before saving and firing "importing/assetsuploaded".
	 */
	private void handleResponseUpload(Test test, TestNode node, UploadRequest properties, WebPageRequest inReq)
	{
		FileUploadItem item = properties.getFirstItem();

		String fname = uploadFileName(item.getName());
		Question question = node.getQuestion();
		String sourcepath = question.get("uploadsourcepath");
		HashMap variables = new HashMap();

		if (sourcepath == null || sourcepath.length() == 0)
		{
			sourcepath = "userassets/" + inReq.getUserName() + "/tests/" + test.getId() + "/" + node.getId();
		}

		variables.put("userid", test.getUser().getId());
		MediaArchive archive = (MediaArchive) inReq.getPageValue("mediaarchive");
		// Variable substitution runs after the default is chosen, so a configured path can embed
		// the test owner's id.
		sourcepath = archive.getSearcherManager().getReplacer(archive.getCatalogId()).replace(sourcepath, variables);

		Asset current = archive.getAssetBySourcePath(sourcepath);

		if (current == null)
		{
			current = archive.createAsset(sourcepath);
		}
		current.setProperty("assetaddeddate", DateStorageUtil.getStorageUtil().formatForStorage(new Date()));
		// The asset is filed in a category that mirrors its source path, and all categories are
		// saved before the asset itself.
		Category target = archive.getCategorySearcher().createCategoryPath(sourcepath);
		current.addCategory(target);
		archive.getCategoryArchive().saveAll();

		String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + sourcepath + "/" + fname;

		current.setProperty("testid", test.getId());
		current.setProperty("owner", test.getUser().getId());
		current.setProperty("nodeid", node.getId());
		current.setProperty("name", fname);
		// The node keeps the asset id so the answer can be traced to the stored file.
		node.setProperty("assetid", current.getId());

		properties.saveFileAs(properties.getFirstItem(), path, inReq.getUser());
		current.setPrimaryFile(fname);
		archive.getAssetSearcher().saveData(current, inReq.getUser());

		archive.fireMediaEvent("importing/assetsuploaded", inReq.getUser(), current);
	}

	/**
	 * Returns only the last path segment of a client file name, cutting at the last '/' or '\'.
	 * For "a/b\c.txt" the indexes are 1 and 3, so the result is "c.txt"; a name without separators
	 * comes back whole. Null gives null; an empty result, "." or ".." throws OpenEditException, so
	 * an uploaded name cannot point outside the target folder.
	 */
	private String uploadFileName(String inName)
	{
		if (inName == null)
		{
			return null;
		}
		String name = inName.substring(Math.max(inName.lastIndexOf('/'), inName.lastIndexOf('\\')) + 1);
		if (name.isEmpty() || name.equals(".") || name.equals(".."))
		{
			throw new OpenEditException("Invalid file name: " + inName);
		}
		return name;
	}

	/**
	 * Resolves the plan for createTest. No "planid" with a JSON body means a custom one-question
	 * plan. Otherwise the plan comes from the bench's plan archive, null if not found, and its id
	 * is set to the requested plan id.
	 */
	public TestPlan getTestInstructions(WebPageRequest inReq)
	{
		Map request = inReq.getJsonRequest();

		TestBench testBench = getTestBench(inReq);
		String planid = inReq.findValue("planid");
		String category = inReq.findValue("category.value");
		//Used to build a custom test on the fly
		if (planid == null && request != null)
		{
			return buildCustomTest(testBench, request);
		}

		TestPlan inStructions = testBench.getTestPlanArchive().getTestPlan(planid);

		if (inStructions == null)
		{
			return null;
		}

		inStructions.setId(planid);

		return inStructions;
	}

	/**
	 * Builds an unsaved plan with id "custom" and one entry for the JSON "questionid". The JSON
	 * "mode" is stored as both "testmode" and "mode". It is marked always-rebuild, so createTest
	 * builds a fresh test from it on every call.
	 */
	public TestPlan buildCustomTest(TestBench bench, Map inRequest)
	{
		String questionid = (String) inRequest.get("questionid");
		TestPlan custom = new TestPlan(bench);
		custom.setId("custom");
		PlanEntry entry = new PlanEntry();
		entry.setValue("type", "question");
		entry.setValue("questionid", questionid);
		custom.addPlanEntry(entry);

		String mde = (String) inRequest.get("mode");
		custom.setValue("testmode", mde);
		custom.setValue("mode", mde);

		custom.setAlwaysRebuild(true);
		return custom;
	}

	/**
	 * Moves the active test to the node for "questionid"; without that parameter the position is
	 * unchanged.
	 */
	public void jumpToQuestion(WebPageRequest inReq)
	{
		String questionid = inReq.getRequestParameter("questionid");

		if (questionid == null)
		{
			return;
		}

		Test test = getActiveTest(inReq);
		TestNode question = test.getNode(questionid);
		test.setCurrentNode(question);
	}

	/**
	 * Jumps by position; a missing or non-numeric "index" makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public void jumpToIndex(WebPageRequest inReq)
	{
		String index = inReq.getRequestParameter("index");

		Test test = getActiveTest(inReq);
		test.jumpToQuestion(Integer.valueOf(index));

	}

	/**
	 * Moves to the next node that already has a response, as decided by the test.
	 */
	public void nextAnswered(WebPageRequest inReq)
	{
		Test test = getActiveTest(inReq);
		test.nextWithResponse();
	}

	public void previousAnswered(WebPageRequest inReq)
	{
		Test test = getActiveTest(inReq);
		test.previousWithResponse();
	}

	/**
	 * A null next question means the test is at its last node, so the current node stays where it
	 * is.
	 */
	public void nextQuestion(WebPageRequest inReq)
	{
		Test test = getActiveTest(inReq);
		if (test.getNextQuestion() != null)
		{
			test.setCurrentNode(test.getNextQuestion());
		}
	}

	public void previousQuestion(WebPageRequest inReq)
	{
		Test test = getActiveTest(inReq);

		if (test.getPreviousQuestion() != null)
		{
			test.setCurrentNode(test.getPreviousQuestion());
		}
	}

	/**
	 * Jumps to the first position the test associates with "categoryid"; without that parameter
	 * nothing changes.
	 */
	public void jumpToCategory(WebPageRequest inReq)
	{
		String categoryid = inReq.getRequestParameter("categoryid");

		if (categoryid == null)
		{
			return;
		}

		Test test = getActiveTest(inReq);
		test.jumpToCategory(categoryid);

	}

	/**
	 * Drops the user's active test from the test manager and from the page. The test is read
	 * before it is cleared so that the "suspended" event still carries it; anonymous users only
	 * lose the page value.
	 */
	public void resetActiveTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		User user = inReq.getUser();
		Test test = getActiveTest(inReq);
		if (user != null)
		{
			bench.getTestManager().clearTest(user.getId());
		}
		inReq.removePageValue("test");
		bench.fireFrameEvent(inReq, user, "suspended", test, "test");
	}

	/**
	 * Restarts the active test in place, keeping its id, and fires "attempted" again.
	 */
	public void restartTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);

		test.restart();
		bench.fireFrameEvent(inReq, inReq.getUser(), "attempted", test, "test");

	}

	/**
	 * Finishes the active test: "field" values are applied, the passed flag set, the test marked
	 * complete and submitted, stopped, given a finish time and saved. Then "submitted" and the
	 * completion events are fired with no extra payload.
	 */
	public void submitTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test == null)
		{
			return;
		}

		TestPlan plan = test.getTestPlan();
		String[] fields = inReq.getRequestParameters("field");
		if (fields != null)
		{
			Searcher testsearcher = bench.getTestSearcher();
			testsearcher.updateData(inReq, fields, test);
		}

		if (test != null)
		{
			if (test.isTestPassed())
			{
				test.setValue("passed", true);
			}
			else
			{
				test.setValue("passed", false);
			}
			test.setComplete(true);
			test.setSubmitted(true);
			test.stop();
			test.setFinishTime(new Date());
			bench.saveTest(test);
		}
		bench.fireFrameEvent(inReq, inReq.getUser(), "submitted", test, "test");
		handleTestCompletionEvent(inReq, test, bench, null);
	}

	/**
	 * Saves the active test if there is one; the "saved" event is fired either way.
	 */
	public void saveTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			bench.saveTest(test);
		}
		bench.fireFrameEvent(inReq, inReq.getUser(), "saved", test, "test");
	}

	/**
	 * Runs a cached search matching every question for the request.
	 */
	public void getAllQuestions(WebPageRequest inReq)
	{

		TestBench bench = getTestBench(inReq);
		SearchQuery q = bench.getQuestionSearcher().createSearchQuery();
		q.addMatches("*");
		bench.getQuestionSearcher().cachedSearch(inReq, q);

	}

	/**
	 * Lists tests by name for the user in "id", or for the logged-in user when no id is given.
	 */
	public void getUserTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery q = bench.getTestSearcher().createSearchQuery();
		q.addSortBy("name");
		String userid = inReq.getRequestParameter("id");
		if (userid == null)
		{
			userid = inReq.getUser().getId();
		}
		q.addMatches("user", userid);
		bench.getTestSearcher().cachedSearch(inReq, q);

	}

	/**
	 * Loads the test in "testid" (or "id"), refreshes its status and makes it the caller's active
	 * test, also when the caller is not its owner. The owner reopening an unfinished, unsubmitted
	 * test fires "resumed"; another user opening it fires "reviewed"; the owner viewing a finished
	 * test fires nothing.
	 */
	public Test loadTest(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);

		String testid = inReq.findValue("testid");
		if (testid == null)
		{
			testid = inReq.getRequestParameter("id");
		}
		Test test = (Test) bench.getTestSearcher().searchById(testid);
		if (test == null)
		{
			return null;
		}

		test.updateStatus();
		bench.getTestArchive().setActiveTest(inReq.getUser(), test);

		inReq.putPageValue("testplan", test.getTestPlan());
		inReq.putPageValue("test", test);
		if (test.getUser() != null)
		{
			if (!test.isComplete()
					&& !test.isSubmitted()
					&& test.getUser().getId().equals(inReq.getUser().getId()))
			{
				bench.fireFrameEvent(inReq, inReq.getUser(), "resumed", test, "test");
			}
			else if (!test.getUser().getId().equals(inReq.getUser().getId()))
			{
				bench.fireFrameEvent(inReq, inReq.getUser(), "reviewed", test, "test");
			}
		}
		return test;
	}

	/**
	 * Pauses the active test and fires "paused", also when there is no active test.
	 */
	public void pauseActiveTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			test.pause();
		}
		bench.fireFrameEvent(inReq, inReq.getUser(), "paused", test, "test");
	}

	/**
	 * Resumes the active test and fires "resumed", also when there is no active test.
	 */
	public void resumeActiveTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Test test = getActiveTest(inReq);
		if (test != null)
		{
			test.resume();
		}
		bench.fireFrameEvent(inReq, inReq.getUser(), "resumed", test, "test");
	}

	/**
	 * Cached search of every test by the current user name.
	 */
	public void loadUserTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());

		bench.getTestSearcher().cachedSearch(inReq, query);
	}

	/**
	 * Completed tests of the current user, narrowed to "planid" when that is given.
	 */
	public void loadCompleteTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());
		query.addMatches("status", "complete");

		String planid = inReq.getRequestParameter("planid");
		if (planid != null)
		{
			query.addMatches("plan", planid);
		}
		bench.getTestSearcher().cachedSearch(inReq, query);
	}

	/**
	 * Incomplete tests of the current user, narrowed to "planid" when that is given.
	 */
	public void loadIncompleteTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addMatches("user", inReq.getUserName());
		query.addMatches("status", "incomplete");
		String planid = inReq.getRequestParameter("planid");
		if (planid != null)
		{
			query.addMatches("plan", planid);
		}
		bench.getTestSearcher().cachedSearch(inReq, query);
	}

	/**
	 * Any test whose status is either "complete" or "incomplete"; the OR group takes its values
	 * space separated.
	 */
	public void findAllTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		SearchQuery query = bench.getTestSearcher().createSearchQuery();
		query.addOrsGroup("status", "complete incomplete");
		bench.getTestSearcher().cachedSearch(inReq, query);
	}

	/**
	 * Runs the configured importer against this request's bench.
	 */
	public void runImports(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		getImporter().convert(bench);
	}

	/**
	 * Rebuilds the test search index from the stored tests.
	 */
	public void reindexTests(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		bench.getTestSearcher().reIndexAll();
	}

	/**
	 * Creates "number" prepaid codes. Each code is 1,000,000,000,000 plus a random int from 0 to
	 * 999,999,998, so it is always a 13-digit string; a random value of 42 gives "1000000000042".
	 * The code is used as both the record id and the barcode, and each record gets a sequence
	 * number, issue date, issuer and any "field" values present.
	 */
	public void generatePrepaidCodes(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		Searcher codesearcher = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "prepaid");
		String countstring = inReq.findValue("number");
		if (countstring == null)
		{
			return;
		}
		// A non-numeric "number" throws NumberFormatException before any code is made; zero or a
		// negative count makes none.
		int count = Integer.parseInt(countstring);

		String fields[] = inReq.getRequestParameters("field");

		for (int i = 0; i < count; i++)
		{
			Random random = new SecureRandom();
			long base = 1000000000000L;
			long add = random.nextInt(999999999);
			long result = base + add;
			String barcode = String.valueOf(result);
			Data data = codesearcher.createNewData();

			data.setId(barcode);

			data.setProperty("sequencenumber", codesearcher.nextId());

			data.setProperty("barcode", barcode);

			data.setProperty("issuedate", DateStorageUtil.getStorageUtil().formatForStorage(new Date()));
			data.setProperty("issuedby", inReq.getUserName());

			if (fields != null)
			{
				for (int j = 0; j < fields.length; j++)
				{
					String field = fields[j];
					String val = inReq.getRequestParameter(field + ".value");
					if (val != null)
					{
						data.setProperty(field, val);
					}
				}
			}

			codesearcher.saveData(data, inReq.getUser());
		}
	}

	/**
	 * Exports the prepaid codes of "batchid" as XML on "xmlmap". Each code becomes a "document"
	 * with two "property" children holding its id: one named "code" and one named "barcode" with
	 * type "barcode".
	 */
	public void generateBatchXml(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher codesearcher = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "prepaid");

		String batchid = inReq.getRequestParameter("batchid");

		SearchQuery q = codesearcher.createSearchQuery();

		q.addMatches("batchid", batchid);

		HitTracker hits = codesearcher.search(q);

		Element root = DocumentHelper.createElement("map");

		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data item = (Data) iterator.next();

			Element document = root.addElement("document");
			Element property = document.addElement("property");

			property.setText(item.get("id"));
			property.addAttribute("name", "code");
			property = document.addElement("property");
			property.setText(item.get("id"));
			property.addAttribute("name", "barcode");
			property.addAttribute("type", "barcode");

		}
		inReq.putPageValue("xmlmap", root);
	}

	/**
	 * Builds a throwaway one-node test around the question in "questionid", with the optional
	 * "responseid" as its answer, so a question can be rendered outside any real test. Nothing is
	 * saved or made active; the node and test are linked both ways and put on the page.
	 */
	public void loadNode(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		String questionid = inReq.getRequestParameter("questionid");
		Question q = bench.getQuestion(questionid);
		TestNode node = new TestNode();
		node.setQuestion(q);
		String response = inReq.getRequestParameter("responseid");
		if (response != null)
		{
			node.setResponse(response);
		}
		Test test = new Test(bench);
		test.addNode(node);
		inReq.putPageValue("test", test);
		node.setTest(test);
		inReq.putPageValue("node", node);
		inReq.putPageValue("question", q);
	}

	/**
	 * Returns true only when request "id" equals the current user name. Without an id, the upload
	 * is still parsed and stored as page value "properties", but the result is false because there
	 * is no id to compare.
	 */
	public boolean isOwner(WebPageRequest inReq) throws Exception
	{
		String dataid = inReq.getRequestParameter("id");
		UploadRequest properties = null;

		if (dataid == null)
		{
			//Accept uploaded files
			FileUpload command = new FileUpload();
			command.setPageManager(getPageManager());
			properties = command.parseArguments(inReq);
			if (properties == null)
			{
				return false;
			}
			inReq.putPageValue("properties", properties);
		}

		String userid = inReq.getUserName();

		if (userid != null && dataid != null)
		{
			boolean equals = userid.equals(dataid);
			return equals;
		}
		else
		{
			return false;
		}
	}

	/**
	 * For logged-in users with a "productid": a product flagged "apprequired" goes to its product
	 * page; otherwise checkout continues at course selection with product, learning group (sent as
	 * both "lgid" and "lg") and "paylater". Missing values are concatenated as the text "null".
	 */
	public void redirectToProduct(WebPageRequest inReq)
	{
		if (inReq.getUser() != null)
		{
			TestBench tb = getTestBench(inReq);
			Store store = (Store) inReq.getPageValue("store");
			String productid = inReq.getRequestParameter("productid");
			String lgid = inReq.getRequestParameter("lgid");
			String paylater = inReq.getRequestParameter("paylater");

			if (productid != null)
			{
				Product p = store.getProduct(productid);
				if (Boolean.parseBoolean(p.get("apprequired")))
				{
					// app required, download the app
					String home = "/" + tb.getApplicationId() + "/views/cart/products/" + productid + ".html";

					inReq.redirect(home);
				}
				else
				{
					// app not required, continue with the webversion of the learner
					// forward to product activation
					String home = "/" + tb.getApplicationId() + "/views/cart/checkout/selectcourse.html?productid=" + productid + "&lgid=" + lgid + "&lg=" + lgid + "&paylater=" + paylater;
					inReq.redirect(home);
				}
			}

		}
	}

	/**
	 * Sends logged-in users to the app's profile view; anonymous requests are left alone.
	 */
	public void redirectToProfile(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		if (inReq.getUser() != null)
		{

			String home = "/" + tb.getApplicationId() + "/views/profile/";
			inReq.redirect(home);
		}
	}

	/**
	 * Always redirects to the app's index page.
	 */
	public void redirectHome(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		inReq.redirect("/" + tb.getApplicationId() + "/index.html");
	}

	/**
	 * Redirects to the app's index page only once a user is logged in.
	 */
	public void redirectOnLogin(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		if (inReq.getUser() != null)
		{
			inReq.redirect("/" + tb.getApplicationId() + "/index.html");
		}
	}

	/**
	 * Blocks saving an email that another user already has, unless "allowduplicateemails" is true.
	 * The address comes from "email.value" or "email". A match whose id equals the request "id" is
	 * the same user and passes. Otherwise "emailinuse" is set, the form field is reset to the
	 * edited user's stored address, and the request is cancelled and forwarded.
	 */
	public void checkUniqueEmail(WebPageRequest inReq)
	{
		boolean allowduplicates = Boolean.parseBoolean(inReq.findValue("allowduplicateemails"));
		if (allowduplicates)
		{
			return;
		}

		String email = inReq.getRequestParameter("email.value");
		if( email == null)
		{
			email = inReq.getRequestParameter("email");
		}
		if (email == null)
		{
			return;
		}
		UserSearcher userSearcher = (UserSearcher) getTestBench(inReq).getSearcher("user");
		Data user = (Data) userSearcher.searchByField("email", email);

		String id = inReq.getRequestParameter("id");
		// The user being edited is looked up now so its old address can be restored if the new one
		// clashes.
		User current = (User) userSearcher.searchById(id);

		if (user != null)
		{
			log.info("Current was " + id);
			if (id != null && id.equals(user.getId()))
			{
				return;
			}

			inReq.putPageValue("emailinuse", true);

			if (current != null)
			{
				inReq.setRequestParameter("email.value", current.getEmail());
			}

			cancelAndForward(inReq);
		}
	}

	/**
	 * Cancels the remaining actions of this request and forwards to the configured "errorURL",
	 * marking the request as forwarded first.
	 */
	private void cancelAndForward(WebPageRequest inReq)
	{
		String errorURL = inReq.findValue("errorURL");
		inReq.setHasForwarded(true);
		inReq.setCancelActions(true);
		inReq.forward(errorURL);
	}

	/**
	 * Adds the current user to class "demo" as a student, only when that learning group exists.
	 */
	public void addToDemo(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup demo = bench.getLearningGroup("demo");
		if (demo != null)
		{
			bench.addUserToClass(inReq.getUserName(), "demo", "student");
		}
	}

	/**
	 * Remembers the last activity in the session as a path: class "g1", course "k2" and plan "p3"
	 * give "classes/g1/courses/k2/p3". Class falls back to "lg" and plan to "target"; missing
	 * parts appear as "null".
	 */
	public void setRecentActivity(WebPageRequest inReq)
	{
		String classid = inReq.findValue("classid");
		if (classid == null)
		{
			classid = inReq.findValue("lg");
		}
		String courseid = inReq.findValue("courseid");
		String testplan = inReq.findValue("testplan");
		if (testplan == null)
		{
			testplan = inReq.findValue("target");
		}
		String urifragment = "classes/" + classid + "/courses/" + courseid + "/" + testplan;
		inReq.putSessionValue("last-tincan-activityid", urifragment);
	}

	/**
	 * Checks a reCAPTCHA token with the verification service. A missing or blank
	 * "g-recaptcha-response" only cancels the remaining actions. Otherwise the bench setting
	 * "recaptchakey" and the URL-encoded token are posted, the JSON reply is parsed, and a missing
	 * or false "success" cancels the actions and throws OpenEditException.
	 */
	public void checkReCaptcha(WebPageRequest inReq) throws Exception
	{
		log.info("Starting reCAPTCHA verification process...");
		
		TestBench bench = getTestBench(inReq);

		String key = bench.getSetting("recaptchakey");
		String token = inReq.getRequestParameter("g-recaptcha-response");
		
		// Only the first 15 characters of the token and the key's length are written to the log.
		log.info("Retrieved reCAPTCHA token from request: " + (token != null ? "[" + token.substring(0, Math.min(token.length(), 15)) + "...]" : "NULL"));
		log.info("Retrieved secret key configuration: " + (key != null ? "[Loaded - Length: " + key.length() + "]" : "NULL"));

		if (token == null || token.trim().isEmpty())
		{
			log.info("reCAPTCHA validation failed early: Token parameter 'g-recaptcha-response' is missing or empty.");
			inReq.setCancelActions(true);
			return;			
		}

		// Both values travel as query parameters of the POST URL; only the token is URL-encoded.
		String verifyUrl = "https://www.google.com/recaptcha/api/siteverify?secret=" + key + "&response=" + URLEncoder.encode(token, "UTF-8");
		log.info("Constructing POST request to endpoint: https://www.google.com/recaptcha/api/siteverify");

		HttpPost post = new HttpPost(verifyUrl);

		CloseableHttpClient httpclient = HttpClients.createDefault();
		log.info("Executing HTTP client request to Google API...");
		HttpResponse response = httpclient.execute(post);
		// The status code is only logged; the body is parsed whatever the status.
		int statusCode = response.getStatusLine().getStatusCode();
		log.info("Received HTTP response code from Google: " + statusCode);

		HttpEntity entity = response.getEntity();

		JSONParser parser = new JSONParser();

		String content = IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
		log.info("Raw JSON payload from reCAPTCHA verification API: " + content);

		JSONObject object = (JSONObject) parser.parse(content);

		// The verdict is read from "success"; "hostname" and "error-codes" are only logged.
		Boolean success = (Boolean) object.get("success");
		String hostname = (String) object.get("hostname");
		Object errorCodes = object.get("error-codes");

		log.info("Parsed verification results -> Success: " + success + " | Hostname: " + hostname + " | Error Codes: " + errorCodes);

		if (success == null || !success)
		{
			log.info("reCAPTCHA check evaluated to FAILURE. Calling inReq.setCancelActions(true).");
			inReq.setCancelActions(true);

			throw new OpenEditException("EMAIL: NOT SENT!");
		}
		else 
		{
			log.info("reCAPTCHA check evaluated to SUCCESS. Continuing execution.");
		}
	}

	/**
	 * Picks the page for the plan's "testmode" and redirects there. Most URLs carry plan, course
	 * and class ids, and room-based modes add a room id made by concatenating class, course and
	 * plan: "g1", "c2" and "p3" give "g1c2p3". The class id defaults to an empty string. Some
	 * pages sit under a link root that includes the course only when one is given.
	 */
	public void launchActivity(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		TestPlan testplan = loadTestPlan(inReq);

		String redirecturl = null;
		String testmode = testplan.get("testmode");

		String lg = inReq.findValue("classid");
		if (lg == null)
		{
			lg = "";
		}
		String course = inReq.findValue("courseid");
		// Path for TinCAN integration store
		String activityid = "http://classes/" + lg + "/courses/" + course + "/" + testplan.getId();

		// Also loads the learning group for the request; it is only checked in the fallback
		// branch.
		LearningGroup grp = loadLearningGroup(inReq);

		String linkroot = null;

		if (course != null)
		{
			linkroot = "/classes/" + lg + "/courses/" + course;
		}
		else
		{
			linkroot = "/classes/" + lg;

		}

		if ("video".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/views/videoactivity/index.html?reset=true&planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if ("plainvideo".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/views/videoactivity/index.html?reset=true&planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if ("frame".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/frames/createframe.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course
					+ testplan.getId();
		}
		else if ("codechallenge".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/code/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if ("videoconference".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/videoroom/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();

		}
		else if ("assets".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/assets/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId() + "&cache=false";
		}
		else if ("livestream".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/keynote/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if ("livetest".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/livetest/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();

		}
		else if ("liveroom".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/livepage/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();

		}
		else if ("assets".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + linkroot + "/assets/index.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg + "&roomid=" + lg + course + testplan.getId();
		}
		else if ("chatroom".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/chatterbox/chat.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
		}
		else if ("presentation".equals(testmode))
		{
			// Presentations can be shown as another user through "asuser". The redirect happens
			// only when one of the three known presentation pages exists; otherwise redirecturl
			// stays null and nothing is redirected.
			String asuser = inReq.findValue("asuser");
			User user = inReq.getUser();
			if (asuser != null)
			{
				user = bench.getUserManager().getUser(asuser);
			}
			String url1 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/index.html";
			String url2 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/content/index.html";
			//TODO: Add code here to do something special for video bendable presos.  Add page listener or content item or something
			String url3 = "/" + bench.getApplicationId() + "/activities/presentations/" + testplan.getId() + "/story.html";

			log.info("checking: " + url1);
			if (inReq.getPageStreamer().doesExist(url1) || inReq.getPageStreamer().doesExist(url2) || inReq.getPageStreamer().doesExist(url3))
			{
				redirecturl = "/" + bench.getApplicationId() + linkroot + "/embed/index.html?target=" + testplan.getId() + "&classid=" + lg;
				if (asuser != null)
				{
					redirecturl = redirecturl + "&asuser=" + asuser;
				}
			}
		}
		else if ("assignment".equals(testmode))
		{
			// Assignments resume the user's unfinished attempt on this plan when the bench finds
			// one, and start a new one otherwise.
			Data test = bench.findResumableTest(inReq.getUserName(), testplan.getId());
			if (test != null)
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/loadtest.html?id=" + test.getId();
			}
			else
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/starttest.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
			}
		}
		//this might need an editor for the document, still need to connect up the document editor. (page number, keywords)
		else if ("documentreview".equals(testmode))
		{
			// Document review opens the viewer at the plan's "startingpage", or page "1" when none
			// is set.
			String pagenumber = "1";
			if (testplan.get("startingpage") != null)
			{
				pagenumber = testplan.get("startingpage");
			}
			String keywords = null;
			if (testplan.get("documentkeywords") != null)
			{
				keywords = testplan.get("documentkeywords");
			}
			redirecturl = "/" + bench.getApplicationId() + "/pdfviewer/index.html?planid=" + testplan.getId() + "&pagenumber=" + pagenumber;
		}
		else
		{
			// Any other mode opens the start-test action for this plan, course and class.
			Data test = null;
			if (grp != null && grp.getBoolean("alwaysresumeactivities"))
			{
			}
			if (test != null)
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/loadtest.html?id=" + test.getId();
			}
			else
			{
				redirecturl = "/" + bench.getApplicationId() + "/test/active/actions/starttest.html?planid=" + testplan.getId() + "&courseid=" + course + "&classid=" + lg;
			}

		}
		// Checked after the chain: "reporting" matches no branch above, so it first gets the
		// default start-test URL, which this replaces with the class reports page.
		if ("reporting".equals(testmode))
		{
			redirecturl = "/" + bench.getApplicationId() + "/classes/" + lg + "/reports/index.html";
		}

		if (redirecturl != null)
		{
			inReq.redirect(redirecturl);
		}
	}

	//sort ordering
	public void saveSorts(WebPageRequest inReq)
	{
		String[] order = inReq.getRequestParameters("order");
		String searchtype = inReq.getRequestParameter("searchtype");
		String sortfield = inReq.getRequestParameter("sortfield");
		TestBench bench = getTestBench(inReq);
		Searcher searcher = bench.getSearcher(searchtype);

		ArrayList sorted = new ArrayList();

		for (int i = 0; i < order.length; i++)
		{
			String dataid = order[i];
			Data target = (Data) searcher.searchById(dataid);
			target.setProperty(sortfield, String.valueOf(i));
			sorted.add(target);
		}

		searcher.saveAllData(sorted, null);
		bench.clearCaches();

	}

	/**
	 * Copies learner answers into questions as sample responses. It loads the test through
	 * loadTest, so that test also becomes active and may fire an event. Questions that already
	 * have a "sampleresponse" are skipped. For long-answer and text-field questions with a
	 * response, non-empty text is saved. The count includes matching nodes whose text was empty.
	 */
	public void createSampleReponseFromTest(WebPageRequest inReq) throws Exception
	{
		Test test = loadTest(inReq);
		TestBench bench = getTestBench(inReq);
		Searcher searcher = bench.getSearcher("question");
		Boolean copiedok = false;
		int copycount = 0;
		for (Iterator pages = test.getNodes().iterator(); pages.hasNext();)
		{
			TestNode node = (TestNode) pages.next();
			Question question = node.getQuestion();
			if (question.get("sampleresponse") != null && question.get("sampleresponse").length() > 0)
			{
				continue;
			}

			Response response = node.getResponse();
			if (response != null)
			{
				if ("longanswer".equals(question.get("questiontype")) || "textfield".equals(question.get("questiontype")))
				{
					String sampleanswer = response.getText();
					if (sampleanswer != null && sampleanswer.length() > 0)
					{
						question.setValue("sampleresponse", sampleanswer);
						searcher.saveData(question);
					}
					copiedok = true;
					copycount++;
				}
			}
		}
		inReq.putPageValue("copiedok", copiedok);
		inReq.putPageValue("copycount", copycount);
	}

	/**
	 * Looks up the executor manager bean kept for the given catalog.
	 */
	public ExecutorManager getExecutorManager(String inCatalogId)
	{
		ExecutorManager queue = (ExecutorManager) getModuleManager().getBean(inCatalogId, "executorManager");
		return queue;
	}

	public void trackUserLocation(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		//TODO: Track location based on GeoIP or name parsing
	}

	public void logoutOldSessions(WebPageRequest inReq)
	{
	}

	/**
	 * For logged-in users, adds them as students to each learning group marked "addonregistration"
	 * that they are not yet in. With "enableuserrooms" on, it also finds or creates a group owned
	 * by the user, sets it up as a guest room named "Personal Pod", saves it and adds the user as
	 * its owner. The room is rewritten on every call, not only when it is first created.
	 */
	public void addDefaultClasses(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = bench.getLearningGroupSearcher();

		MediaArchive archive = getMediaArchive(inReq);

		if (inReq.getUser() != null)
		{
			HitTracker defaults = searcher.query().exact("addonregistration", "true").search();

			for (Iterator iterator = defaults.iterator(); iterator.hasNext();)
			{
				Data hit = (Data) iterator.next();
				if (!bench.isUserInClass(inReq.getUserName(), hit.getId()))
				{
					bench.addUserToClass(inReq.getUserName(), hit.getId(), "student");
				}
			}
			if (bench.isTrue("enableuserrooms"))
			{
				Data group = (Data) searcher.searchByField("owner", inReq.getUserName());
				if (group == null)
				{
					group = (LearningGroup) searcher.createNewData();
				}
				else
				{
					// An existing room is reloaded as a full learning group; if that load yields
					// nothing, a new group is created in its place.
					group = searcher.loadLearningGroup(group.getId());
				}

				if (group == null)
				{
					group = (LearningGroup) searcher.createNewData();
				}

				group.setProperty("owner", inReq.getUserName());
				group.setValue("deliverytype", "guestroom");
				group.setValue("classtemplate", "guestroomtemplate");

				group.setValue("name", "Personal Pod");
				searcher.saveData(group);
				bench.addUserToClass(inReq.getUserName(), group.getId(), "owner");
			}
		}
	}

	/**
	 * Ensures a user exists, creating a working user when none is logged in, loads the profile,
	 * runs addDefaultClasses so the personal room exists when rooms are enabled, then redirects to
	 * the user's guest room class page if one is found.
	 */
	public void redirectToHomePod(WebPageRequest inReq)
	{

		TestBench tb = getTestBench(inReq);
		User user = inReq.getUser();
		if (user == null)
		{
			user = tb.createWorkingUser(inReq);
		}
		tb.getMediaArchive().getUserProfileManager().loadUserProfile(inReq, tb.getCatalogId(), inReq.getUserName());

		addDefaultClasses(inReq);

		Data group = (Data) tb.query("learningGroup").exact("owner", inReq.getUser()).exact("deliverytype", "guestroom").searchOne();
		if (group != null)
		{
			String home = "/" + tb.getApplicationId() + "/classes/" + group.getId() + "/";
			inReq.redirect(home);
		}
	}

	public void syncActiveTests(WebPageRequest inReq)
	{
	}

	/**
	 * Clears the bench caches and, when present, the whole media archive state. Settings for
	 * "catalogid" are then reloaded on a new single-thread executor, so the request returns
	 * without waiting for the reload.
	 */
	public void clear(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		bench.clearCaches();
		
		
		MediaArchive archive = getMediaArchive(inReq);
		if( archive != null)
		{
			archive.clearAll();
		}
		
		// Final so the background task can capture it.
		final String catalogid = inReq.findValue("catalogid");

		//Reload the settings in the background
		Executors.newSingleThreadExecutor().execute(new Runnable()
		{
			public void run()
			{

				getSearcherManager().reloadLoadedSettings(catalogid);
			}
		});

	}

	/**
	 * Puts the entry "entryid" of the request's plan on the page as "planentry".
	 */
	public void loadPlanEntry(WebPageRequest inReq)
	{
		TestPlan testplan = loadTestPlan(inReq);
		String entryid = inReq.findValue("entryid");
		PlanEntry entry = testplan.getPlanEntry(entryid);
		inReq.putPageValue("planentry", entry);
	}

	public void loadAssets(WebPageRequest inReq)
	{
		TestPlan testplan = loadTestPlan(inReq);
		testplan.getValues("category");
	}

	/**
	 * Adds a user by email ("email.value" or "email"); with no email it does nothing. An existing
	 * account is only added to the "classid" group with role "default" and returned with
	 * "alreadyexisted". Otherwise a new user with names and email is saved, its profile validated,
	 * and it is enrolled as a student in the request's learning group.
	 */
	public void addUser(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);

		// The request "id" is cleared before anything else reads it in this action.
		inReq.setRequestParameter("id", (String) null);
		
		Searcher searcher = tb.getSearcher("userprofile");//TODO: Just copy what the user created or save with no profile
		UserProfile profile = null;
		Searcher usersearcher = tb.getSearcher("user");//TODO: Just copy what the user created or save with no profile
		String email = inReq.getRequestParameter("email.value");
		if( email == null)
		{
			email = inReq.getRequestParameter("email");
		}
		if( email == null)
		{
			return;
		}
		
		User target = tb.getUserManager().getUserByEmail(email);
		if( target != null)
		{
			String learninggroupid = inReq.findValue("classid");
			if( learninggroupid != null)
			{
				tb.addUserToClass(target.getId(), learninggroupid, "default"); //TODO: Look for role param
			}
			
			inReq.putPageValue("data",target);	
			inReq.putPageValue("alreadyexisted", true);
			return;
		}

		
		User tosave = tb.getUserManager().createUser(null, null);

		
		String firtsname = inReq.findValue("firstname.value");
		String lastname = inReq.findValue("lastname.value");
		// The password is set to null explicitly before the other fields.
		tosave.setPassword(null); //force the encrypted password to set
		tosave.setFirstName(firtsname);
		tosave.setLastName(lastname);
		tosave.setEmail(email);
		tb.getUserManager().saveUser(tosave);
		tb.validateProfile( tosave.getId() );
		inReq.putPageValue("data", tosave);
		LearningGroup grp = loadLearningGroup(inReq);
		if( grp != null)
		{
			tb.addUserToClass(tosave.getId(), grp.getId(), "student");
		}
	}	
		
	/**
	 * Creates or updates a user together with its profile. A missing id or "guest" means a new
	 * user, created with "password.value" and filled from the "field" values; any other id loads
	 * that user unchanged. The profile with the same id is loaded or created, filled from the same
	 * fields, both records are saved, and the profile goes on the page as "data".
	 */
	public void saveUserProfile(WebPageRequest inReq)
	{
		TestBench tb = getTestBench(inReq);
		String id = inReq.getRequestParameter("id");	
		if( "guest".equals(id) )
		{
			id = null;
		}
		String password = inReq.getRequestParameter("password.value");
		Searcher userprofiles = tb.getSearcher("userprofile");//TODO: Just copy what the user created or save with no profile
		UserProfile profile = null;
		Searcher users = tb.getSearcher("user");//TODO: Just copy what the user created or save with no profile
		String fields[] = inReq.getRequestParameters("field");
		User tosave = null;
		if (id == null)
		{
			tosave = tb.getUserManager().createUser(id, password);
			if (fields != null)
			{
				users.updateData(inReq, fields, tosave);
			}
		}
		else
		{
			tosave = tb.getUserManager().getUser(id);
		}

		profile = (UserProfile) userprofiles.searchById(tosave.getId());

		if (profile == null)
		{
			profile = (UserProfile) userprofiles.createNewData();
			profile.setId(tosave.getId());
		}

		if (fields != null)
		{
			userprofiles.updateData(inReq, fields, profile);
		}
		users.saveData(tosave);
		userprofiles.saveData(profile);

		inReq.putPageValue("data", profile);

	}

	/**
	 * Restores a session user and tries key-based login. The session user stored under the catalog
	 * id plus "user" is put on the page. The key comes from "entermediakey" or "entermedia.key",
	 * and anything from "tstamp" on is cut, so "abc123tstamp999" becomes "abc123". Each login
	 * provider is tried in order; the first result becomes the session and page user.
	 */
	public void autoLogin(WebPageRequest inReq) throws OpenEditException
	{
		UserManager userManager = getUserManager(inReq);
		String catalogid = userManager.getUserSearcher().getCatalogId();

		User user = (User) inReq.getSessionValue(catalogid + "user");

		if (user != null)
		{
			inReq.putPageValue("user", user);
		}

		AdminModule module = (AdminModule) getModule("Admin");
		String key = inReq.getRequestParameter("entermediakey");
		if (key == null)
		{
			key = inReq.getRequestParameter("entermedia.key");
		}
		if (key == null)
		{
			return;
		}
		if (key.contains("tstamp"))
		{
			key = key.substring(0, key.indexOf("tstamp"));
		}
		// The cleaned key is written back under both parameter names, where the login providers
		// can read it.
		inReq.setRequestParameter("entermedia.key", key);
		inReq.setRequestParameter("entermedia", key);

		log.info("Stripped key to: " + key);
		for (Iterator iterator = module.getAutoLoginProviders().iterator(); iterator.hasNext();)
		{
			AutoLoginProvider login = (AutoLoginProvider) iterator.next();

			AutoLoginResult result = login.autoLogin(inReq);
			if (result != null)
			{
				userManager = getUserManager(inReq);
				inReq.putSessionValue(catalogid + "user", result.getUser());
				inReq.putPageValue("user", result.getUser());

				log.info("user logged in: " + result.getUser());
				return;
			}
		}
	}

	/**
	 * Creates embedded assets from the "weblinks" text, one per line (split on \r\n, \n or \r). An
	 * asset with the same "fetchurl" is reused. Links are marked as YouTube, Vimeo or plain HTML,
	 * named from the page's scraped title, given a random UUID source path, filed in category
	 * "categoryid" and saved. All of them go on the page as "newassets".
	 */
	public void handleWebResources(WebPageRequest inReq)
	{
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);

		String categoryid = inReq.findValue("categoryid");
		Category cat = archive.getCategory(categoryid);

		//TODO: Make sure this category is ok for this user

		AssetSearcher searcher = archive.getAssetSearcher();

		String weblinks = inReq.getRequestParameter("weblinks");
		String[] lines = weblinks.split("\r?\n|\r");
		List<String> linelist = Arrays.asList(lines);
		List createdassets = new ArrayList();
		for (String url : linelist)
		{
			Asset asset = (Asset) searcher.query().exact("fetchurl", url).searchOne();
			if (asset == null)
			{
				asset = (Asset) searcher.createNewData();
				asset.setValue("fetchurl", url);
			}

			if (bench.isYouTubeUrl(url))
			{
				asset.setValue("assettype", "embedded");

				asset.setValue("fileformat", "youtube");
				asset.setValue("youtube", "true");

				asset.setValue("thumburl", bench.getYouTubeThumbnailUrl(url));
				asset.setValue("youtubeid", bench.extractYoutubeId(url));
			}
			else if (bench.isVimeoUrl(url))
			{
				asset.setValue("assettype", "embedded");

				asset.setValue("vimeo", "true");
				asset.setValue("vimeoid", bench.getVimeoVideoId(url));
				asset.setValue("fileformat", "vimeo");
			}
			else
			{
				asset.setValue("assettype", "embedded");

				asset.setValue("previewstatus", "mime");
				asset.setValue("fileformat", "html");
			}

			String name = bench.scrapeTitle(url);
			asset.setName(name);

			asset.setValue("importstatus", "complete");

			// A fresh UUID is assigned on every run, so a reused asset also gets a new source
			// path.
			asset.setValue("sourcepath", UUID.randomUUID());
			asset.addCategory(cat);

			archive.saveAsset(asset);

			createdassets.add(asset);
		}

		inReq.putPageValue("newassets", createdassets);

	}

	/**
	 * Builds JSON for a category tree view, one level at a time. The root is the category in "id"
	 * (unless it is "#"), else the root of team "teamid" or "classid", else the searcher's root.
	 * Its direct children are listed; a child with descendants has "children" set to true so it
	 * can be expanded later. A selected category opens its ancestors and marks itself selected.
	 */
	public void loadCategoryJson(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		MediaArchive archive = getMediaArchive(inReq);

		String searchtype = inReq.findValue("categorysearchtype");
		if (searchtype == null)
		{
			searchtype = "category";
		}
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) archive.getSearcher(searchtype);

		searcher.setSort("name");
		String catid = inReq.getRequestParameter("id");

		Category selected = loadSelectedCategory(inReq);

		Category bookroot = null;

		if (catid != null && !"#".equals(catid))
		{
			bookroot = (Category) searcher.query().match("id", catid).searchOne();
		}
		else
		{

			String teamid = inReq.findValue("teamid");
			if (teamid == null)
			{
				teamid = inReq.findValue("classid");
			}

			if (teamid != null)
			{
				log.info("We're in a team - searching for root category: " + teamid);
				bookroot = getTeamRootCategory(bench, teamid);
			}
			else
			{
				bookroot = searcher.getRootCategory();
			}

		}

		JSONObject root = new JSONObject();
		// The "pagenumber" value rides along in "li_attr" on the root only.
		root.put("id", bookroot.getId());
		root.put("text", bookroot.getName());
		JSONObject attrib = new JSONObject();
		attrib.put("pagenumber", bookroot.get("pagenumber"));

		root.put("li_attr", attrib);

		if (bookroot.hasChildren())
		{
			// The true flag is replaced by the array on the next line; the root always lists its
			// children inline and starts opened.
			root.put("children", true);
			JSONArray children = new JSONArray();
			root.put("children", children);
			JSONObject state = new JSONObject();
			state.put("opened", true);
			root.put("state", state);
			for (Iterator iterator = bookroot.getChildren().iterator(); iterator.hasNext();)
			{
				Category child = (Category) iterator.next();

				JSONObject data = new JSONObject();

				data.put("id", child.getId());
				data.put("text", child.getName());
				if (child.hasChildren())
				{
					data.put("children", true);
				}

				JSONObject attribs = new JSONObject();
				data.put("li_attr", attribs);

				// Child state is only written when a category is selected; otherwise children
				// carry no state at all.
				if (selected != null)
				{
					state = new JSONObject();
					if (child.isAncestorOf(selected))
					{
						state.put("opened", true);
					}
					else
					{
						state.put("opened", false);
					}
					if (child.getId().equals(selected.getId()))
					{
						state.put("opened", true);
						state.put("selected", true);
					}

					data.put("state", state);
				}
				children.add(data);
			}
		}
		inReq.putPageValue("json", root.toJSONString());
	}

	/**
	 * Finds the selected category from the first of "categoryid", "category-exact.value",
	 * "category.value" or "catid" that is present; null when none is given.
	 */
	public Category loadSelectedCategory(WebPageRequest inReq)
	{
		String categoryid = inReq.findValue("categoryid");
		if (categoryid == null)
		{
			categoryid = inReq.findValue("category-exact.value");
		}
		if (categoryid == null)
		{
			categoryid = inReq.findValue("category.value");
		}
		if (categoryid == null)
		{
			categoryid = inReq.findValue("catid");
		}

		if (categoryid != null)
		{
			MediaArchive mediaArchive = getMediaArchive(inReq);

			Category selected = mediaArchive.getCategory(categoryid);
			return selected;
		}
		return null;
	}

	/**
	 * Returns the top category of a team: one whose "tuteam" is the team id and whose parent is
	 * "index". When none is found, a new one is created under "index", named after the team record
	 * and saved.
	 */
	private Category getTeamRootCategory(TestBench bench, String teamid)
	{
		Searcher searcher = bench.getSearcher("category");
		Category bookroot = (Category) searcher.query().exact("tuteam", teamid).exact("parentid", "index").searchOne();
		bookroot = (Category) searcher.loadData(bookroot);
		if (bookroot == null)
		{
			//make up a new category for this team
			Data team = bench.getData("tuteam", teamid);
			bookroot = (Category) searcher.createNewData();

			bookroot.setValue("tuteam", teamid);
			bookroot.setValue("parentid", "index");
			bookroot.setName(team.getName());

			searcher.saveData(bookroot);
		}

		return bookroot;

	}

	/**
	 * Stores each uploaded file as an asset, keeping the uploaded folder layout as categories.
	 * Each file first goes to its own temp folder made from the catalog, the current time and a
	 * random UUID, so files with the same name cannot overwrite each other. Asset types, "field"
	 * values and categories are set before saving and firing "importing/assetscreated". "newasset"
	 * and "original" end up describing the last file.
	 */
	public void handleAssetUploads(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);

		AssetSearcher assetSearcher = archive.getAssetSearcher();

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		boolean unzip = Boolean.parseBoolean(inReq.findValue("unzip"));
		List<FileUploadItem> items = properties.getUploadItems();

		// Get the base category (can be null)
		String catid = inReq.getRequestParameter("category-exact.value");
		Category baseCat = (catid != null) ? archive.getCategory(catid) : null;

		for (FileUploadItem item : items)
		{
			// Keep the uploaded folder structure and create matching categories along the way
			String relPath = item.getName(); // e.g. "Assets/Logos/settlement.jpg"

			// Save to temporary first, so we can create the asset to fill it in with meta data
			String folder = "/WEB-INF/data/temp/" + bench.getCatalogId() + "/" + System.currentTimeMillis() + "-" + UUID.randomUUID() + "/";
			// File.getName keeps only the last path segment, so the temp copy is flat while
			// relPath still holds the folders.
			String pathroot = folder + new File(relPath).getName();

			// Save the uploaded file
			properties.saveFileAs(item, pathroot, inReq.getUser());
			Page page = getPageManager().getPage(pathroot);

			Asset newasset = bench.createAsset(page, new HashMap(), inReq.getUser(), null);

			// Now set the category path
			if (relPath != null && !relPath.isEmpty())
			{
				// Split non-base category
				String relDir = relPath.contains("/") ? relPath.substring(0, relPath.lastIndexOf('/')) : "";

				// If baseCat explicitly provided, prepend it
				if (baseCat != null)
				{
					relDir = baseCat.getCategoryPath() + "/" + relDir;
				}

				// Normalize (remove any double slashes)
				relDir = relDir.replaceAll("/+", "/");

				Category dest = archive.getCategorySearcher().createCategoryPath(relDir);
				newasset.addCategory(dest);
			}
			else if (baseCat != null)
			{
				// No subfolder, just add baseCat
				newasset.addCategory(baseCat);
			}
			AssetTypeManager manager = new AssetTypeManager();
			manager.setContext(inReq);
			manager.setAssetTypes(Collections.singletonList(newasset), true);
			((Searcher) assetSearcher).updateData(inReq, inReq.getRequestParameters("field"), newasset);
			archive.saveAsset(newasset);

			archive.fireMediaEvent("importing/assetscreated", inReq.getUser(), newasset);

			inReq.putPageValue("newasset", newasset);
			inReq.putPageValue("original", archive.asLinkToOriginal(newasset));
		}
	}

	/**
	 * Picks the category for an asset: "catid" or "categoryid" first, else the team root of
	 * "teamid" or "classid". A non-empty folder is added below it as a category path. A result
	 * that is not an ElasticCategory is reloaded by id after the category cache is cleared.
	 */
	private Category getCategoryForAsset(TestBench inBench, WebPageRequest inReq, String inFolder)
	{
		Category cat = null;

		String catid = inReq.getRequestParameter("catid");
		if (catid == null)
		{
			catid = inReq.getRequestParameter("categoryid");
		}
		if (catid != null)
		{
			cat = inBench.getMediaArchive().getCategory(catid);

		}
		else
		{

			String teamid = inReq.findValue("teamid");
			if (teamid == null)
			{
				teamid = inReq.findValue("classid");
			}

			if (teamid != null)
			{
				cat = getTeamRootCategory(inBench, teamid);
			}
		}

		if (inFolder.length() > 0)
		{
			// Now see if the sub folder exists
			String path = cat.getCategoryPath() + "/" + inFolder;
			cat = inBench.getMediaArchive().createCategoryPath(path);
		}

		if (!(cat instanceof ElasticCategory))
		{
			inBench.getMediaArchive().getCategoryArchive().clearCategories();
			cat = inBench.getMediaArchive().getCategory(cat.getId());

		}
		return cat;
	}

	/**
	 * Stores the learner's current class as profile value "activepod". An explicit "classid" is
	 * saved unless it is already the active pod. Without one, an existing pod is kept, and
	 * otherwise the learning group of the first course returned for the user becomes the default.
	 * Requests without a profile change nothing.
	 */
	public void setActivePod(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		UserProfile profile = inReq.getUserProfile();
		if (profile == null)
		{
			return;
		}
		String podid = inReq.findValue("classid");
		String current = inReq.getUserProfileValue("activepod");

		if (podid != null)
		{
			if (podid.equals(current))
			{
				return;
			}
			profile.setValue("activepod", podid);
			bench.getMediaArchive().getUserProfileManager().saveUserProfile(profile);
		}
		else
		{
			if (current != null)
			{
				return;
			}

			//Default to the learning group of the first course
			HitTracker courses = bench.getCoursesForUser(inReq.getUserName());
			if (courses.size() >= 1)
			{
				Data course = (Data) courses.get(0);
				String lgid = (String) course.get("learninggroup");
				if (lgid != null)
				{
					profile.setValue("activepod", lgid);
					bench.getMediaArchive().getUserProfileManager().saveUserProfile(profile);
				}
			}
		}
	}

	/**
	 * Stores the first uploaded file as an asset and returns editor upload JSON. The file is saved
	 * under a temp path of the catalog id followed directly by the current time, then the upload's
	 * file name. Catalog "cat", time 1700 and "a.png" give "/WEB-INF/data/temp/cat1700/a.png".
	 * Categories set by asset creation are replaced by the team root when a team or class is
	 * given.
	 */
	public void handleAssetUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);

		Searcher assetsearcher = bench.getSearcher("asset");

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		String questionid = inReq.findValue("questionid");

		FileUploadItem firstItem = properties.getFirstItem();
		if (firstItem == null)
		{
			return;
		}

		//Save to temporary first, so we can create the asset to fill it in with meta data
		String pathroot = "/WEB-INF/data/temp/" + bench.getCatalogId() + System.currentTimeMillis() + "/" + uploadFileName(firstItem.getName());

		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		Page page = getPageManager().getPage(pathroot);

		HashMap vals = new HashMap();
		String sourcepath = "RemoteEmbeds/" + firstItem.getName();
		Asset newasset = bench.createAsset(page, vals, inReq.getUser(), null);

		newasset.clearCategories();
		String teamid = inReq.findValue("teamid");
		if (teamid == null)
		{
			teamid = inReq.findValue("classid");
		}

		if (teamid != null)
		{
			newasset.addCategory(getTeamRootCategory(bench, teamid));
		}

		String[] fields = inReq.getRequestParameters("field");
		assetsearcher.updateData(inReq, fields, newasset);

		assetsearcher.saveData(newasset);

		JSONObject response = new JSONObject();
		response.put("uploaded", 1);
		response.put("filename", firstItem.getName());
		String originalpath = archive.asLinkToOriginal(newasset);
		// The returned link is the bench's "domainroot", the media db id and the download path of
		// the asset's original.
		String url = bench.get("domainroot") + "/" + archive.getMediaDbId() + "/services/module/asset/downloads/originals/" + originalpath;
		response.put("url", url);

		inReq.putPageValue("json", response);

	}
	
	/**
	 * Replaces the user's profile picture. The upload goes to a fixed temp file per user, becomes
	 * the original of asset "profiles/<user>/profilepic" (created and saved first if missing),
	 * metadata is read from it, and the asset id is stored as the profile's "profilepicture".
	 */
	public void handleCropperImage(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);

		Searcher assetsearcher = (Searcher) bench.getSearcher("asset");

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		
		FileUploadItem firstItem = properties.getFirstItem();
		if (firstItem == null)
		{
			return;
		}

		//Save to temporary first, so we can create the asset to fill it in with meta data
		String pathroot = "/WEB-INF/data/temp/" + inReq.getUserName() + "profileimage";

		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		Page page = getPageManager().getPage(pathroot);

	
		// Each user has one fixed source path, so a new picture replaces the original of the same
		// asset and the asset id stays the same.
		String profilepic = "profiles/" + inReq.getUserName() + "/profilepic";
		Asset asset = archive.getAssetBySourcePath(profilepic);
		if( asset != null)
		{
			ArrayList file = new ArrayList();
			file.add(page.getContentItem());
			archive.getAssetManager().replaceOriginal(asset, file);
		}
		else  
		{
			asset = archive.createAsset(profilepic);
			archive.saveAsset(asset);
			
			ArrayList file = new ArrayList();
			file.add(page.getContentItem());
			archive.getAssetManager().replaceOriginal(asset, file);
		}
		ContentItem itemFile = archive.getOriginalContent(asset);
		archive.getAssetImporter().getAssetUtilities().getMetaDataReader().updateAsset(archive, itemFile, asset);
		
		archive.saveAsset(asset);
		
		
		UserProfile prof = inReq.getUserProfile();

		prof.setValue("profilepicture", asset.getId());

		archive.saveData("userprofile", prof);
	}
	
	/**
	 * Stores an audio upload as the original of the user's single asset "userassets/<user>/audio",
	 * created on first use, so each upload replaces the previous recording. Metadata is read from
	 * the file, and the asset goes on the page as "newasset" for handleAudioResponse.
	 */
	public void handleAudioUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);

		Searcher assetsearcher = (Searcher) bench.getSearcher("asset");

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);

		
		FileUploadItem firstItem = properties.getFirstItem();
		if (firstItem == null)
		{
			return;
		}

		//Save to temporary first, so we can create the asset to fill it in with meta data
		String pathroot = "/WEB-INF/data/temp/" + inReq.getUserName() + "audio/" + uploadFileName(firstItem.getName());

		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		Page page = getPageManager().getPage(pathroot);

	
		String audiopath = "userassets/" + inReq.getUserName() + "/audio";
		Asset asset = archive.getAssetBySourcePath(audiopath);
		if( asset != null)
		{
			ArrayList file = new ArrayList();
			file.add(page.getContentItem());
			archive.getAssetManager().replaceOriginal(asset, file);
		}
		else  
		{
			asset = archive.createAsset(audiopath);
			archive.saveAsset(asset);
			
			ArrayList file = new ArrayList();
			file.add(page.getContentItem());
			archive.getAssetManager().replaceOriginal(asset, file);
		}
		ContentItem itemFile = archive.getOriginalContent(asset);
		archive.getAssetImporter().getAssetUtilities().getMetaDataReader().updateAsset(archive, itemFile, asset);
		
		archive.saveAsset(asset);

		inReq.putPageValue("newasset", asset);
	}


	/**
	 * Puts the user named by "id" on the page as the property container, the selected user and its
	 * user name; unknown or missing ids leave the page unchanged.
	 */
	public void loadSelectedUser(WebPageRequest inReq)
	{
		User user = null;
		String userName = inReq.getRequestParameter("id");
		if (userName != null)
		{
			user = (User) getUserSearcher(inReq).getUser(userName);
		}

		if (user != null)
		{
			inReq.putPageValue("propertycontainer", user);
			inReq.putPageValue("selectedUser", user);
			inReq.putPageValue("userName", user.getUserName());
		}
	}

	/**
	 * Sends the contact form mail to the fixed contact mailbox, then sends the same message again
	 * to "email.value" as a receipt when the sender gave an address. The configured subject is
	 * extended with " : " and the form's "subject.value" when present.
	 */
	public void sendContactAndReceipt(WebPageRequest inReq) throws Exception
	{
		TemplateWebEmail mail = (TemplateWebEmail) getModuleManager().getBean("templateWebEmail");
		mail.setPostMail((PostMail) getModuleManager().getBean("postMail"));
		mail.setPageManager(getPageManager());
		mail.loadSettings(inReq);

		String subjectSoFar = mail.getSubject();
		String addition = inReq.getRequestParameter("subject.value");
		if (addition != null)
		{
			subjectSoFar += " : " + addition;
		}
		mail.setSubject(subjectSoFar);
		mail.setFrom("contact@mail.example"); //TODO: Remove these from here
		mail.setTo("contact@mail.example");
		//TODO: make this attach a file
		mail.send();

		String clientEmail = inReq.getRequestParameter("email.value");
		if (clientEmail != null && !clientEmail.isEmpty())
		{
			mail.setTo(clientEmail);
			mail.send();
		}
	}

	/**
	 * Wires a template email with the mail sender and page manager; unlike sendContactAndReceipt
	 * it loads no settings and sets no addresses, leaving that to the caller.
	 */
	protected TemplateWebEmail createEmail(WebPageRequest inReq)
	{
		TemplateWebEmail email = (TemplateWebEmail) getModuleManager().getBean("templateWebEmail");
		email.setPostMail((PostMail) getModuleManager().getBean("postMail"));
		email.setPageManager(getPageManager());
		return email;
	}
}
