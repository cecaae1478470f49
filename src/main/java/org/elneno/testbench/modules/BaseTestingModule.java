/*
 * Shared request helpers for the testing modules: each finds the test bench named by the request,
 * loads one kind of record (test, plan, question, pod, learning group, frame or model) and
 * publishes it as a page value for templates. getTestBench(WebPageRequest), which most loaders
 * call first, also publishes the bench, its analytics and the template tools. resolve expands
 * variables in a string from the user, page data, learning group, plan and test, and loadFrame
 * uses it to find a frame path. Each loader tries its request sources in a fixed order, and the
 * first one present wins.
 */
package org.elneno.testbench.modules;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.RenderTool;
import org.entermediadb.asset.Category;
import org.entermediadb.scripts.ScriptLogger;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.event.WebEvent;
import org.openedit.users.User;
import org.openedit.util.Replacer;
import org.elneno.fsm.ElneNo;
import org.elneno.store.modules.BaseStoreModule;
import org.elneno.testbench.Question;
import org.elneno.testbench.Test;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.learninggroup.LearningGroupSearcher;
import org.elneno.testbench.pod.Pod;

public class BaseTestingModule extends BaseStoreModule
{

	private static final Log log = LogFactory.getLog(TestBench.class);

	/**
	 * Reuses the script logger already stored as the page value log; otherwise returns a new one
	 * that forwards to commons logging and is not stored on the request.
	 */
	public ScriptLogger getScriptLogger(WebPageRequest inReq)
	{
		ScriptLogger logger = (ScriptLogger) inReq.getPageValue("log");
		if( logger == null)
		{
			logger = new ScriptLogger() {
				private final Log syslog = LogFactory.getLog(this.getClass());
				public void info(String msg)
				{
					syslog.info(msg);				
				}
				public void error(String msg, Throwable ex)
				{
					syslog.error(msg,ex);				
				}
				public void debug(String msg)
				{
					syslog.debug(msg);				
				}
			};
		}
		return logger;
	}

	
	public Test getActiveTest(WebPageRequest inReq) 
	{
		TestBench bench = getTestBench(inReq);
		inReq.getRequestParamsAsList();
		User user = inReq.getUser();
		if( user != null)
		{
			Test test = bench.getTestManager().getActiveTest(user);
			inReq.putPageValue("test", test);
			if( test != null)
			{
				inReq.putPageValue("testplan", test.getTestPlan());
				// The testplan page value is set from the test first; when the test has a plan id
				// but no plan object, the plan is then fetched from the bench and attached to the
				// test.
				if( test.getTestPlan() == null && test.get("plan") != null)
				{
					TestPlan plan = bench.getTestPlan(test.get("plan"));
					test.setTestPlan(plan);
				}
			}
			return test;
		}
		return null;
	}

	/**
	 * Returns null when testbenchid is missing or is still the unexpanded text $testbenchid.
	 * Otherwise it applies benchmode and applicationid to the bench bean, publishes the bench, its
	 * analytics, home and id, and a skin value such as blue as /blue.
	 */
	public TestBench getTestBench(WebPageRequest inReq)
	{
		String catalogid = inReq.findValue("testbenchid");
		String applicationid = inReq.findValue("applicationid");
		if(catalogid == null || "$testbenchid".equals(catalogid))
		{
			return null;
		}
		TestBench testbench = getTestBench(catalogid);
		String mode = inReq.findValue("benchmode");
		if( mode != null)
		{
			testbench.setMode( mode);
		}
		testbench.setApplicationId(applicationid);
		inReq.putPageValue("benchmode", mode);
		
		String siteroot = testbench.getSetting("statement-siteroot");
		if( siteroot == null)
		{
			testbench.saveSetting("statement-siteroot", "http://" + catalogid);
		}
		User user = inReq.getUser();
		if( user != null)
		{
			if( inReq.getSession() != null)
			{
				inReq.getSession().setAttribute("benchuser", inReq.getUser());
			}
		}
		String skin = inReq.findValue("skin");
		if( skin != null)
		{
			inReq.putPageValue("skin", "/" + skin);
		}
		inReq.putPageValue("testbench", testbench);
		inReq.putPageValue("analytics", testbench.getBenchAnalytics());
		
		inReq.putPageValue("testbenchhome", testbench.getTestBenchHome());
		inReq.putPageValue("testbenchid", catalogid);

		//Load the template utility tools
		loadVelocityUtils(inReq);
		
		return testbench;
	}
	
	
	/**
	 * Fresh Velocity generic tools are made on each call and exposed as mathtool, numbertool,
	 * rendertool and datetool.
	 */
	public void loadVelocityUtils (WebPageRequest inReq)
	{
		
		MathTool tool = new MathTool();
		inReq.putPageValue("mathtool",  tool);
		inReq.putPageValue("numbertool",  new NumberTool());
		inReq.putPageValue("rendertool",  new RenderTool());
		inReq.putPageValue("datetool",  new DateTool());
	}
	

	
	/**
	 * The group id comes from classid, then lg, then lgid, and the loaded group is published as
	 * lg.
	 */
	public LearningGroup loadLearningGroup(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = inReq.findValue("classid");
		if(courseid == null)
		{
			courseid = inReq.findValue("lg");
		}
		if(courseid == null)
		{
			courseid = inReq.findValue("lgid");
		}
	
		LearningGroupSearcher searcher = (LearningGroupSearcher)  getSearcherManager().getSearcher(bench.getCatalogId(), "learningGroup");
		LearningGroup course = searcher.loadLearningGroup(courseid);
		inReq.putPageValue("lg", course);
		return course;
	}

	public Pod loadPod(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String podid = inReq.findValue("podid");
		Pod pod = bench.getPod(podid);
		inReq.putPageValue("pod", pod);
		return pod;
	}

	
	public TestBench getTestBench(String inCatalogid)
	{
		TestBench archive = (TestBench)getModuleManager().getBean(inCatalogid,"testBench");
		return archive;
	}

	
	/**
	 * Tries questionid, then the id parameter, then the page name without its extension, e.g.
	 * q12.html gives q12; the page name must contain a dot for that substring call to succeed.
	 */
	public Question loadQuestion(WebPageRequest inReq) throws Exception 
	{
		String questionid = inReq.findValue("questionid");
		if (questionid == null){
			questionid = inReq.getRequestParameter("id");
		}
		if (questionid == null) {
			String id = inReq.getPage().getName();
			questionid = id.substring(0,id.lastIndexOf("."));
		}
		if (questionid == null){
			questionid = inReq.getRequestParameter("id");
		}
		if (questionid != null){
			Question q = getTestBench(inReq).getQuestion(questionid);
			inReq.putPageValue("question", q);
			return q;
		}
		return null;
	}

	
	public void loadTestInfo(WebPageRequest inReq) {
		
		String testid = getId(inReq);
        TestBench bench = getTestBench(inReq);
        TestPlan plan = bench.getTestPlan(testid);
        inReq.putPageValue("testplan", plan);
        
        Category root = bench.getTestRoot(plan);
		inReq.putPageValue("rootcategory", root);
		
	}

	/**
	 * Prefers the id parameter; otherwise uses the page name, trimming a .json suffix so
	 * intro.json becomes intro while intro.html stays as it is.
	 */
	public String getId(WebPageRequest inReq) {
		String id = inReq.getRequestParameter("id");
		if(id == null)
		{
			id = inReq.getPage().getName();
			if(id.endsWith(".json"))
			{
				id = id.substring(0,id.length()-5);
			}
		}
		return id;
	}
	


	/**
	 * The plan id comes from planid, then the id parameter, then getId; the plan is published only
	 * when found.
	 */
	public TestPlan loadTestPlan(WebPageRequest inReq)
	{
		inReq.getJsonRequest();
		String testid = inReq.findValue("planid");
		if (testid == null) {
			testid = inReq.getRequestParameter("id");
		}
		if( testid == null)
		{
			testid = getId(inReq);
		}
		
		TestBench bench = getTestBench(inReq);
		TestPlan plan = bench.getTestPlanArchive().getTestPlan(testid);
		if ( plan != null){
			inReq.putPageValue("testplan", plan);
		}
		return plan;
	}

	public ElneNo loadFrame(WebPageRequest inReq) 
	{
		TestBench bench = getTestBench(inReq);
		
		ElneNo frame = (ElneNo) inReq.getPageValue("frame");
		// A frame already stored as the frame page value is returned at once.
		if( frame != null)
		{
			return frame;
		}
		// The framepath path value is expanded through resolve, which gives null only for null
		// input, so the plain findValue lookup runs just when no path value exists.
		String input = inReq.findPathValue("framepath");
		String framepath = resolve(inReq,input);
		if( framepath == null)
		{
			framepath = inReq.findValue("framepath");
		}
		frame = bench.getFrameManager().loadFrameFromPath(framepath);
		// When nothing loads from the path, the data carried by the current web event is used if
		// it is a frame.
		if( frame == null)
		{
			WebEvent event  = (WebEvent)inReq.getPageValue("webevent");
			if( event != null)
			{
				Data tf = (Data) event.getValue("data");
				if( tf instanceof ElneNo)
				{
					frame = (ElneNo)tf;
				}
			}
		}
		// As a last resort the page data value is returned when it is a frame, without being
		// stored under frame.
		if( frame == null)
		{
			Data local = (Data) inReq.getPageValue("data");
			if( local instanceof ElneNo)
			{
				return (ElneNo)local;
			}
		}
		inReq.putPageValue("frame", frame);
		return frame;
	}

	/**
	 * Builds a variable map and passes it to Replacer to substitute into the string. Loading the
	 * learning group and plan here also publishes lg and testplan as page values.
	 */
	public String resolve(WebPageRequest inReq, String inString) 
	{
		
		
		if( inString == null)
		{
			return null;
		}
		Replacer replacer = new Replacer();

		User user = inReq.getUser();
		Map variables= new HashMap();
		if( user != null)
		{
			variables.put("userid", user.getId());
			variables.put("target", user.toString());
		}
		Data data = (Data) inReq.getPageValue("data");
		if( data != null)
		{
			variables.put("dataid", data.getId());
		}
		else
		{
			// The id parameter supplies dataid only when there is no page data and the
			// allowrequestid path value is true.
			Boolean allowrequestid = Boolean.parseBoolean( inReq.findPathValue("allowrequestid"));
			if( allowrequestid)
			{
				String id = inReq.getRequestParameter("id");
				variables.put("dataid", id);
			}
		}
		LearningGroup group = loadLearningGroup(inReq);
		if( group != null)
		{
			variables.put("group", group);
			variables.put("date", new Date() );
			variables.put("groupid", group.getId());
			variables.put("lg", group);
		}
		TestPlan plan = loadTestPlan(inReq);
		if( plan != null)
		{
			variables.put("planid", plan.getId());
		}
		
		Test test = (Test)inReq.getPageValue("test");
		// A test on the page replaces planid with its own plan's id and adds the test and current
		// question ids.
		if( test != null)
		{
			variables.put("testid", test.getId());
			variables.put("planid", test.getTestPlan().getId());
			variables.put("questionid", test.getCurrentQuestion().getId());
		}

		
		
		String finalmessage = replacer.replace(inString, variables);
		return finalmessage;
	}

	
	/**
	 * The model name comes from the model parameter, then the model path value, then the bench's
	 * gpt-model setting, then gpt-4o.
	 */
	public Data loadModel(WebPageRequest inReq) 
	{
		TestBench bench = getTestBench(inReq);

		String model = inReq.getRequestParameter("model");
		if( model == null)
		{
			model = inReq.findPathValue("model");
		}
		if( model == null)
		{
			model = getTestBench(inReq).get("gpt-model");
		}
		if( model == null)
		{
			model = "gpt-4o";
		}
		// The llmmodel record is matched on id first and modelid second; the name, not the record,
		// is published as model, and the returned record may be null.
		Data modelinfo =  bench.query("llmmodel").exact("id",model).searchOne();
		if(modelinfo == null)
		{
			modelinfo =  bench.query("llmmodel").exact("modelid",model).searchOne();
		}
		log.info("model chosen" + modelinfo);
		inReq.putPageValue("model",model);
		return modelinfo;
	}


}
