/*
 * Serves as the per-catalog hub for a test and learning application: it looks up beans and
 * searchers for its catalog id, reads settings, manages class and test enrolments, sends mail,
 * fires frame events and helps with assets, media links, categories and views. Most methods
 * resolve collaborators lazily through the module manager or searcher manager using the catalog
 * id, so setCatalogId and setModuleManager must be called before almost anything else. Settings
 * come from the testbenchsetting row whose id is the current mode, and getValue is overridden so
 * that generic value reads on this object also go to that row. A few collaborators (HTTP client,
 * media archive, question archive, plan archive, analytics, post mail, bench server, student
 * counter) are cached in fields after the first lookup, and the rest are fetched fresh on every
 * call.
 */
package org.elneno.testbench;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.mail.internet.InternetAddress;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.AssetImporter;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.entermediadb.authenticate.BaseAutoLogin;
import org.entermediadb.elasticsearch.ElasticHitTracker;
import org.entermediadb.elasticsearch.searchers.ElasticViewSearcher;
import org.entermediadb.email.PostMail;
import org.entermediadb.email.TemplateWebEmail;
import org.entermediadb.events.PathEventManager;
import org.entermediadb.modules.update.Downloader;
import org.entermediadb.scripts.ScriptLogger;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.openedit.BaseWebPageRequest;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.cache.CacheManager;
import org.openedit.data.BaseData;
import org.openedit.data.QueryBuilder;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.data.ViewFieldList;
import org.openedit.event.EventManager;
import org.openedit.event.WebEvent;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.Permission;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.repository.ContentItem;
import org.openedit.users.BaseUser;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.users.authenticate.PasswordGenerator;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.IntCounter;
import org.openedit.util.PathUtilities;
import org.openedit.util.RequestUtils;
import org.elneno.ai.FrameStateMachine;
import org.elneno.fsm.FrameManager;
import org.elneno.fsm.ElneNo;
import org.elneno.google.GoogleWebEmail;
import org.elneno.live.streams.LiveStreamManager;
import org.elneno.llm.LLMManager;
import org.elneno.llm.VelocityRenderUtil;
import org.elneno.store.Product;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.learninggroup.LearningGroupSearcher;
import org.elneno.testbench.pod.Pod;
import org.elneno.testbench.pod.PodManager;
import org.elneno.testbench.pod.PodSearcher;
import org.elneno.testbench.livetest.LiveTestManager;
import org.elneno.testbench.modules.StripeManager;
import org.elneno.testbench.test.TestPlanSearcher;
import org.elneno.tincan.BenchAnalytics;
import org.elneno.websocket.BenchServer;
import org.elneno.workflow.LearningManager;

public class TestBench extends BaseData implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(TestBench.class);
	/**
	 * Catalog id used to scope nearly every bean lookup, searcher, settings row and data path in
	 * this class.
	 */
	protected String fieldCatalogId;
	protected String fieldApplicationId;
	protected ModuleManager fieldModuleManager;

	protected QuestionArchive fieldQuestionArchive;
	protected SearcherManager fieldSearcherManager;

	protected TestBuilder fieldTestBuilder;

	protected File fieldTestDirectory;
	protected TestPlanArchive fieldPlanArchive;
	protected PageManager fieldPageManager;

	protected MediaArchive fieldMediaArchive;
	/**
	 * Id of the testbenchsetting row that settings are read from and written to; null means the
	 * "default" row.
	 */
	protected String fieldMode;
	/**
	 * Student-number counter, built lazily by getIntCounter and persisted to a properties file in
	 * the catalog's data folder.
	 */
	protected IntCounter fieldIntCounter;
	protected BenchAnalytics fieldBenchAnalytics;
	protected BenchServer fieldBenchServer;
	protected CacheManager fieldCacheManager;
	protected VelocityRenderUtil fieldRender;
	protected OkHttpClient fieldHttpClient;

	/**
	 * Builds one shared client on first use under a lock on this object, so concurrent first
	 * callers do not each build one. The timeouts allow 10 seconds to connect, up to an hour to
	 * read and two minutes to write.
	 */
	public OkHttpClient getHttpClient()
	{
		if (fieldHttpClient == null)
		{
			synchronized (this)
			{
				if (fieldHttpClient == null)
				{
					fieldHttpClient = new OkHttpClient.Builder()
							.connectTimeout(10, TimeUnit.SECONDS)
							.readTimeout(1, TimeUnit.HOURS)
							.writeTimeout(2, TimeUnit.MINUTES)
							.build();
				}
			}
		}

		return fieldHttpClient;
	}

	public void setHttpClient(OkHttpClient inHttpClient)
	{
		fieldHttpClient = inHttpClient;
	}

	public VelocityRenderUtil getRender()
	{
		return fieldRender;
	}

	public void setRender(VelocityRenderUtil inRender)
	{
		fieldRender = inRender;
	}

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager cacheTracker)
	{
		fieldCacheManager = cacheTracker;
	}

	/**
	 * The bench server bean is looked up globally, not per catalog, and cached after the first
	 * call.
	 */
	public BenchServer getBenchServer()
	{
		if(fieldBenchServer == null)
		{
			fieldBenchServer = (BenchServer) getModuleManager().getBean("benchServer");
		}
		return fieldBenchServer;
	}
	/**
	 * Not cached: each call asks the module manager for this catalog's learningManager bean.
	 */
	public LearningManager getLearningManager()
	{
		return (LearningManager) getModuleManager().getBean(getCatalogId(), "learningManager");
	}
	public BenchAnalytics getBenchAnalytics()
	{
		if(fieldBenchAnalytics == null)
		{
			fieldBenchAnalytics = (BenchAnalytics) getModuleManager().getBean(getCatalogId(), "benchAnalytics");
		}
		return fieldBenchAnalytics;
	}

	public QueryBuilder query(String inSearchType)
	{
		return this.getSearcher(inSearchType).query();
	}
	public void setBenchAnalytics(BenchAnalytics inBenchAnalytics)
	{
		fieldBenchAnalytics = inBenchAnalytics;
	}
	protected PostMail fieldPostMail;
	public PostMail getPostMail()
	{
		if(fieldPostMail == null)
		{
			fieldPostMail = (PostMail) getModuleManager().getBean("postMail");
		}
		return fieldPostMail;
	}
	/**
	 * Prefers the "log" page value already on the request; otherwise returns a logger that
	 * forwards info, error and debug to commons-logging under the class of the passed object. The
	 * fallback is not stored on the request, so each call without a page logger builds a new one.
	 */
	public ScriptLogger getScriptLogger(WebPageRequest inReq, Object inClass)
	{
		ScriptLogger logger = (ScriptLogger) inReq.getPageValue("log");
		if(logger == null)
		{
			logger = new ScriptLogger()
			{
				private final Log syslog = LogFactory.getLog(inClass.getClass());

				public void info(String msg)
				{
					syslog.info(msg);
				}

				public void error(String msg, Throwable ex)
				{
					syslog.error(msg, ex);
				}

				public void debug(String msg)
				{
					syslog.debug(msg);
				}
			};
		}
		return logger;
	}
	public void setPostMail(PostMail inPostMail)
	{
		this.fieldPostMail = inPostMail;
	}

	protected EventManager fieldEventManager;
	public EventManager getEventManager()
	{
		return fieldEventManager;
	}
	public void setEventManager(EventManager inEventManager)
	{
		fieldEventManager = inEventManager;
	}
	public String getMode()
	{
		// with no mode set, the settings are the "default" row
		return fieldMode == null ? "default" : fieldMode;
	}

	public void setMode(String inMode)
	{
		fieldMode = inMode;
	}

	public MediaArchive getMediaArchive()
	{
		if( fieldMediaArchive == null)
		{
			fieldMediaArchive = (org.entermediadb.asset.MediaArchive) getModuleManager().getBean(getCatalogId(),"mediaArchive");

		}
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/**
	 * Looks up a bean named after the test type plus "TestBuilder", so type "quiz" asks for
	 * "quizTestBuilder"; a null or empty type becomes "default". When no bean of that name comes
	 * back, the catalog's "defaultTestBuilder" is used instead.
	 */
	public TestBuilder getTestBuilder(String testType)
	{
		if(testType == null || testType.equals(""))
		{
			testType = "default";
		}

		TestBuilder builder = (TestBuilder)getModuleManager().getBean(getCatalogId(),testType + "TestBuilder");
		if(builder == null)
		{
			builder = (TestBuilder) getModuleManager().getBean(getCatalogId(), "defaultTestBuilder");
		}
		return builder;
	}

	public void setTestBuilder(TestBuilder inTestBuilder)
	{
		fieldTestBuilder = inTestBuilder;
	}



	/**
	 * Question categories use their own search type, "questioncategory", not the media archive's
	 * asset categories.
	 */
	public CategorySearcher getCategorySearcher()
	{
	  return (CategorySearcher)getSearcher("questioncategory");

	}

	public QuestionArchive getQuestionArchive()
	{
	  if (fieldQuestionArchive == null )
	  {
		fieldQuestionArchive = (QuestionArchive)getModuleManager().getBean(getCatalogId(),"testquestionArchive");

	  }
	  return fieldQuestionArchive;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}


	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
	public String getEngineMarker()
	{
		return "engine-marker-v1";
	}
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}


	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}


	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager searcherManager)
	{
		fieldSearcherManager = searcherManager;
	}



	public String getTestBenchHome()
	{
		return "/" + getCatalogId();
	}

	/**
	 * Cast from the catalog's "question" searcher; the configured searcher must be a
	 * QuestionSearcher or this throws ClassCastException.
	 */
	public QuestionSearcher getQuestionSearcher()
	{
		return (QuestionSearcher)getSearcherManager().getSearcher(getCatalogId(), "question");
	}


	public TestSearcher getTestSearcher()
	{
		return (TestSearcher)getSearcherManager().getSearcher(getCatalogId(), "test");
	}


	/**
	 * The first argument names the builder type passed to getTestBuilder, so null or an unknown
	 * type builds through the default builder.
	 */
	public Test buildTest(String inString, TestPlan inStructions, User inUser, Data extradetails) throws Exception
	{
		return getTestBuilder(inString).createTest(this,inStructions,inUser, extradetails);
	}

	/**
	 * The test's own user is passed as the saving user.
	 */
	public void saveTest(Test inTest)
	{
		this.getTestSearcher().saveData(inTest, inTest.getUser() );
	}

    public Test loadTest(String inTestId,String inUser)
	{
		return (Test)this.getTestSearcher().searchById(inTestId );
	}

    public Test loadTest(String inTestId)
	{
		return (Test)this.getTestSearcher().searchById(inTestId );
	}


	public TestManager getTestArchive()
	{
		return getTestSearcher().getTestManager();
	}

	/**
	 * Saves each question in list order through the question archive; the first failure stops the
	 * loop and leaves the later questions unsaved.
	 */
	public void saveQuestions(List inQuestionsToSave) throws Exception {
		for (Iterator iterator = inQuestionsToSave.iterator(); iterator.hasNext();)
		{
			Question question = (Question) iterator.next();
			getQuestionArchive().saveQuestion(question);
		}
	}

	/**
	 * Any searcher exception is rethrown wrapped in OpenEditException, so callers need not declare
	 * checked exceptions.
	 */
	public Question getQuestion(String  inId)
	{
		try {
			return (Question)getQuestionSearcher().searchById( inId );
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
	}

	/**
	 * Returns null for a null category but an empty list when the search has no tracker. Each hit
	 * is reloaded by id as a full Question; hits that fail to load are logged and skipped rather
	 * than added as null.
	 */
	public List getQuestionsInCategory(Category inCategory) throws Exception
	{
		if ( inCategory == null)
			return null;

		List assets = new ArrayList();
		SearchQuery q = getQuestionSearcher().createSearchQuery();
		q.addMatches("category", inCategory.getId());
		HitTracker hits = getQuestionSearcher().search(q);
		if (hits == null)
			return assets;
		for (Iterator it = hits.iterator(); it.hasNext();) {
			Data doc = (Data) it.next();
			String id = doc.get("id");
			Question asset = getQuestion(id);
			if (asset != null)
				assets.add(asset);
			else
				log.info("Cannot find asset with id " + id);
		}
		return assets;
	}

	public Category getCategory(String inCatid)
	{
		if( inCatid == null) return null;
	  return getCategorySearcher().getCategory(inCatid);
	}

	/**
	 * Resolves "/<catalogId>" through the page manager bean's repository to an absolute file path
	 * and caches it, so later catalog changes are not reflected.
	 */
	public File getTestDirectory()
	{
		if( fieldTestDirectory == null)
		{
			PageManager manager = (PageManager) getModuleManager().getBean("pageManager");
			ContentItem item = manager.getRepository().get("/"+getCatalogId());
			fieldTestDirectory = new File(item.getAbsolutePath());
		}
		return fieldTestDirectory;
	}




	/**
	 * Two places are tried in order: a per-question folder named by the question id holding
	 * questionimage.jpg, then the file named in the question's "questionimage" field. The first
	 * that exists wins; null if neither exists.
	 */
	public String getQuestionImage(Question question)
	{
		if( question == null)
		{
			return null;
		}

		String questionpath = "/" + getCatalogId() + "/data/questions/images/" + question.getId() + "/questionimage.jpg";
		Page questionpage = getPageManager().getPage(questionpath);
		if(questionpage.exists() )
		{
			return questionpath;
		}

		String questionimage = question.get("questionimage");
		questionpath = "/" + getCatalogId() + "/data/questions/images/" + questionimage;
		questionpage = getPageManager().getPage(questionpath);
		if(questionpage.exists() )
		{
			return questionpath;
		}
		return null;
	}

	/**
	 * Only the question's default category is considered. The second fallback looks under the
	 * catalog's /images folder, not under data/categories/images like the first.
	 */
	public String getCategoryImage(Question question)
	{
		if( question == null)
		{
			return null;
		}
		if (question.getDefaultCategory() != null) {
			String questionpath = "/" + getCatalogId() + "/data/categories/images/" + question.getDefaultCategory().getId() + "/questionimage.jpg";
			Page questionpage = getPageManager().getPage(questionpath);
			if(questionpage.exists() )
			{
				return questionpath;
			}
			String questionimage = question.getDefaultCategory().get("categoryimage");
			questionpath = "/" + getCatalogId() + "/images/" + questionimage;
			questionpage = getPageManager().getPage(questionpath);
			if(questionpage.exists() )
			{
				return questionpath;
			}
		}
		return null;
	}

	/**
	 * Same lookup order as getQuestionImage but keyed by the response id and its "responseimage"
	 * field; a missing field returns null before the second lookup.
	 */
	public String getResponseImage(Response response)
	{
		if( response == null)
		{
			return null;
		}

		String questionpath = "/" + getCatalogId() + "/data/questions/images/" + response.getId() + "/questionimage.jpg";
		Page questionpage = getPageManager().getPage(questionpath);
		if(questionpage.exists() )
		{
			return questionpath;
		}

		String questionimage = response.get("responseimage");
		if( questionimage == null)
		{
			return null;
		}
		questionpath = "/" + getCatalogId() + "/data/questions/images/" + questionimage;
		questionpage = getPageManager().getPage(questionpath);
		if(questionpage.exists() )
		{
			return questionpath;
		}
		return null;
	}

	public TestPlanArchive getTestPlanArchive()
	{
	  if ( fieldPlanArchive == null )
	  {
		fieldPlanArchive = (TestPlanArchive)getModuleManager().getBean(getCatalogId(),"testPlanArchive");

	  }
	  return fieldPlanArchive;
	}

	public LearningGroupSearcher getLearningGroupSearcher()
	{
		return (LearningGroupSearcher)getSearcherManager().getSearcher(getCatalogId(), "learningGroup");
	}

	public LearningGroup getLearningGroup(String inString)
	{
		return getLearningGroupSearcher().loadLearningGroup(inString);
	}

	public PodSearcher getPodSearcher()
	{
		return (PodSearcher)getSearcherManager().getSearcher(getCatalogId(), "pod");
	}

	public Pod getPod(String inId)
	{
		return getPodSearcher().loadPod(inId);
	}

	public PodManager getPodManager()
	{
		return (PodManager)getModuleManager().getBean(getCatalogId(), "podManager");
	}

	public TestPlan getTestPlan(String inId)
	{
	  return getTestPlanArchive().getTestPlan(inId);
	}

	public String getApplicationId()
	{
		return fieldApplicationId;
	}

	public void setApplicationId(String applicationId)
	{
		this.fieldApplicationId = applicationId;
	}

	/**
	 * Same as get, with the result cast to String.
	 */
	public String getProperty(String inKey)
	{
		return (String)get(inKey);
	}
	/**
	 * Reads the key from the settings row whose id is the current mode, so switching mode switches
	 * the whole settings set; null when that row does not exist.
	 */
	public String get(String inKey)
	{
		String mode = getMode();
		if( mode == null)
		{
			mode = "default";
		}
		Data target = getSearcherManager().getData(getCatalogId(), "testbenchsetting",mode);
		if(target != null)
		{
			String string = target.get(inKey);
			return string;
		}
		return null;
	}


	/**
	 * Decides whether a test node is shown. It is shown when there is no plan, no question, no
	 * "planentry" value, no permission of that name on the plan's XML page, or a permission with
	 * no root filter. Otherwise the filter is evaluated on a copy of the request pointed at the
	 * plan page, with the node put into both requests so the filter can read it.
	 */
	public boolean showEntry(WebPageRequest inReq,TestPlan plan,TestNode inNode)
	{
		if(plan == null)
		{
			return true;
		}
		if(inNode.getQuestion() == null)
		{
			return true;
		}
		String path = "/WEB-INF/data/" + getCatalogId() + "/testplans/" + plan.getId() + ".xml";
		String planentry = (String) inNode.get("planentry");
		if(planentry != null)
		{
			inReq.putPageValue("node", inNode);
			Page linkpage = getPageManager().getPage(path, inReq.getUser() != null);
			Permission filter = linkpage.getPermission(planentry);
			if(filter != null)
			{
				  if (filter.getRootFilter() == null)
				  {
					return true;
				  }

				  WebPageRequest req = inReq.copy(linkpage);

				  req.putPageValue("node", inNode);
				  boolean value = filter.passes(req );
				  return value;
			}
			return true;
		}
		return true;
	}
	/**
	 * Submission is blocked only by a node that is visible per showEntry, whose question has
	 * required=true, and that has no response; null nodes and nodes without a question are
	 * skipped.
	 */
	public boolean canSubmit( WebPageRequest inReq,Test inTest )
	{
		for (Iterator iterator = inTest.getNodes().iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			if(node == null)
			{
				continue;
			}
			if(node.getQuestion() == null)
			{
				continue;
			}

			if (showEntry(inReq, inTest.getTestPlan(), node))
			{
				if (node.getQuestion().getBoolean("required"))
				{
					if (!node.hasResponse())
					{
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Upserts the studentclasses row for this user and group. The id is always userid-groupid, so
	 * user "u1" in group "g7" becomes "u1-g7". Extra properties are applied after the fixed fields
	 * and can override them; the map must not be null. Afterwards the cached student list for that
	 * group is dropped and the user gets a student number if they lack one.
	 */
	public void addUserToClass(String userid,String learningGroupId, String role,HashMap extraproperties)
	{
		if( userid == null)
		{

			return;
		}

		Searcher studentclasses = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Data record = studentclasses.query().exact("userprofile", userid).exact("learninggroup",learningGroupId).searchOne();
		if( record == null)
		{
			 record = studentclasses.createNewData();
		}
		record.setSourcePath(learningGroupId);
		record.setId(userid + "-" + learningGroupId);
		record.setProperty("userprofile", userid);
		record.setProperty("learninggroup", learningGroupId);
		record.setProperty("grouprole", role);
		record.setValue("addeddate",new Date() );
		for (Iterator iterator = extraproperties.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			Object val = extraproperties.get(key);
			record.setValue(key,val);
		}
		studentclasses.saveData(record, null);
		getMediaArchive().getCacheManager().remove(getCatalogId() + "studentlist", "studentlist" + learningGroupId);

		assignStudentNumber(userid);

	}

	/**
	 * Upserts the usertests row for user and test plan. The added date is set only on a new row,
	 * extra properties may be null, and the "testadded" general event fires only when the row was
	 * newly created, so re-adding a user changes the role silently.
	 */
	public void addUserToTest(String userid,String inTestId, String role,HashMap extraproperties)
	{
		if( userid == null)
		{

			return;
		}

		Searcher studentclasses = getSearcherManager().getSearcher(getCatalogId(), "usertests");
		Data record = studentclasses.query().exact("userid", userid).exact("testplan",inTestId).searchOne();
		boolean newrecord = false;
		if( record == null)
		{
			 record = studentclasses.createNewData();
			 newrecord = true;
			 record.setValue("addeddate",new Date() );
		}
		record.setSourcePath(inTestId);
		record.setProperty("userid", userid);
		record.setProperty("testplan", inTestId);
		record.setProperty("testrole", role);

		if ( extraproperties != null) {
			for (Iterator iterator = extraproperties.keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				Object val = extraproperties.get(key);
				record.setValue(key,val);
			}
		}
		
		studentclasses.saveData(record, null);
		
		if (newrecord) {
			getMediaArchive().fireGeneralEvent(null, "usertests", "testadded", record.getProperties() );
		}

	}
	
	/**
	 * Passes an empty map so the four-argument version can iterate it without a null check.
	 */
	public void addUserToClass(String userid,String learningGroupId, String role)
	{
		addUserToClass(userid, learningGroupId, role,new HashMap());

	}

	/**
	 * Does nothing when there is no matching row; the cached student list is cleared only after a
	 * real delete.
	 */
	public void removeUserFromClass(String userid, String learningGroupId)
	{
		Searcher studentclasses = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Data record = studentclasses.query().exact("userprofile", userid).exact("learninggroup",learningGroupId).searchOne();
		if( record != null)
		{
			studentclasses.delete(record,null);
			getMediaArchive().getCacheManager().remove(getCatalogId() + "studentlist", "studentlist" + learningGroupId);
		}
	}

	/**
	 * Assigns a number only when the user record exists and has no studentid yet, so repeated
	 * calls keep the first number.
	 */
	public void assignStudentNumber(String inUserid)
	{
		Searcher searcher = getSearcherManager().getSearcher(getCatalogId(),"user");
		Data userprofile = (Data) searcher.searchById(inUserid);
		if( userprofile != null)
		{
			if( userprofile.get("studentid") == null)
			{
				userprofile.setProperty("studentid", nextStudentNumber() );
				searcher.saveData(userprofile, null);
			}
		}
	
	}

	/**
	 * Lists grouptest rows for the course, matched on the "learningGroup" field.
	 */
	public HitTracker getTestPlansForCourse(String inCourseId)
	{
		Searcher studentclasses = getSearcherManager().getSearcher(getCatalogId(), "grouptest");
		HitTracker hits = studentclasses.query().exact("learningGroup", inCourseId).search();
		return hits;
	}

	public String getSetting(String inId)
	{
		Data settings = getSearcherManager().getData(getCatalogId(),"testbenchsetting",getMode());
		if( settings != null)
		{
			return (String)settings.get(inId);
		}
		return null;
	}

	/**
	 * Missing rows and missing keys both yield false, since Boolean.parseBoolean(null) is false;
	 * only a case-insensitive "true" yields true.
	 */
	public boolean isSettingTrue(String inId)
	{
		Data settings = getSearcherManager().getData(getCatalogId(),"testbenchsetting",getMode());
		if( settings != null)
		{
			return Boolean.parseBoolean( settings.get(inId) );
		}
		return false;
	}
	public boolean is(String inId)
	{
		return isSettingTrue(inId);
	}
	public boolean isTrue(String inId)
	{
		return isSettingTrue(inId);
	}
	/**
	 * The searcher is fetched before the null check, but a null user still returns null rather
	 * than an empty tracker.
	 */
	public HitTracker getCoursesForUser(String inUser)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		if(inUser == null)
		{
			return null;
		}
		HitTracker hits = classlist.query().match("userprofile",inUser).search();
		return hits;
	}

	/**
	 * True only when a studentclasses row ties this user to the group with the "instructor" role.
	 */
	public boolean checkInstructor(User user, String courseGroup)
	{
		if( user == null)
		{
			return false;
		}
		HitTracker hits = getSearcherManager().getSearcher(getCatalogId(), "studentclasses").query().exact("grouprole", "instructor").exact("userprofile", user.getId()).exact("learninggroup", courseGroup).search();
		return hits.size() > 0;

	}

	public Searcher getSearcher(String inSearchType)
	{
		return getSearcherManager().getSearcher(getCatalogId(),inSearchType);
	}

	public Data getData(String inSearchType, String inId)
	{
		return getSearcherManager().getData(getCatalogId(), inSearchType, inId);
	}
	public Data getCachedData(String inSearchType, String inId)
	{
		return getMediaArchive().getCachedData(inSearchType, inId);
	}

	public HitTracker getList(String inSearchType)
	{
		return getSearcherManager().getList(getCatalogId(), inSearchType);
	}

	/**
	 * Filters on user and plan, optionally on course and class, sorted newest first; returns the
	 * first hit or null. Completed tests are not excluded here, unlike the two-argument overload.
	 */
	public Data findResumableTest(String inUser, String inCourse,String inClass, String inPlanId)
	{
		TestSearcher searcher = (TestSearcher)getSearcher("test");
		SearchQuery query = searcher.createSearchQuery();
		query.addMatches("user", inUser);
		query.addMatches("plan", inPlanId);
		query.addSortBy("dateDown");
		if ( inCourse != null)
			query.addMatches("course",inCourse);
		if( inClass != null)
			query.addMatches("class",inClass);
		HitTracker hits = searcher.search(query);
		if (hits.size() > 0)
		{
			return (Data)hits.get(0);
		}
		return null;
	}

	/**
	 * Built once under a lock on this object. The counter file's parent folders are created first
	 * so the counter can write its file on first increment.
	 */
	protected IntCounter getIntCounter()
	{
		if( fieldIntCounter == null)
		{
			synchronized(this)
			{
				if( fieldIntCounter == null)
				{
					fieldIntCounter = new IntCounter();
					fieldIntCounter.setLabelName("idCount");
					String path = null;
					path = "/WEB-INF/data/" + getCatalogId() + "/studentcounter.properties";
					Page prop = getPageManager().getPage(path);
					File file = new File(prop.getContentItem().getAbsolutePath());
					file.getParentFile().mkdirs();
					fieldIntCounter.setCounterFile(file);
				}
			}
		}
		return fieldIntCounter;
	}

	/**
	 * Synchronized so two callers cannot format the same increment at once. The number is a
	 * leading letter O plus the count padded with zeros to six digits: count 42 gives "O000042"; a
	 * seven-digit count gets no padding.
	 */
	public synchronized String nextStudentNumber()
	{
		StringBuffer id = new StringBuffer();
		id.append("O");
		int count = getIntCounter().incrementCount();
		String countString = String.valueOf(count);
		int zeros = 6 - countString.length();
		for (int i = 0; i < zeros; i++)
		{
			id.append("0");
		}
		id.append(countString);
		return id.toString();
	}

	/**
	 * Cap minus the number of rows with role "student" in the group; it goes negative when the
	 * group is over its cap.
	 */
	public int getRemainingCap(String inLearningGroup)
	{
		LearningGroup group = getLearningGroup(inLearningGroup);
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		HitTracker hits = classlist.query().match("learninggroup", inLearningGroup).match("grouprole", "student").search();
		return group.getCap() - hits.size();
	}
	public int getRemainingCap(LearningGroup inLearningGroup)
	{
		return getRemainingCap(inLearningGroup.getId());
	}
	public UserManager getUserManager()
	{
		return (UserManager) getModuleManager().getBean(getCatalogId(),"userManager");
	}

	/**
	 * Strips markup by parsing with Jsoup and keeping only the text; null gives an empty string.
	 */
	public String clean(String inFragment)
	{
		if(inFragment == null)
		{
			return "";
		}
		return Jsoup.parse(inFragment).text();
	}

	/**
	 * The length test uses the raw fragment, markup included, so a short fragment returns its full
	 * cleaned text. Longer ones are cut at whole words: with length 10 and text "one two three",
	 * "one " and "two " fit (8 chars), "three" would make 13, so "one two " is returned with its
	 * trailing space.
	 */
	public String clean(String inFragment,int length)
	{
		if(inFragment == null)
		{
			return "";
		}
		int length2 = inFragment.length();
		if( length2 > length)
		{
			String text = Jsoup.parse(inFragment).text();
			StringBuffer buffer = new StringBuffer();
			String[] words = text.split("\\s+" );
			for (int i = 0; i < words.length; i++)
			{
				String nextword = words[i];
				if( buffer.length() + nextword.length() > length)
				{
					return buffer.toString();
				}
				buffer.append(nextword);
				buffer.append(" ");

			}
			return buffer.toString();
		}
		return clean(inFragment);
	}

    /**
     * Collects groups named in the product's classlist first, then every group sharing its
     * classtemplate in startdate order, skipping any already collected. Null product gives null;
     * no matches give an empty list.
     */
    public ArrayList getClassesForProduct(Product p)
    {
    	if( p == null)
    	{
    		return null;
    	}
        List classes = (List) p.getValues("classlist");
        ArrayList groups = new ArrayList();
        if (classes != null) {
            for (Iterator iterator = classes.iterator(); iterator.hasNext();) {
                String classid = (String) iterator.next();
                LearningGroup g = getLearningGroup(classid);
                if (g != null) {
                    groups.add(g);
                }
            }
        }
        String classtemplate = (String) p.get("classtemplate");
        if (classtemplate != null && classtemplate.trim().length() > 0) {
            Searcher groupsearcher = getLearningGroupSearcher();

            HitTracker bytemplate = groupsearcher.query().match("classtemplate", classtemplate).sort("startdate").search();

            for (Iterator iterator = bytemplate.iterator(); iterator.hasNext();) {
                Data target = (Data) iterator.next();
                LearningGroup g = getLearningGroup(target.getId());
              if( g != null)
              {
                  if (!groups.contains(g)) {
                      groups.add(g);
                  }
              }
            }
        }
        return groups;
    }

    /**
     * Renders the admin welcome template under the application id through a virtual request for
     * the user. The template context gets the user as "target", the message and the user's
     * decrypted password. Calling getMediaArchive first loads and caches the archive bean. Any
     * failure is rethrown as OpenEditException.
     */
    public void sendWelcomeEmail(User inUser,String inMessage)
    {
       try
       {
	       	 getMediaArchive();
	
	         String templatepage = "/" + getApplicationId() + "/views/modules/user/edit/admin/welcometemplate.html";
	         RequestUtils rutil = (RequestUtils)getModuleManager().getBean("requestUtils");
	         BaseWebPageRequest context  = (BaseWebPageRequest)rutil.createVirtualPageRequest(templatepage,  inUser, null);
	         TemplateWebEmail mailer = getPostMail().getTemplateWebEmail();
	         mailer.loadSettings(context);
	
	         mailer.setMailTemplatePath(templatepage);
	
	         context.putPageValue("target",inUser);
	 		 context.putPageValue("message",inMessage);
	 		
			 context.putPageValue("password", getUserManager().decryptPassword(inUser) );
	
				InternetAddress recipient = new InternetAddress();
				recipient.setAddress(inUser.getEmail());
				recipient.setPersonal(inUser.toString());
				mailer.setRecipient(recipient);
				
				mailer.send();
	
	
	       }
       catch(Exception ex)
       {
         throw new OpenEditException(ex);
       }
	}

	public void sendEmail(final User inUser,final WebPageRequest inReq,final String inSubject)
	{
		sendEmail(inUser, inReq, inSubject,null);
	}

	public void sendEmail(final User inUser,final WebPageRequest inReq,final String inSubject,final List attachments)
	{
		sendEmail(inUser, inReq, inSubject,attachments,null);
	}


	/**
	 * The template path comes from the request's "emaillayout" value and the request copy is made
	 * on the calling thread; the send itself runs on a new single-thread executor, so this returns
	 * at once and send errors surface only on that worker thread. Recipients are the user's email
	 * plus email2 and email3 when present, then the profile's accounts-payable and email2
	 * addresses, which use the address as display name.
	 */
	public void sendEmail(final User inUser,final WebPageRequest inReq,final String inSubject,final List attachments, final String BCC)
	{
		MediaArchive archive = getMediaArchive();

		final String templatepage = (String) inReq.findValue("emaillayout");

		final WebPageRequest context = inReq.copy( archive.getPageManager().getPage(templatepage) );
		Executors.newSingleThreadExecutor().execute( new Runnable(){

			@Override
			public void run()
			{
				try
				{
					// A sender whose user setting googlemail is "send" or "draft" sends, or saves a draft, through their Gmail
					String googlemail = inReq.getUser() != null ? inReq.getUser().get("googlemail") : null;
					TemplateWebEmail mailer = googlemail != null ? new GoogleWebEmail(TestBench.this, inReq.getUser()) : getPostMail().getTemplateWebEmail();
					if (googlemail != null)
					{
						((GoogleWebEmail) mailer).setDraftMode("draft".equals(googlemail));
					}
					mailer.loadSettings(context);
		
					mailer.setMailTemplatePath(templatepage);
					mailer.setSubject(inSubject);
					if(attachments != null)
					{
						mailer.setFileAttachments(attachments);
					}
		
					context.putPageValue("target",inUser);
		
		
					ArrayList<InternetAddress> recipients = new ArrayList();
					InternetAddress recipient = new InternetAddress();
					recipient.setAddress(inUser.getEmail());
					recipient.setPersonal(inUser.toString());
					recipients.add(recipient);
					
					if (inUser.get("email2") != null)
					{
						recipient = new InternetAddress();
						recipient.setAddress(inUser.get("email2"));
						recipient.setPersonal(inUser.toString());
						recipients.add(recipient);
					}
					if (inUser.get("email3") != null)
					{
						recipient = new InternetAddress();
						recipient.setAddress(inUser.get("email3"));
						recipient.setPersonal(inUser.toString());
						recipients.add(recipient);
					}

					UserProfile profile = getMediaArchive().getUserProfile(inUser.getId());
					if( profile != null)
					{
						if (profile.get("emailaccountspayable") != null)
						{
							recipient = new InternetAddress();
							recipient.setAddress(profile.get("emailaccountspayable"));
							recipient.setPersonal(profile.get("emailaccountspayable"));
							recipients.add(recipient);
						}
						if (profile.get("email2") != null)
						{
							recipient = new InternetAddress();
							recipient.setAddress(profile.get("email2"));
							recipient.setPersonal(profile.get("email2"));
							recipients.add(recipient);
						}
					}

					mailer.setRecipients(recipients);
					
					if( BCC != null)
					{
						mailer.setBCC(BCC);
					}
		
					mailer.send();
				}
				catch (OpenEditException e)
				{
					throw e;
				}
				catch (UnsupportedEncodingException e)
				{
					throw new OpenEditException(e);
				}
			}
		});
	}

    /**
     * Clears plan and learning group caches first, then media archive data, caches and property
     * details, and finally the global path event manager.
     */
    public void clearCaches()
    {
    	getTestPlanArchive().clear();
    	getLearningGroupSearcher().clear();

    	getMediaArchive().clearAll();
        getMediaArchive().clearCaches();
        getMediaArchive().getPropertyDetailsArchive().clearCache();
        PathEventManager manager = (PathEventManager) getModuleManager().getBean("pathEventManager");
        manager.clear();
    }

	/**
	 * Scoped to this catalog, unlike getBean calls on the module manager that omit the catalog id.
	 */
	public Object getBean(String inBean)
	{
		return getModuleManager().getBean(getCatalogId(), inBean);
	}

	/**
	 * Only updates an existing settings row for the current mode; when that row is missing the
	 * value is silently dropped.
	 */
	public void saveSetting(String inKey,Object inValue)
	{
		Data settings = getSearcherManager().getData(getCatalogId(),"testbenchsetting",getMode());
		if( settings != null)
		{
			settings.setValue(inKey, inValue);
			getMediaArchive().saveData("testbenchsetting", settings);
		}

	}

	/**
	 * Casts the stored value to Date, so the setting must hold a Date object rather than a string.
	 */
	public Date getDateSetting(String inId)
	{
		Data settings = getSearcherManager().getData(getCatalogId(),"testbenchsetting",getMode());
		if( settings != null)
		{
			return (Date)settings.getValue(inId);
		}
		return null;
	}

	/**
	 * A "domainroot" setting wins; otherwise the "siteroot" page property of the application's
	 * index page is used, and failing that a fixed local default.
	 */
	public String getSiteRoot()
	{
		String serverroot = getSetting("domainroot");
		if( serverroot != null)
		{
			return serverroot;
		}
		String root = "http://localhost:8080";
		PageProperty property = getPageManager().getPage("/" + getApplicationId() + "/index.html").getPageSettings().getProperty("siteroot");
		if (property != null)
		{
			root = property.getValue();
		}
		return root;
	}
	/**
	 * Idempotent link: an existing classactivities row for the group and plan is re-saved
	 * unchanged instead of duplicated.
	 */
	public void addActivityToGroup(LearningGroup inGroup,TestPlan inPlan)
	{
		Searcher modactivities = getSearcher("classactivities");
		Data data = modactivities.query().exact("learninggroup", inGroup.getId()).exact("testplan", inPlan.getId()).searchOne();
		if (data == null)
		{
			data = modactivities.createNewData();
			data.setValue("learninggroup", inGroup.getId());
			data.setValue("testplan", inPlan.getId());
		}
		modactivities.saveData(data);

	}
	/**
	 * Same upsert as the group overload but keyed on the pod id.
	 */
	public void addActivityToGroup(Pod inPod,TestPlan inPlan)
	{
		Searcher modactivities = getSearcher("classactivities");
		Data data = modactivities.query().exact("pod", inPod.getId()).exact("testplan", inPlan.getId()).searchOne();
		if (data == null)
		{
			data = modactivities.createNewData();
			data.setValue("pod", inPod.getId());
			data.setValue("testplan", inPlan.getId());
		}
		modactivities.saveData(data);
	}
	/**
	 * Falls back to 0.7 when getDouble gives null for "passmark".
	 */
	public Double getDefaultPassmark()
	{
		Double passmark = getDouble("passmark");
		if(passmark == null)
		{
			passmark = 0.7;
		}
		return passmark;
	}
	public void fireFrameEvent(User inUser, String inVerb, Data inData, String inSearchType) {
		fireFrameEvent(null, inUser, inVerb, inData, inSearchType, null, false);
	}

	public void fireFrameEvent(WebPageRequest inReq, User inUser, String inVerb, Data inData, String inSearchType) {
		fireFrameEvent(inReq, inUser, inVerb, inData, inSearchType, null, false);
	}


	public void fireFrameEvent(User inUser, String inVerb, Data inData, String inSearchType, Map inExtraDetails)
	{
		fireFrameEvent(null, inUser, inVerb, inData, inSearchType, inExtraDetails, false);
	}

	public void fireFrameEvent(WebPageRequest inReq, User inUser, String inVerb, Data inData, String inSearchType, Map inExtraDetails)
	{
		fireFrameEvent(inReq, inUser, inVerb, inData, inSearchType, inExtraDetails, false);
	}

	/*
	* When immediate is set, the event carries an "immediate" property.
	*/
	public void fireFrameEvent(WebPageRequest inReq, User inUser, String inVerb, Data inData, String inSearchType, Map inExtraDetails, boolean immediate)
	{
		// A true "skipstatement" value on the request suppresses the event entirely.
		if( inReq != null) 
		{
			String skipStatement = inReq.findValue("skipstatement");
			if(Boolean.parseBoolean(skipStatement )) 
			{
			return;
			}
		}
		
		WebEvent source = null;
		if( inReq != null)
		{
			source = (WebEvent) inReq.getPageValue("webevent"); 
		}

		// The event inherits "asyncframe" from any web event already on the request and, when
		// present, the request's fsm and frame page values.
		WebEvent event = new WebEvent();
		if (source != null) {
			event.setValue("asyncframe", source.getValue("asyncframe"));
		}
		if( inReq != null) 
		{
			FrameStateMachine fsm = (FrameStateMachine) inReq.getPageValue("fsm");
			event.setValue("fsm", fsm);
		}
		if( inReq != null) 
		{
			ElneNo frame = (ElneNo) inReq.getPageValue("frame");
			if( frame != null )
			{
				event.setValue("frame",frame);
				event.setValue("frameid", frame.getId());
			}
		}
		
		event.setSearchType(inSearchType);
		event.setUser(inUser);
		event.setOperation(inVerb);
		event.setSource(inData);
		event.setCatalogId(getCatalogId());
		// "dataid" starts as the data id; later steps can replace it, since extra details are
		// merged after it and a frame's path overrides it.
		if (inData != null)
		{
			event.setSourcePath(inData.getSourcePath());
			event.setProperty("dataid", inData.getId());
		}
		
		event.setValue("data",inData);
		if (immediate) {
			event.setProperty("immediate", "true");
		}
		if (inExtraDetails != null)
		{
			event.getProperties().putAll(inExtraDetails);
		}
		if (inData != null)
		{
			if (event.getName() == null)
			{
				event.setName(inData.getName());
			}
		}
		// Plan and test keys are set after the extra details are merged, so they override any
		// same-named extras.
		if (inData instanceof TestPlan) {
			event.setProperty("testplan",inData.getId());
		}
		if (inData instanceof Test) {
			event.setProperty("testid",inData.getId());
			event.setProperty("learningGroup", inData.get("class") );
			event.setProperty("course", inData.get("course") );
			event.setProperty("testplan", inData.get("plan"));
		}
		
		if (inData instanceof ElneNo) {
			event.setProperty("dataid",((ElneNo) inData).getFramePath() );
		}

		// Only when nothing above set "dataid" does the extras map's "dataid" get a second chance.
		if ( event.get("dataid") == null && inExtraDetails != null)
		{
			event.setProperty("dataid",(String) inExtraDetails.get("dataid") );			
		}

		
		if( log.isInfoEnabled() ) {
			log.info("fireFrameEvent " + inSearchType + ":" + inVerb
					+ " origin=" + eventOrigin()
					+ " source=" + (inData == null ? "null" : inData.getId())
					+ " fsm=" + (event.getValue("fsm") == null ? "null" : "yes")
					+ " webevent=" + (source == null ? "null" : "yes")
					+ " asyncframe=" + event.getValue("asyncframe") );
		}
		getEventManager().fireEvent(event);
	}
	
	// Names the first caller outside this class and the JDK
	protected String eventOrigin()
	{
		for (StackTraceElement frame : new Throwable().getStackTrace())
		{
			String cls = frame.getClassName();
			if (cls.startsWith("org.elneno.testbench.TestBench")
				|| cls.startsWith("java."))
			{
				continue;
			}
			return cls.substring( cls.lastIndexOf('.') + 1) + "." + frame.getMethodName();
		}
		return "?";
	}
	
	/**
	 * Uses the server's default time zone.
	 */
	public String getYear()
	{
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy");
		return format.format(  now );
	}	
	
	public String getTodaysDate() {
		Date now = new Date();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		return format.format(  now );
	}
	
	/**
	 * Treats the input as seconds and formats it as hours, minutes and seconds: 3725 becomes
	 * 3725000 ms and then "01:02:05". Hours are not wrapped into days. Null or empty gives null,
	 * and a non-numeric string gives "NaN: " followed by the input.
	 */
	public String getFriendlyTimePeriod(Object inTimePeriod) 
	{
		Long value = null;
		if (inTimePeriod == null) {
			return null;
		} else if (inTimePeriod instanceof Long) {
			value = (Long) inTimePeriod;
		} else if (inTimePeriod instanceof String) {
			String timePeriod = (String) inTimePeriod;
			if (timePeriod.length() == 0) {
				return null;
			}
			try {
				value = Long.valueOf(timePeriod);
			} catch (NumberFormatException e) {
				e.printStackTrace();
				return "NaN: " + timePeriod;
			}
		} else if (inTimePeriod instanceof Integer) {
			value = (long) ((Integer) inTimePeriod).intValue();
		}
		value = value*1000;
		String friendly2 = DurationFormatUtils.formatDuration(value, "HH':'mm':'ss");
		return friendly2;
	}
	
	// Finds the latest test for the user and plan that is not complete
	public Data findResumableTest(String userid, String inTestPlan) 
	{
		TestSearcher searcher = getTestSearcher();
		Data test = searcher.query().match("user", userid).match("plan", inTestPlan).not("status", "complete").sort("dateDown").searchOne();
		
		return test;
	}
	
	// Returns an existing test for the userid even if its been completed
	public Data findExistingTest(String userid, String inTestPlan) 
	{
		TestSearcher searcher = getTestSearcher();
		Data test = searcher.query().match("user", userid).match("plan", inTestPlan).sort("dateDown").searchOne();
		
		return test;
	}

	public String getOriginalDownloadUrl(Asset inAsset) {
		MediaArchive archive = getMediaArchive();
		// Builds a path under the media db's original-downloads service using the archive's link
		// for the asset.
		String url = "/" + archive.getMediaDbId() + "/services/module/asset/downloads/originals/" + archive.asLinkToOriginal(inAsset);
		return url;
	}

	public String getOriginalDownloadUrl(String inId) {
		MediaArchive archive = getMediaArchive();
		Asset asset = archive.getAsset(inId);
		return getOriginalDownloadUrl(asset);
	}
	
	/**
	 * Between 0 and 49 inclusive.
	 */
	public int getRandom() 
	{
		Random random = new Random();
		return random.nextInt(50);
	}
	
	/**
	 * Returns low up to high minus one; high must be greater than low, as nextInt needs a positive
	 * bound.
	 */
	public int getRandom(int low, int high) 
	{
		Random random = new Random();
		return random.nextInt(high-low) + low;
	}
	
	public void getTestAnalysis(String inTestPlan, String inLearningGroup) 
	{ 
	}
	
	/**
	 * Formats the time since the date, leaving out zero fields. Days become weeks at seven and
	 * hours become days at 24: 90061 seconds gives "1d 1h1m1s". A future date gives a negative
	 * period.
	 */
	public String getDifferenceFromNow(Date inDate) 
	{
		long millis = System.currentTimeMillis() - inDate.getTime();

		Period period = new Period(millis).normalizedStandard();

	    PeriodFormatter formatter = new PeriodFormatterBuilder()
	    		.appendYears().appendSuffix("y")
	    	     .appendMonths().appendSuffix("m")
	    	     .appendWeeks().appendSuffix("w")
	    	     .appendDays().appendSuffix("d ")
	    	     .appendHours().appendSuffix("h")
	    	     .appendMinutes().appendSuffix("m")
	    	     .appendSeconds().appendSuffix("s")
	    	     .printZeroNever()
	    	     .toFormatter();

		String print = formatter.print(period);
		return print;
	}
	
	/**
	 * Returns false for a null user; otherwise true when any studentclasses row ties the user to
	 * the class.
	 */
	public Boolean isUserInClass(String inUserId, String inClassId) 
	{
		if (inUserId == null) 
		{
			return false;
		}
		
		Data row = getSearcher("studentclasses").query().exact("userprofile", inUserId).exact("learninggroup", inClassId).searchOne();
		return row != null;
	}
	
	/**
	 * Marks participants offline when their last status time is at least the given number of
	 * seconds old, or missing, stamping the time to now. Each change reloads the row by id before
	 * saving; the tracker returned is the one searched before these saves. A plan id narrows the
	 * search with exact matches, otherwise only the class is matched.
	 */
	public HitTracker updateOnlineStatus(Integer seconds, String classid, String planid) {

		Searcher activityparticipanttracking = getSearcher("activityparticipanttracking");
		HitTracker participants = null;
		if (planid != null) {
			participants = activityparticipanttracking.query().exact("learninggroup", classid).exact("testplan", planid).facet("onlinestatus").search();
		}else {
			participants = activityparticipanttracking.query().match("learninggroup", classid).facet("onlinestatus").search();
		}

		for (Iterator iterator = participants.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Date lastonlinestatus = (Date) hit.getValue("lastonlinestatus");
			Date now = new Date();
			if (lastonlinestatus != null && now.getTime() - lastonlinestatus.getTime() >= seconds*1000)
			{
				Data real = (Data) activityparticipanttracking.searchById(hit.getId());
				//the status has expired
				real.setValue("lastonlinestatus", now);
				real.setValue("onlinestatus", "offline");
				activityparticipanttracking.saveData(real);

			}
			if (lastonlinestatus == null)
			{
				Data real = (Data) activityparticipanttracking.searchById(hit.getId());
				//the status has been null
				real.setValue("lastonlinestatus", now);
				real.setValue("onlinestatus", "offline");
				activityparticipanttracking.saveData(real);
			}
		}
		return participants;
	}

	/**
	 * Counts every user connected to the bench server; the class and activity arguments do not
	 * narrow it.
	 */
	public  int getActiveUserCount(String inClassId, String inActivityId) 
	{
		return getBenchServer().getConnectedUsers().size();
	}
	
	/**
	 * Counts non-instructor, non-archived members of the class for whom isOnline is true.
	 */
	public  int getActiveUserCount(String inClassId) 
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		HitTracker studentlist = classlist.query().match("learninggroup",inClassId).not("grouprole", "instructor").not("grouprole", "archived").search();
		int activecount = 0;
		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
		{
			Data participantinfo = (Data) iterator.next();
			if(isOnline(inClassId, participantinfo.get("userprofile")))
			{
				activecount++;
			}
		}
		return activecount;
	}

	/**
	 * Members minus online members, floored at zero.
	 */
	public int getOfflineUserCount(String inClassId)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		HitTracker studentlist = classlist.query().match("learninggroup", inClassId).not("grouprole", "instructor").not("grouprole", "archived").search();
		int activecount = getActiveUserCount(inClassId);
		return Math.max(0, studentlist.size() - activecount);
	}

	/**
	 * Connection is checked only by user id on the bench server; the class id does not enter the
	 * check.
	 */
	public boolean isOnline(String inClassId, String inUserid) {
		return getBenchServer().isUserConnected(inUserid);
	}

	public int getOnlineProxyCount(String inClassId)
	{
		int total = 0;
		Map<String, Integer> counts = getOnlineProxyCounts(inClassId);
		for (Integer count : counts.values())
		{
			total += count;
		}
		return total;
	}

	/**
	 * For each online student, adds the proxycount of each of their uservoteclass rows to that
	 * row's vote class total. A student with no row naming a vote class adds their
	 * class-membership proxycount to "general" instead. Example: rows A=3 and B=2 plus another
	 * student with proxycount 5 give A:3, B:2, general:5. The TreeMap keeps keys sorted.
	 */
	public Map<String, Integer> getOnlineProxyCounts(String inClassId)
	{
		Searcher classlist = getSearcherManager().getSearcher(getCatalogId(), "studentclasses");
		Searcher voteclass = getSearcherManager().getSearcher(getCatalogId(), "uservoteclass");
		HitTracker studentlist = classlist.query().match("learninggroup", inClassId).not("grouprole", "instructor").not("grouprole", "archived").search();
		Map<String, Integer> totals = new TreeMap<String, Integer>();
		LiveTestManager livetest = getLiveTestManager();
		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
		{
			Data participantinfo = (Data) iterator.next();
			String userid = participantinfo.get("userprofile");
			if (!isOnline(inClassId, userid))
			{
				continue;
			}
			HitTracker rows = voteclass.query().exact("userid", userid).search();
			boolean foundvoteclass = false;
			for (Iterator rowit = rows.iterator(); rowit.hasNext();)
			{
				Data row = (Data) rowit.next();
				String voteclassid = row.get("voteclass");
				if (voteclassid == null)
				{
					continue;
				}
				foundvoteclass = true;
				Integer current = totals.get(voteclassid);
				totals.put(voteclassid, (current == null ? 0 : current) + livetest.parseCount(row.get("proxycount")));
			}
			if (!foundvoteclass)
			{
				Integer current = totals.get("general");
				totals.put("general", (current == null ? 0 : current) + livetest.parseCount(participantinfo.get("proxycount")));
			}
		}
		return totals;
	}

	/**
	 * Zero when no online student contributed to that vote class.
	 */
	public int getOnlineProxyCount(String inClassId, String inVoteClass)
	{
		Integer count = getOnlineProxyCounts(inClassId).get(inVoteClass);
		return count == null ? 0 : count;
	}

	public TestManager getTestManager()
	{
		return getTestSearcher().getTestManager();
	}
	
	/**
	 * Includes every role in the group, instructors and archived members too, in search order.
	 */
	public List loadUserIds(String inGroup)
	{
		ArrayList ids = new ArrayList();
		Searcher searcher = getSearcher("studentclasses");
		HitTracker list = searcher.query().match("learninggroup", inGroup).search();
		for (Iterator iterator = list.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			String id = hit.get("userprofile");
			ids.add(id);
		}
		return ids;
	}

	public LiveTestManager getLiveTestManager()
	{
		return (LiveTestManager) getModuleManager().getBean(getCatalogId(), "liveTestManager");
	}

	public void setStartTime(WebPageRequest inReq)
	{
		inReq.putSessionValue("starttime", new Date());
	}
	
	/**
	 * Seconds since the session's "starttime"; the first call stores a start time and returns 0.
	 */
	public long getElapsedSeconds(WebPageRequest inReq)
	{
		Date start = (Date) inReq.getSessionValue("starttime");
		if(start == null)
		{
			setStartTime(inReq);
			start = new Date();
		}
		
		Date now = new Date();
		long seconds = (now.getTime() - start.getTime()) / 1000 ;
		return seconds;
	}

	/**
	 * Compares digits only on both sides, so "(12) 34-5" matches a stored "12345" under the given
	 * field. It scans every user and returns the first match, reloaded through the user manager.
	 */
	public User getUserByPhone(String inKey, String inValue) 
	{
		for (Iterator iterator = getUserManager().getUsers().iterator(); iterator.hasNext();)
		{
			Data user = (Data) iterator.next();
			String phone = (String) user.get(inKey);
			if(phone == null)
			{
				continue;
			}
			phone = phone.replaceAll("[^0-9]", "");
			inValue = inValue.replaceAll("[^0-9]", "");
			
			if(inValue.equals(phone))
			{
				return getUserManager().getUser(user.getId());
			}
		}
		return null;
	}

	public ConversionBuilder conversion() {
		return (ConversionBuilder)getModuleManager().getBean("conversionBuilder");

	}
	
	/**
	 * Creates a missing profile and copies first name, last name and email, in either casing, from
	 * the user only into fields the profile lacks. It saves only when it created or filled
	 * something, and does nothing for an unknown user.
	 */
	public void validateProfile(String inId) 
	{
		//Look at the user, create a profile

		
		User user = getUserManager().getUser(inId);
		Searcher userprofiles = getSearcher("userprofile");
		if( user != null)
		{
			UserProfile profile = (UserProfile) userprofiles.searchById(inId);
			boolean needssave = false;
			if(profile == null)
			{
				profile = (UserProfile) userprofiles.createNewData();
				profile.setId(inId);
				needssave = true;
			}
			
			for (Iterator iterator = user.getProperties().keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				if ("emrecordstatus".equals(key))
				{
					continue;
				}
				
				String[] keys = new String[] { "firstName", "lastName", "firstname", "lastname", "email" };
				Collection keylist  = Arrays.asList(keys);
				
				String val = user.get(key);
				if( keylist.contains(key))
				{
					if( profile.get(key) == null)
					{
						profile.setValue(key,val);
						needssave = true;
					}
				}
			}
			if( needssave)
			{
				userprofiles.saveData(profile);
			}
		}
	}

	public String getEnterMediaKey(User user) 
	{
		String tempkey = getUserManager().getStringEncryption().getEnterMediaKey( user);
		return tempkey;
	}

	public LiveStreamManager getLiveStreamManager()
	{
		LiveStreamManager bean  = (LiveStreamManager)getBean("liveStreamManager");
		return bean;
	}

	/**
	 * If an asset already has this source path and its original file exists, that asset is
	 * returned and nothing is downloaded. Otherwise the URL is downloaded to a temp path under the
	 * source path and file name, and createAsset moves it into originals.
	 */
	public Asset createAssetFromDownload(String inUrl, HashMap inVals, User inUser, String inSourcepath) {
		MediaArchive archive = getMediaArchive();
		Downloader dl = new Downloader();
		PathUtilities utils = new PathUtilities();
		String filename = utils.extractFileName(inUrl);
		
		String path = "/WEB-INF/temp/assets/" + inSourcepath + "/" + filename;
		
		Asset asset = archive.getAssetBySourcePath(inSourcepath);
		Page finalfile = archive.getPageManager().getPage(path);
		File image = new File(finalfile.getContentItem().getAbsolutePath());
		if (asset == null || !archive.getOriginalDocument(asset).exists()) {
			dl.download(inUrl, image);		
		}		
		else {
			return asset;
		}
		
		return createAsset(finalfile, inVals, inUser, inSourcepath);
	}

	
	public Asset createAsset(Page inItem, HashMap inVals, User inUser, String inSourcepath) {
		return createAsset(inItem, false, inVals, inUser, inSourcepath);		
	}
	
	/**
	 * When no source path is given, fills the caller's map, which is modified in place, with name,
	 * type and date values and a short random guid, then chooses a source path template from the
	 * map, the catalog's "catalogassetupload" setting or a receivedfiles default, and expands it
	 * with those values. The split guid drops the third character: "1a2b3c4d-5e6f" gives
	 * "1a/b3c4d5e6f". The file is then moved into originals and imported with a null id.
	 */
	public Asset createAsset(Page inItem, boolean folderbased, HashMap inVals, User inUser, String inSourcepath) {
		MediaArchive archive = getMediaArchive();
		archive.getAssetSearcher();
		SearcherManager sm = archive.getSearcherManager();
		AssetImporter importer = archive.getAssetImporter();
		
		Asset asset = null;
		String id = null;
			
		if (inSourcepath == null) {
			inVals.put("filename", inItem.getName());
			String ext = PathUtilities.extractPageType(inItem.getName());
			String render = archive.getMediaRenderType(ext);			
			inVals.put("extension", ext);
			inVals.put("rendertype", render);
					
			UUID uuid = UUID.randomUUID();
			String guid = uuid.toString();
			String sguid = guid.substring(0, Math.min(guid.length(), 13));
			inVals.put("guid", sguid);
			inVals.put("splitguid", sguid.substring(0, 2) + "/" + sguid.substring(3).replace("-", ""));
			
			String df = DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyyMM");
			inVals.put("formatteddate", df);
			df = DateStorageUtil.getStorageUtil().formatDateObj(new Date(), "yyyy/MM");
			inVals.put("formattedmonth", df);
			
			String importpath = (String) inVals.get("importpath");
			if (importpath != null) {
				String filename = PathUtilities.extractFileName(importpath);
				inVals.put("filename", filename);
			}
			inSourcepath = (String) inVals.get("sourcepath");
			if (inSourcepath == null) {
				inSourcepath = archive.getCatalogSettingValue("catalogassetupload");
			}
			if (inSourcepath == null || inSourcepath.length() == 0) {
				inSourcepath = "receivedfiles/${id}";
			} 
	
			inSourcepath = sm.getReplacer(archive.getCatalogId()).replace(inSourcepath, inVals);
		}

		// Folder-based assets move the page to the source path itself; otherwise the file name is
		// appended. Doubled slashes from empty parts are collapsed.
		if (folderbased) {
			String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + inSourcepath;
			path = path.replace("//", "/");
			Page newfile = archive.getPageManager().getPage(path);
			archive.getPageManager().movePage(inItem, newfile);
			
			asset = importer.createAssetFromPage(archive, folderbased, inUser, newfile, id);
		} else {
			String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + inSourcepath + "/" + inItem.getName();
			path = path.replace("//", "/");
			Page newfile = archive.getPageManager().getPage(path);
			archive.getPageManager().movePage(inItem, newfile);
			
			asset = importer.createAssetFromPage(archive, folderbased, inUser, newfile, id);
		}
		
		return asset;
	}

	public Category createPodFolder(String inId) 
	{
		LearningGroup group = getLearningGroup(inId);
		return createPodFolder(group);
	}

	/**
	 * Create the pod asset category for the given group
	 */
	public Category createPodFolder(Data group)
	{
		MediaArchive mediaArchive = getMediaArchive();
		Category parents = mediaArchive.createCategoryPath("Pods");
		String categoryid = group.getId() + "podassets";
		Category category = mediaArchive.getCategory(categoryid);
		if( category == null)
		{
			category = (Category) mediaArchive.getCategorySearcher().createNewData();
			category.setId(categoryid);
			category.setParentCategory(parents);
			category.setName(group.getName());
			mediaArchive.getCategorySearcher().saveCategory(category);
		}
		return category;
	}
	
	/**
	 * Returns the id segment captured by group 5: for a youtube.com URL with path "/watch?v=XYZ"
	 * group 4 takes "/watch?v=" and group 5 takes "XYZ". Null when the URL does not match; each
	 * captured group is logged.
	 */
	public String extractYoutubeId(String ytUrl) {
		Matcher youtube = YOUTUBE_PATTERN.matcher(ytUrl);
		if (!youtube.find())
		{
			return null;
		}
		String group = youtube.group(5);
		for (int i = 0; i < youtube.groupCount(); i++)
		{
			log.info(youtube.group(i));
		}
		return group;
	}

	/**
	 * Group 5 captures the video id after the host and an optional watch, embed or v path; a
	 * trailing query or path goes to group 6.
	 */
	private final Pattern YOUTUBE_PATTERN = Pattern.compile("^((?:https?:)?\\/\\/)?((?:www|m)\\.)?((?:youtube\\.com|youtu.be))(\\/(?:[\\w\\-]+\\?v=|embed\\/|v\\/)?)" +
				"([\\w\\-]+)(\\S+)?$", Pattern.CASE_INSENSITIVE);
	private final static Pattern VIMEO_PATTERN = Pattern.compile("[http|https]+:\\/\\/(?:www\\.|)vimeo\\.com\\/([a-zA-Z0-9_\\-]+)(&.+)?", Pattern.CASE_INSENSITIVE);
	private final String YOUTUBE_THUMBNAIL_URL = "//i.ytimg.com/vi/";
	private final String YOUTUBE_THUMBNAIL_SIZE = "/hqdefault.jpg";

	public boolean isYouTubeUrl(String url) {
		return YOUTUBE_PATTERN.matcher(url).matches();
	}

	public boolean isVimeoUrl(String url) {
		return VIMEO_PATTERN.matcher(url).matches();
	}

	/**
	 * Get a thumbnail of the YouTube id
	 */
	public String getYouTubeThumbnailUrl(String url) {
		Matcher youtube = YOUTUBE_PATTERN.matcher(url);
		if (!youtube.find())
		{
			return null;
		}
		String group = youtube.group(5);
		return YOUTUBE_THUMBNAIL_URL + group + YOUTUBE_THUMBNAIL_SIZE;
	}


	/**
	 * Returns -1 when the URL does not match; otherwise parses the captured path segment as a
	 * number.
	 */
	public long getVimeoVideoId(String url) {
		Matcher vimeo = VIMEO_PATTERN.matcher(url);
		if (!vimeo.find())
		{
			return -1;
		}
		return Long.valueOf(vimeo.group(1));
	}

	/**
	 * Finds title of inUrl
	 */
	public String scrapeTitle(String inUrl) {
		try {
			Document doc = Jsoup.connect(inUrl).get();
			return doc.title();
		} catch (Exception e) {
			log.info("inUrl had no title" + inUrl);
			return null;
		}
	}

	
	/**
	 * Creates and saves a missing profile first, then sets "settingsgroup" to the role only when
	 * overwriting is requested or no group is set yet.
	 */
	public UserProfile setRole(User user, String role, boolean overwrite) 
	{
		Searcher searcher = getSearcher("userprofile");
		UserProfile profile = (UserProfile)searcher.searchById(user.getId());
		if( profile == null)
		{
			profile = (UserProfile) searcher.createNewData();
			profile.setId(user.getId());
			searcher.saveData(profile);
		}
		if( overwrite || profile.getSettingsGroup() == null)
		{
			profile.setValue("settingsgroup",role);
			searcher.saveData(profile);
		}
		return profile;
	}
	
	/**
	 * Each user's entries live in a cache named by their id plus "userchache"; a null user returns
	 * null. The remove and put methods below use the same name, and both ignore a null user.
	 */
	public Object getFromUserCache(User inUser, String inId)
	{
		if( inUser == null)
		{
			return null;
		}

		return getCacheManager().get(inUser.getId() + "userchache",inId);
	}
	public void removeFromUserCache(User inUser,String inId)
	{
		if( inUser == null)
		{
			return;
		}
		getCacheManager().remove(inUser.getId() + "userchache", inId);
	}

	public void putUserCache(User inUser, Object inObject, String inKey)
	{
		if( inUser == null)
		{
			return;
		}

		getCacheManager().put(inUser.getId() + "userchache", inKey, inObject);
	}

	/**
	 * The "lrs-endpoint" setting is used only when non-empty and "use-external-lrs" is true.
	 * Otherwise the URL is the domain root, or the site root when that is empty, followed by the
	 * application id and "/xAPI".
	 */
	public String getLrsUrl()
	{
		String setting = getSetting("lrs-endpoint");
		Boolean external = isTrue("use-external-lrs");
		if (setting == null || setting.length() == 0 || !external)
		{
			String domainroot = get("domainroot");
			if (domainroot == null || domainroot.length() == 0)
			{
				domainroot = getSiteRoot();
			}
			setting = domainroot + "/" + getApplicationId() + "/xAPI";
		}
		return setting;
	}
	
	public StripeManager getStripeManager() {
		return (StripeManager)getBean("stripeManager");
	}
	
	/**
	 * Multiplies by 100 and rounds half up via the decimal string of the double: 0.125 with 0
	 * places gives "13". Infinity gives an empty string and NaN gives "0".
	 */
	public String getRoundedPercentage(double inD, int inDecimalPlace) {
		Double doublef = inD;
		if (doublef.isInfinite()) {
			return "";
		}
		if (doublef.isNaN()) {
			return "0";
		}
		inD = inD*100.0;
		BigDecimal bd = new BigDecimal(Double.toString(inD));
	    bd = bd.setScale(inDecimalPlace, RoundingMode.HALF_UP);
	    return bd.toString();
	}

	/**
	 * Rounding the decimal string avoids binary error: 2.675 with 2 places gives "2.68", which
	 * rounding the exact binary value would not.
	 */
	public String getRoundedValue(double inD, int inDecimalPlace) {
		Double doublef = inD;
		if (doublef.isInfinite()) {
			return "";
		}
		if (doublef.isNaN()) {
			return "0";
		}
		BigDecimal bd = new BigDecimal(Double.toString(inD));
	    bd = bd.setScale(inDecimalPlace, RoundingMode.HALF_UP);
	    return bd.toString();
	}

	public Category getTestRoot(String inCurrentplan)
	{
		return getTestRoot(getTestPlan(inCurrentplan));
	}
	/**
	 * Uses the plan's "rootcategory" when that category exists, tagging it with the plan id if
	 * untagged. Otherwise it creates or finds "Tests/<plan name>", tags it, stores its id on the
	 * plan and saves the plan, so the next call takes the first branch.
	 */
	public Category getTestRoot(TestPlan inCurrentplan)
	{
		if( inCurrentplan == null)
		{
			return null;
		}
		CategorySearcher cats = getCategorySearcher();

		String rootcategory = inCurrentplan.get("rootcategory");
		if( rootcategory != null)
		{
			Category cat = getCategory(rootcategory);
			if (cat != null) {
				if (cat.getValue("testplan") == null) {
					cat.setValue("testplan", inCurrentplan.getId());
					cats.saveCategory(cat);
				}
				return cat;
			}
		}
		
		Category root = cats.createCategoryPath("Tests/" + inCurrentplan.getName());
		if (root.getValue("testplan") == null) {
			root.setValue("testplan", inCurrentplan.getId());
			cats.saveCategory(root);
		}
		inCurrentplan.setValue("rootcategory", root.getId());
		getTestPlanSearcher().saveData(inCurrentplan);
		return root;
	}
	
	public String generateId() 
	{
		return UUID.randomUUID().toString();
	}
	
	public Category getTestsRoot()
	{
		CategorySearcher cats = getCategorySearcher();

		Category root = cats.createCategoryPath("Tests");

		return root;
	}
	
	/**
	 * Gathers plans from each class the user belongs to, in class order without duplicates, then
	 * adds plans from usertests rows. Those rows are matched on the user name, while class rows
	 * are matched on the user id.
	 */
	public synchronized List<TestPlan> getAllTestPlans(User inUser) 
	{
		Searcher classlist = getSearcher("studentclasses");
		HitTracker hits = classlist.query().match("userprofile",inUser.getId()).search();
		ArrayList tests = new ArrayList<>();
		ArrayList entries = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data row = (Data) iterator.next();
			String lgid = row.get("learninggroup");
			LearningGroup g = getLearningGroup(lgid);
			if( g != null){
			    for (Iterator iterator2 = g.getTestPlans().iterator(); iterator2.hasNext();) {
					TestPlan p = (TestPlan) iterator2.next();
					
					if (p == null ) continue;
					
					HashMap testentry = new HashMap();
					if (!tests.contains(p)) {
						tests.add(p);
						testentry.put("testplan", p);
						testentry.put("lg", g);
						
						entries.add(testentry);
					}
			   }
			}
		}
		
		Searcher other = getSearcher("usertests");
		HitTracker specifictests = other.query().exact("userid", inUser.getUserName()).search();
		
		for (Iterator iterator = specifictests.iterator(); iterator.hasNext();)
		{
			Data entry = (Data) iterator.next();
			entry = (Data) other.loadData(entry);
			String id = entry.get("testplan");
			TestPlan p = getTestPlan(id);
			if(p == null || tests.contains(p) )
			{
				continue;
			}
			tests.add(p);
		}
		return tests;
	}

	/**
	 * Skips work when a row with the same question, asset and role exists; extras must not be
	 * null.
	 */
	public void addAssetToQuestion(Asset inAsset, String inQuestionId, String inType, HashMap inExtras)
	{
		Searcher medias = getSearcher("questionmedia");
		Data entry = medias.query().exact("question", inQuestionId).exact("assetid", inAsset.getId()).exact("assetrole", inType).searchOne();
		if( entry != null)
		{
			return;
		}
		entry = medias.createNewData();
		entry.setValue("assetid",inAsset.getId());
		entry.setValue("question",inQuestionId);
		entry.setValue("assetrole",inType);
		
		for (Iterator iterator = inExtras.keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			Object val = inExtras.get(key);
			entry.setValue(key,val);
		}
		
		medias.saveData(entry);
	}

	/**
	 * True when any test exists for the user, whatever its plan or status.
	 */
	public boolean hasStarted(User inTarget) 
	{
		Data test = getTestSearcher().query().exact("user", inTarget.getId()).searchOne();
		return test != null;
	}	
	
	public String toId(String inId)
	{
		String id = inId.replace('/', '_');
		return id;
	}

	/**
	 * True only when the user's usertests row for this plan has role "instructor".
	 */
	public boolean isInstructor(String userid, String inId) 
	{
		Data row = query("usertests").exact("userid", userid).exact("testplan", inId).searchOne();
		if( row == null)
		{
			return false;
		}
		if("instructor".equals(row.get("testrole")))
		{
			return true;
		}
		return false;
	}

	
	
	/**
	 * User ids of all instructor rows, de-duplicated in first-seen order.
	 */
	public ArrayList loadInstructors()
	{
		ElasticHitTracker row = (ElasticHitTracker) query("usertests").exact("testrole", "instructor").addFacet("userid").search();
		ArrayList items = new ArrayList();
		for (Iterator iterator = row.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			if(!items.contains(hit.get("userid")))
			{
				items.add(hit.get("userid"));
			}
		}
		return items;
	}

	public ArrayList loadInstructors(String inTestId)
	{
		ElasticHitTracker row = (ElasticHitTracker) query("usertests").exact("testrole", "instructor").exact("testplan", inTestId).addFacet("userid").search();
		
		ArrayList items = new ArrayList();
		for (Iterator iterator = row.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			if(!items.contains(hit.get("userid")))
			{
				items.add( hit.get("userid") );
			}
		}
		return items;
	}
	
	/**
	 * Depth-first pre-order: the given category comes first, then each child's subtree in child
	 * order.
	 */
	public ArrayList loadAllChildren(Category inCat)
	{
		ArrayList cats = new ArrayList();
		loadAllChildren(inCat,cats);
		return cats;
	} 

	private void loadAllChildren(Category root,ArrayList inCats)
	{
		inCats.add(root);
		Collection children = root.getChildren();
		for (Iterator iterator = children.iterator(); iterator.hasNext();)
		{
			Category child = (Category) iterator.next();
			loadAllChildren(child,inCats);
			
		}
	}

	/**
	 * Routes generic value reads on this object to the current mode's settings row instead of
	 * values stored on the object itself.
	 */
	@Override
	public Object getValue(String inKey)
	{
		return get(inKey);
	}
	
	public TestPlanSearcher getTestPlanSearcher()
	{
		return (TestPlanSearcher)getSearcher("testplan");
	}

	/**
	 * The argument is milliseconds since the epoch.
	 */
	public Date epochToDate(long inDate)
	{
		return new Date(inDate);
	}

	/**
	 * Returns the existing user with this email, if any; otherwise saves a new enabled user with a
	 * generated password.
	 */
	public User createNewUser(String inEmail, String name)
	{
		User user = getUserManager().getUserByEmail(inEmail);
		if( user != null)
		{
			return user;
		}
		user = new BaseUser();
		user.setName(name);
		user.setEmail(inEmail);
		PasswordGenerator gen = new PasswordGenerator();
		String password = gen.generate();
		user.setPassword(password);
		user.setEnabled(true);
		getUserManager().saveUser(user);
		return user;
	}

	/**
	 * Converts a stored date string to yyyy-MM-dd in GMT; null for null or unparseable input.
	 */
	public String getSearchDate(String inDate)
	{
		if(inDate == null)
		{
			return null;
		}
		Date stored = DateStorageUtil.getStorageUtil().parseFromStorage(inDate);
		if (stored == null)
		{
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String value = format.format(stored);
		return value;
	}

	/**
	 * Returns the value of the first cookie with the given name, or null when there is no servlet
	 * request or no such cookie.
	 */
	public String getCookieValue(WebPageRequest inReq, String inId)
	{
		HttpServletRequest req = inReq.getRequest();
		if( req != null)
		{
			Cookie[] cookies = req.getCookies();
			if( cookies != null)
			{
				for (int i = 0; i < cookies.length; i++)
				{
					Cookie cook =  cookies[i];
					if(cook.getName() != null && inId.equals(cook.getName() ) )
					{
						return cook.getValue();
					}
				}
			}
		}
		return null;		
	}
	/**
	 * Sets a cookie for the whole site lasting the given number of seconds; any failure is only
	 * logged.
	 */
	public void setCookieValue(WebPageRequest inReq, String inId, String inValue,int age)
	{
		try
		{
			Cookie cookie = new Cookie(inId,inValue);
			cookie.setMaxAge(age);
			cookie.setPath("/");
			inReq.getResponse().addCookie(cookie);
		}
		catch(Exception e)
		{
			log.info("Unable to set cookie - continueing without");
		}
	}
	
	/**
	 * The new id is the URL-safe, unpadded Base64 of a random UUID string's 36 bytes, giving 48
	 * characters. The user is saved disabled and non-virtual and stored in the session under the
	 * catalog id plus "user". An auto-login cookie is then attempted with the bean for the
	 * request's catalogid path value; failure is logged and the user is still returned.
	 */
	public User createWorkingUser(WebPageRequest inReq) 
	{
		User user = getUserManager().createGuestUser(null, null, "guest");
		String newid = Base64.getUrlEncoder().withoutPadding().encodeToString( UUID.randomUUID().toString().getBytes() );

		String catalogid = getCatalogId();

		user.setId(newid);
		user.setVirtual(false);
		user.setProperty("catalogid", catalogid);
		user.setEnabled(false);

		getUserManager().saveUser(user);
		inReq.putSessionValue(catalogid +"user", user);
		inReq.putPageValue("user", user);
		
		try
		{
			BaseAutoLogin autologin = (BaseAutoLogin) getModuleManager().getBean(inReq.findPathValue("catalogid"),"autoLoginWithCookie");
			autologin.saveCookieForUser(inReq, user);
		}
		catch (Exception e)
		{
			log.info("Could not set cookie: " + e);
		}
		return user;

	}
	public List getDetailsForView(String inSearchType, String inView, UserProfile inProfile) 
	{
		ViewFieldList view = getSearcherManager().getPropertyDetailsArchive(getCatalogId()).getViewFields(inSearchType, inView, inProfile);
		return view;
	}
	public List getDetailsForView(String inSearchType, String inView) 
	{
		return getDetailsForView(inSearchType, inView, (UserProfile)null);
	}
	/**
	 * A view name containing "/" is treated as "searchtype/view" and resolved by
	 * getDetailsForView(String), which takes no profile; otherwise the searcher's type and the
	 * given profile are used.
	 */
	public List getDetailsForView(Searcher inSearcher, String inView, UserProfile inProfile)
	{
		if( inSearcher == null)
		{
			return null;
		}
		if( inView == null)
		{
			return null;
		}
		
		String searchType = inSearcher.getSearchType();
		if( inView.contains("/"))
		{
			return getDetailsForView(inView);
		}
		ViewFieldList view = getSearcherManager().getPropertyDetailsArchive(getCatalogId()).getViewFields(searchType, inView, inProfile);
		return view;
	}

	public List getDetailsForView(Searcher inSearcher, String inView)
	{
		return getDetailsForView(inSearcher, inView, (UserProfile)null);
	}

	/**
	 * Handles only names of the form "searchtype/view"; others give null. When no view fields
	 * exist but the matching XML file does, a system-defined view record is saved, the details
	 * cache cleared and the fields loaded again.
	 */
	public List getDetailsForView(String inSlashedView)
	{
		ElasticViewSearcher searcher = (ElasticViewSearcher)getSearcher("view");
		if( inSlashedView == null)
		{
			return null;
		}
		String[] splits = inSlashedView.split("/");
		if( splits.length == 2)
		{
			String searchtype = splits[0];
			String viewname = splits[1];
			String id = viewname;
			
			ViewFieldList view = getSearcherManager().getPropertyDetailsArchive(getCatalogId()).getViewFields(searchtype, id, null);
			if( view != null)
			{
				return view;
			}
			// Register a view that exists as a file but not yet as data
			Page page = getPageManager().getPage(getCatalogId() + "/data/views/" + inSlashedView + ".xml");
			if(page.exists())
			{
				Data newview = searcher.createNewData();
				newview.setId(id);
				newview.setValue("moduleid", searchtype);
				newview.setValue("systemdefined",true);
				searcher.saveData(newview);
				
				getSearcherManager().getPropertyDetailsArchive(getCatalogId()).clearCache();
				view = getSearcherManager().getPropertyDetailsArchive(getCatalogId()).getViewFields(searchtype, viewname, null);
				return view;
			}
		}
		return null;
	}
	
	
	/**
	 * Wraps the address in a temporary user with name, user name and email all set to it, then
	 * mails through the user-based overload.
	 */
	public void sendEmail(String inDefaultrecipient, WebPageRequest inReq, String inSubject, List inAttachments) 
	{
		BaseUser user = new BaseUser();
		user.setName(inDefaultrecipient);
		user.setUserName(inDefaultrecipient);
		user.setEmail(inDefaultrecipient);
		
		sendEmail(user,inReq,inSubject,inAttachments);
	}

	/**
	 * Every character other than letters, digits and underscore becomes an underscore: "a/b-c"
	 * gives "a_b_c".
	 */
	public String getTreeId(String inId)
	{
		return inId.replaceAll("[^a-zA-Z0-9_]", "_");
	}
	
	/**
	 * Spreadsheet-style column letters from 1: 1 gives "A", 26 gives "Z", and 27 becomes 26, then
	 * 'A' with 26/26-1=0 left, then 'A' again, giving "AA". Zero or negative gives "?".
	 */
	public String toAlphaLabel(int number) {
		if (number <= 0) return "?";
		
		number--;
	
		StringBuilder label = new StringBuilder();
		while (number >= 0) {
			int remainder = number % 26;
			label.insert(0, (char) ('A' + remainder));
			number = number / 26 - 1;
		}
		return label.toString();
	}
	
	/**
	 * Preferences are a JSON object stored as text in the profile's "preferences" field. A null
	 * key adds nothing, but the profile is still saved.
	 */
	public void updateUserPreference(UserProfile inProfile, String inKey, String inVal) {
		JsonObject prefs = null;
		String current = inProfile.get("preferences");
		if (current == null) {
			prefs = new JsonObject();
		} else {
			prefs = (JsonObject) JsonParser.parseString(current);
		}
		if (inKey != null) {
			prefs.addProperty(inKey, inVal);
		}
		inProfile.setValue("preferences", prefs.toString());
		getMediaArchive().getUserProfileManager().saveUserProfile(inProfile);
	}

	public FrameManager getFrameManager()
	{
		return (FrameManager) getBean("frameManager");
	}
	
	/**
	 * The bean name is the model's "llmtype" plus "Manager", so type "local" asks for
	 * "localManager".
	 */
	public LLMManager loadLLM(Data inModel) {
		String managertype = inModel.get("llmtype");
		
		LLMManager manager = (LLMManager)getBean(managertype+"Manager");
		return manager;
	}
	
	public LLMManager loadLLM(String inType) {
		LLMManager manager = (LLMManager)getBean(inType+"Manager");
		return manager;
	}
	
	/**
	 * Returns null when the text fails to parse or is not a JSON object at the top level.
	 */
	public JSONObject getJson(String inJson) {
		try {
			JSONParser parser = new JSONParser();
			JSONObject json = (JSONObject) parser.parse(inJson);
			return json;
		}catch(Exception e) {
			return null;
		}
	}
}
