/*
 * Runs LLM function calls through the gptManager bean to review a code submission or analyze an
 * audio transcript, and runs a Gradle build of a repository branch. Both kinds of call go through
 * the TestBench, which is fetched lazily from the ModuleManager by catalog id. The catalog id and
 * module manager must therefore be set before the first call.
 */
package org.elneno.workflow;

import java.util.HashMap;
import java.util.HashSet;

import org.json.simple.JSONObject;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.elneno.git.BaseGitRepository;
import org.elneno.git.GitManager;
import org.elneno.gradle.GradleScriptRunner;
import org.elneno.llm.GptManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestNode;

public class LearningManager implements CatalogEnabled
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected TestBench fieldTestBench;

	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;
	}

	/**
	 * Fetched once from the module manager's "testBench" bean for this catalog and cached after
	 * that.
	 */
	public TestBench getTestBench()
	{
		if(fieldTestBench == null) {
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	/**
	 * Renders the reviewcommit template and calls the analyze_code function definition. It uses
	 * the bench's "gpt-model" setting, or "gpt-4o" when that is null or empty. It returns the
	 * function-call arguments the model produced.
	 */
	public JSONObject analyzeCodeSubmission(WebPageRequest inReq) throws Exception{

		TestBench testbench = getTestBench();
		GptManager manager = (GptManager) testbench.getBean("gptManager");

		String template  = manager.loadInputFromTemplate(inReq, testbench.getApplicationId() + "/system/gpt/templates/reviewcommit.html");

		String model = testbench.get("gpt-model");
		if(model == null || model.isEmpty())
		{
			model = "gpt-4o";
		}

		Page functionDef = testbench.getPageManager().getPage("/" + testbench.getCatalogId() + "/gpt/functiondefs/analyze_code.json");

		LLMResponse results = manager.callFunction(inReq,model, functionDef,template,0,4096,null);
		
		return results.getArguments();
				
	}
	
	/**
	 * Checks the branch out into /WEB-INF/temp/builds/ plus the repository record id, so builds of
	 * the same repository reuse one folder. It then runs Gradle as the repository owner, or with a
	 * null user when no owner is set, passing the branch in the details map.
	 */
	public void executeBuild(WebPageRequest inReq, BaseGitRepository repository, Data repoinfo, String inBranch) {
		
		TestBench bench = getTestBench();
		GradleScriptRunner runner =  (GradleScriptRunner) bench.getBean("gradleScriptRunner");
		GitManager manager = (GitManager) bench.getBean("gitManager");
		Page tempfolder = bench.getPageManager().getPage("/WEB-INF/temp/builds/" + repoinfo.getId());
		manager.setupWorkingFolder(bench.getCatalogId(), repository, repoinfo, inBranch, tempfolder);
		User user = null;
		String owner = repoinfo.get("owner");
		if( owner != null )
		{
			 user = bench.getUserManager().getUser(owner);
		}
		
		HashMap details = new HashMap();
		details.put("branch",inBranch);
		HashSet args = new HashSet();
		runner.exec(inReq, bench, tempfolder, null, repoinfo, user, args,details);
		
	}
	
	/**
	 * Always uses "gpt-4o" with the analyze_audio_response function definition and returns only
	 * the "notes" argument, or null if the model leaves it out.
	 */
	public String analyzeTranscript(WebPageRequest inReq, TestNode inNode) throws Exception {
		

		TestBench bench = getTestBench();
		GptManager manager = (GptManager) bench.getBean("gptManager");

		String template  = manager.loadInputFromTemplate(inReq, bench.getApplicationId() + "/test/chat/llm/audioanalysis.html");

		Page functionDef = bench.getPageManager().getPage("/" + bench.getCatalogId() + "/gpt/functiondefs/analyze_audio_response.json");

		LLMResponse results = manager.callFunction(inReq,"gpt-4o", functionDef,template,0,4096,null);
		JSONObject resp = results.getArguments();
		
		return (String)resp.get("notes");
			
	}

}
