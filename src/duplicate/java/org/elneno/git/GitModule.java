/*
 * Serves Git repositories over HTTP through a shared JGit servlet, checks page permissions for
 * fetch and push, and gives each user a repository forked from a learning group's master
 * repository. Repository records come from the "gitrepository" searcher. Most actions turn a
 * record into a path with resolveExternalPath, pick a bare or working-tree wrapper with
 * createRepositoryInstance, and set the GitManager on it before using JGit. handleAuthentication
 * copies Basic credentials into request parameters, checkPermissions answers 401 when a permission
 * fails, and handleRequest hands the request to the servlet and fires pulled or pushed events.
 * Other actions mount repositories into the page repository manager, list files, show the latest
 * diff, or start a build on the newest branch.
 */
package org.elneno.git;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.MergeStrategy;
import org.eclipse.jgit.merge.ThreeWayMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.entermediadb.scripts.ScriptLogger;
import org.openedit.Data;
import org.openedit.MultiValued;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.openedit.page.Permission;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.util.PathProcessor;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.modules.BaseTestingModule;

public class GitModule extends BaseTestingModule {
	
	/**
	 * Static logger shared by every instance; executeBuild declares a local ScriptLogger with the
	 * same name that hides it inside that method.
	 */
	private static  Log log = LogFactory.getLog(GitManager.class);
	/**
	 * Created on first use by getGitServlet and reused for every later request handled by this
	 * module instance.
	 */
	protected GitServlet fieldGitServlet;
	protected GitManager fieldGitManager;

	public GitManager getGitManager() {
		return fieldGitManager;
	}

	public void setGitManager(GitManager inGitManager) {
		fieldGitManager = inGitManager;
	}
	/**
	 * A non-blank "externalpath" wins. Otherwise the path is built from the bench catalog and the
	 * record id, for example catalog "cat" and id "r1" give
	 * "/WEB-INF/data/cat/gitrepositories/r1".
	 */
	public String resolveExternalPath(TestBench bench, Data repoInfo) {
	    if (repoInfo != null) {
	        String extPath = repoInfo.get("externalpath");
	        // If an external path is explicitly configured in the database, use it
	        if (extPath != null && !extPath.trim().isEmpty()) {
	        	// getAbsolutePath resolves a relative value against the process working directory,
	        	// so "repos/a" becomes "<cwd>/repos/a". The value is checked after trimming but
	        	// used untrimmed.
	        	File file = new File(extPath);
	        	return file.getAbsolutePath();
	        }
	    }
	    // Derive the path from the catalog id and the repository id
	    return "/WEB-INF/data/" + bench.getCatalogId() + "/gitrepositories/" + repoInfo.getId();
	}

	/**
	 * Defaults to bare when the record is null or has no "bare" value. parseBoolean is true only
	 * for "true" in any letter case, so "yes" or "1" select WorkingGitRepository.
	 */
	public BaseGitRepository createRepositoryInstance(Data repoInfo) {
	    boolean isBare = true;
	    if (repoInfo != null && repoInfo.get("bare") != null) {
	        isBare = Boolean.parseBoolean(repoInfo.get("bare"));
	    }
	    return isBare ? new BareGitRepository() : new WorkingGitRepository();
	}
	/**
	 * The resolver gets the Git, page and module managers so the servlet can map a request path to
	 * a repository. The first call builds and stores the servlet, and later calls return the
	 * stored one.
	 */
	public GitServlet getGitServlet(WebPageRequest inReq) {
		if (fieldGitServlet == null) {
			GitServlet serv = GitServlet.getInstance();
			

			RepoResolver resolver = new RepoResolver();
			resolver.setGitManager(getGitManager());
			resolver.setPageManager(getPageManager());
			resolver.setModuleManager(getModuleManager());
			serv.setRepositoryResolver(resolver);
			
			fieldGitServlet = serv;
		}
		return fieldGitServlet;
	}
	
	

    /**
     * Deploy a specific Milestone or Build Channel from a Master repository to the current student's repository.
     * If a student-specific repository does not exist, it forks one dynamically from the master.
     */

    public void deployChannel(WebPageRequest inReq) throws Exception {
        TestBench bench = getTestBench(inReq);
        Searcher repoSearcher = bench.getSearcher("gitrepository");
        Data grp = loadLearningGroup(inReq);
        String masterRepoId = grp.get("gitrepository");
        // The user's repository id is the master id followed by the user name with no separator,
        // for example "intro" and "ana" give "introana".
        String studentRepoId = masterRepoId + inReq.getUserName(); // Convention: masterRepoId + user name
        String channelName = inReq.findValue("channelname"); // Branch name corresponding to the curriculum Milestone
        
        

        // Stops when the learning group names no master repository.
        if (masterRepoId == null || studentRepoId == null) {
            log.error("Skipping deployment: Missing masterrepositoryid or studentrepositoryid.");
            return;
        }

        Data masterRepoData = repoSearcher.query().exact("id", masterRepoId).searchOne();
        if (masterRepoData == null) {
            log.error("Skipping deployment: Could not resolve master repository database record for ID: " + masterRepoId);
            return;
        }
        
        // A blank channel falls back to the course.json file in the master's mount path, which is
        // the same path mountCourseModule registers.
        if (channelName == null || channelName.trim().isEmpty()) {
            // Attempt to parse it directly from the VFS course.json mount
        	
        	String mastermount = "/" + bench.getApplicationId() + "/classes/" + grp.getId() + "/repositories/" + masterRepoId;
            Page jsonPage = getPageManager().getPage(mastermount + "/course.json");
            if (jsonPage.exists()) {
                // Read raw page contents and extract the channel with a simple pattern
                String content = new Scanner(jsonPage.getReader()).useDelimiter("\\A").next();
                // Captures the first string value of a "channel" key, for example {"channel":
                // "week-2"} yields week-2. Later matches are ignored.
                Matcher matcher = Pattern.compile("\"channel\"\\s*:\\s*\"([^\"]+)\"").matcher(content);
                if (matcher.find()) {
                    channelName = matcher.group(1);
                }
            }
            
            // Still null when course.json is missing or has no "channel" key.
            if (channelName == null) {
                log.error("Deployment aborted: channelname was blank and could not be parsed from mounted course.json.");
                return;
            }
            log.info("VFS Channel Discovery: Automatically resolved initial channel '" + channelName + "' from page cache.");
        }

        // Resolve absolute filesystem or VFS paths
        String masterPath = resolveExternalPath(bench, masterRepoData);

        Data studentRepoData = repoSearcher.query().exact("id", studentRepoId).searchOne();
        boolean needsPhysicalFork = false;
        
        // A missing record is created and saved before any files exist, so needsPhysicalFork
        // forces the fork below even if a directory is already present.
        if (studentRepoData == null) {
            // Dynamic creation mapping for a fresh student environment
            log.info("Creating new database record for student sandbox: " + studentRepoId);
            studentRepoData = repoSearcher.createNewData();
            studentRepoData.setValue("id", studentRepoId);
            studentRepoData.setValue("owner", inReq.getUserName());
            studentRepoData.setValue("learningGroup", grp.getId());
            studentRepoData.setValue("parentrepository", masterRepoId);
            // Marked bare so createRepositoryInstance returns a BareGitRepository for this user's
            // repository.
            studentRepoData.setValue("bare", "true");
            
            repoSearcher.saveData(studentRepoData);
            needsPhysicalFork = true;
        }

        String studentPath = resolveExternalPath(bench, studentRepoData);
        File studentDir = new File(studentPath);
        // Also forks when the record exists but the directory is missing or empty. list() returns
        // null when the path is not a directory.
        if (needsPhysicalFork || !studentDir.exists() || studentDir.list() == null || studentDir.list().length == 0) {
            log.info("Provisioning physical bare sandbox via Git Alternates at: " + studentPath);
            getGitManager().forkRepository(masterPath, studentPath, true, false);
        }

        BaseGitRepository masterRepo = createRepositoryInstance(masterRepoData);
        masterRepo.setExternalPath(masterPath);
        masterRepo.setGitManager(getGitManager());

        BaseGitRepository studentRepo = createRepositoryInstance(studentRepoData);
        studentRepo.setExternalPath(studentPath);
        studentRepo.setGitManager(getGitManager());

        Repository jgitMaster = masterRepo.getGitRepository();
        Repository jgitStudent = studentRepo.getGitRepository();

        // The channel name is a branch on the master. A missing branch stops the deployment before
        // any ref in the user's repository changes.
        Ref productionChannelRef = jgitMaster.findRef("refs/heads/" + channelName);
        if (productionChannelRef == null) {
            log.error("Deployment aborted: Upstream branch 'refs/heads/" + channelName + "' does not exist on master.");
            return;
        }

        ObjectId milestoneCommitId = productionChannelRef.getObjectId();
        // True when the user's repository has no branches at all, which is the state right after a
        // fork that copied no refs.
        boolean isInitialDeployment = jgitStudent.getRefDatabase().getRefsByPrefix("refs/heads/").isEmpty();
        
        String studentTargetBranch = "refs/heads/main";
        Ref studentHeadRef = jgitStudent.findRef(studentTargetBranch);
        
        ObjectId finalCommitIdToApply = milestoneCommitId;
        boolean mergeAttempted = false;
        boolean mergeSuccessful = false;

        // A merge runs only when main already exists. If the user's repository has other branches
        // but no main, main is simply set to the milestone commit below.
        if (!isInitialDeployment && studentHeadRef != null) {
            mergeAttempted = true;
            ObjectId studentCurrentCommitId = studentHeadRef.getObjectId();
            
            log.info("Calculating in-memory merge: Milestone [" + channelName + "] -> Student [" + studentTargetBranch + "]");
            // The second argument makes the merger work in memory, so no working tree is needed in
            // a bare repository.
            ThreeWayMerger inCoreMerger = MergeStrategy.RECURSIVE.newMerger(jgitStudent, true);
            
            // merge returns false when the two commits conflict. In that case no commit is
            // written.
            boolean clearMerge = inCoreMerger.merge(new AnyObjectId[] { studentCurrentCommitId, milestoneCommitId });
            
            if (clearMerge) {
                try (ObjectInserter inserter = jgitStudent.newObjectInserter()) {
                    CommitBuilder mergeCommitSpec = new CommitBuilder();
                    mergeCommitSpec.setTreeId(inCoreMerger.getResultTreeId());
                    // The user's commit is the first parent and the milestone the second, so
                    // first-parent history follows the user's own work.
                    mergeCommitSpec.setParentIds(studentCurrentCommitId, milestoneCommitId);
                    mergeCommitSpec.setAuthor(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
                    mergeCommitSpec.setCommitter(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
                    mergeCommitSpec.setMessage("System: Automated merge unlocking curriculum milestone (" + channelName + ")");
                    
                    finalCommitIdToApply = inserter.insert(mergeCommitSpec);
                    // Flushing makes the new objects readable before the ref update below points
                    // main at them.
                    inserter.flush();
                }
                mergeSuccessful = true;
            }
        }

        // On a conflict main is left as it was and the milestone is force-written to a side
        // branch, for example channel "week-2" gives refs/heads/milestone-week-2 and the page
        // value conflictingBranch "milestone-week-2".
        if (mergeAttempted && !mergeSuccessful) {
            // Handle merge conflicts by saving the milestone to a side branch
            String sideBranchName = "refs/heads/milestone-" + channelName;
            RefUpdate sideUpdate = jgitStudent.updateRef(sideBranchName);
            sideUpdate.setNewObjectId(milestoneCommitId);
            sideUpdate.setForceUpdate(true);
            sideUpdate.update();
            log.warn("Curriculum conflict caught for " + inReq.getUserName() + ". Isolated milestone saved to: " + sideBranchName);
            
            inReq.putPageValue("deploymentStatus", "conflict");
            inReq.putPageValue("conflictingBranch", "milestone-" + channelName);
        } else {
            // Apply the merge result or the initial milestone to the target branch
            RefUpdate studentRefUpdate = jgitStudent.updateRef(studentTargetBranch);
            studentRefUpdate.setNewObjectId(finalCommitIdToApply);
            studentRefUpdate.setForceUpdate(true);
            RefUpdate.Result result = studentRefUpdate.update();
            
            // Links HEAD to main so that clones of the bare repository check out main.
            RefUpdate headLink = jgitStudent.updateRef("HEAD");
            headLink.link(studentTargetBranch);
            
            log.info("Sandbox update finalized on " + studentTargetBranch + ". Action Result: " + result);
            inReq.putPageValue("deploymentStatus", "success");
        }
    }
	
	
    /**
     * Decodes a Basic header into accountname and password request parameters. Requests without a
     * Basic header are left unchanged. An invalid Base64 value makes the decoder throw
     * IllegalArgumentException.
     */
    public void handleAuthentication(WebPageRequest inReq) {
    	getTestBench(inReq);
        HttpServletRequest request = inReq.getRequest();
        String authHeader = request.getHeader("Authorization");
        if (authHeader != null && authHeader.startsWith("Basic ")) {
            String base64Credentials = authHeader.substring("Basic ".length()).trim();
            String credentials = new String(Base64.getDecoder().decode(base64Credentials), StandardCharsets.UTF_8);
            // Split at the first colon only, the password may contain colons
            int colon = credentials.indexOf(':');
            // For "ana:p:w" the user is "ana" and the password is "p:w". With no colon the whole
            // string is the user and the password is empty.
            String username = colon >= 0 ? credentials.substring(0, colon) : credentials;
            String password = colon >= 0 ? credentials.substring(colon + 1) : "";
            
            inReq.setRequestParameter("accountname", username);
            inReq.setRequestParameter("password", password);
            inReq.setRequestParameter("cancelredirect", "true");
        }
    }

    /**
     * GET and fetch (POST to git-upload-pack) need the page's "view" permission, and push (POST to
     * git-receive-pack) needs "edit". A page without that permission, other POST paths and other
     * methods are let through.
     */
    public void checkPermissions(WebPageRequest inReq) 
    {
    	String method = inReq.getMethod();
    	
    	log.info("PATH: " + inReq.getPath() + " Method: " + method + "User: " + inReq.getUser());
		
		if ("GET".equalsIgnoreCase(method))
		{
	    	
			Permission view = inReq.getPage().getPermission("view");
	    	if (view != null)
	    	{
		    	if (!view.passes(inReq))
		    	{
		    		// The WWW-Authenticate header makes Git clients prompt for credentials and
		    		// retry after the 401.
		    		inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
		            inReq.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		            inReq.setHasRedirected(true);//halts the chain
		            return;
		    	}
	    	}
		}
		if ("POST".equalsIgnoreCase(method))
		{
			if (inReq.getPath().endsWith("git-upload-pack"))
			{
				Permission filter = inReq.getPage().getPermission("view");
		    	if (filter != null)
		    	{
			    	if (!filter.passes(inReq))
			    	{
			    		inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
			            inReq.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			            inReq.setHasRedirected(true);//halts the chain
			            return;
			    	}
		    	}
			}
			else if (inReq.getPath().endsWith("git-receive-pack"))
			{
				
				//Push
				Permission filter = inReq.getPage().getPermission("edit");
		    	if (filter != null)
		    	{
			    	if (!filter.passes(inReq))
			    	{
			    		inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
			            inReq.getResponse().setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			            inReq.setHasRedirected(true);//halts the chain
			            return;
			    	}
		    	}
			}
		}
    }
    

	/**
	 * Picks the branch whose tip has the newest commit time and shows the changes between its two
	 * most recent commits as "changes" and "info" page values.
	 */
	public void loadLastCommit(WebPageRequest inReq) throws Exception{

		TestBench bench = getTestBench(inReq);
		String repositoryid = inReq.findValue("repositoryid");
		Data repoData = bench.getSearcher("gitrepository").query().exact("id", repositoryid).searchOne();
		String path = resolveExternalPath(bench, repoData);
		BaseGitRepository repos = createRepositoryInstance(repoData);
		repos.setExternalPath(path);;
		repos.setGitManager(getGitManager());
	    List<Ref> refs = repos.getGitRepository().getRefDatabase().getRefsByPrefix("refs/heads/");
	    String latestBranch = null;
	    ObjectId latestCommit = null;
	    int latestTime = 0;
	    for (Ref ref : refs) {
	        ObjectId commitId = ref.getObjectId();
	        try (RevWalk walk = new RevWalk(repos.getGitRepository())) {
	            RevCommit commit = walk.parseCommit(commitId);
	            // Strictly greater, so when two tips share a time the branch listed first is kept.
	            // A time of 0 or less never wins.
	            if (commit.getCommitTime() > latestTime) {
	                latestTime = commit.getCommitTime();
	                latestBranch = ref.getName();
	                latestCommit = commitId;
	            }
	        }
	    }
	    if (latestBranch != null) { 
	    	latestBranch = latestBranch.startsWith("refs/heads/") ? latestBranch.substring("refs/heads/".length()) : latestBranch;
	    	List<String> commits = repos.getRecentCommitIds(latestBranch);
	    	// A branch with a single commit has nothing to compare, so no page values are set.
	    	if (commits.size() > 1) {
			    String currentHeadId = commits.get(0);
			    String previousCommitId = commits.get(1);
			    Map<String,String> diffs = repos.getDiffs(previousCommitId, currentHeadId);
			    List<Map<String,Object>> changes = new ArrayList();
			    for (Map.Entry<String, String> entry : diffs.entrySet()) {
			        String filename = entry.getKey();
			        String diffText = entry.getValue();
			        // Every entry gets the info of the head commit, because all the diffs come
			        // from the same pair of commits.
			        CommitInfo info = repos.getCommitInfo(currentHeadId);
			        Map<String,Object> change = new HashMap<>();
			        change.put("filename", filename);
			        change.put("info", info);
			        Page page = getPageManager().getPage(path + "/" + filename);
				    // Binary files get the status "binary" and no diff text, while others carry
				    // the diff returned by getDiffs.
				    if (page.isBinary()) {
				    	change.put("status", "binary");
				    } else {
				    	change.put("status", "modified");
				    	change.put("diff", diffText);
				    }
			        changes.add(change);
			    }
			    inReq.putPageValue("changes", changes);
			    inReq.putPageValue("info", repos.getCommitInfo(currentHeadId));
	    	}
	    }
	}

	/**
	 * Creates the repository on disk when its root is missing. It clones from "upstreamurl" when
	 * that is set, and otherwise creates an empty repository.
	 */
	public void validateRepository(WebPageRequest inReq) throws Exception{
		TestBench bench = getTestBench(inReq);
		Data repoData = (Data)inReq.getPageValue("data");
		BaseGitRepository repo = createRepositoryInstance(repoData);
		repo.setExternalPath(resolveExternalPath(bench, repoData));
		if (!repo.doesExist("/")) {
			String upstreamUrl = repoData.get("upstreamurl");
			if (upstreamUrl != null && !upstreamUrl.isEmpty()) {
				repo.cloneFromRemote(upstreamUrl);
			} else {
				repo.initializeRepository();
			}
		}		
	}

	public void handlePush(WebPageRequest inReq) throws Exception{
		TestBench bench = getTestBench(inReq);
		MultiValued repo = (MultiValued)inReq.getPageValue("data");
		String path = resolveExternalPath(bench, repo);
		// Only non-bare repositories have a checkout, so only they get hardReset after a push.
		if (!repo.getBoolean("bare")) {
			getGitManager().hardReset(path);
		}	
	}

	/**
	 * Hands the request to the JGit servlet and then fires a "pulled" or "pushed" event for fetch
	 * and push POSTs.
	 */
	public void handleRequest(WebPageRequest inReq) throws Exception {

		TestBench bench = getTestBench(inReq);
		HttpServletRequest request = inReq.getRequest();
		
		String newPathInfo = inReq.getPath(); 
		

		// The wrapper carries the module's path and the logged-in user name into the servlet
		// request.
		CustomHttpServletRequestWrapper wrappedRequest = new CustomHttpServletRequestWrapper(request, newPathInfo);
		wrappedRequest.setUserName(inReq.getUserName());
		// Process with the actual servlet mounted at the same URL pattern

		getGitServlet(inReq).service(wrappedRequest, inReq.getResponse());

		String method = inReq.getMethod();
		// Looked up after the servlet has written its response, so the events fire whatever the
		// Git operation returned.
		Data repo = getGitManager().findRepo(newPathInfo);
		log.info("REPO found: " + repo);
		      
		if ("POST".equalsIgnoreCase(method))
		{
		    if (newPathInfo.contains("/git-upload-pack")) {
		        bench.fireFrameEvent(inReq, inReq.getUser(), "pulled", repo, "gitrepository");
		        
		    }
		    // Handle pushes
		    else if (newPathInfo.contains("/git-receive-pack")) {
		    	 bench.fireFrameEvent(inReq, inReq.getUser(), "pushed", repo, "gitrepository");
		    }
		}
		// The servlet has already written the response, so page actions and rendering are skipped.
		inReq.setCancelActions(true);//skip the page rendering, the git servlet has written the response
	}

				
	/**
	 * Registers the repository at "repomountpath" only when nothing is mounted there yet. Later
	 * calls return the mounted instance, even if its record has changed since.
	 */
	public BaseGitRepository autoMountRepo(WebPageRequest inReq) {
		 Data repoinfo = getGitManager().findRepo(inReq.getPath());
		 TestBench bench = getTestBench(inReq);
		 String external = resolveExternalPath(bench, repoinfo);
		 String mountpath = inReq.findPathValue("repomountpath");
		 
		 BaseGitRepository repo = (BaseGitRepository)getPageManager().getRepositoryManager().getRepository(mountpath);
		 if( repo == null) {
			 repo = createRepositoryInstance(repoinfo);
			 repo.setGitManager(getGitManager());
			 repo.setExternalPath(external);
			 repo.setPath(mountpath);
			 getPageManager().getRepositoryManager().addRepository(repo);
		 }
		 inReq.putPageValue("repo",repoinfo);
		 return repo;
	}

	

	/**
	 * Mounts the group's master repository at "/<app>/classes/<group>/repositories/<repo>", for
	 * example "/lms/classes/g1/repositories/intro". It returns null when no repository id, master
	 * record or learning group is found.
	 */
	public BaseGitRepository mountCourseModule(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String baserepo = findRepoId(inReq);
		shouldFork(inReq);
		if( baserepo == null) {
			log.info("nothing to do, no repo found..");
			return null;
		}
		Searcher reposearcher = bench.getSearcher("gitrepository");
		Data masterrepo = reposearcher.query().exact("id",baserepo).searchOne();
		Data learninggroup = loadLearningGroup(inReq);
		if( masterrepo == null || learninggroup == null) {
			return null;
		}
		 
		 String mastermount = "/" + bench.getApplicationId() + "/classes/" + learninggroup.getId() + "/repositories/" +masterrepo.getId();
		 BaseGitRepository group = (BaseGitRepository)getPageManager().getRepositoryManager().getRepository(mastermount);
		 if( group == null) {
			 group = createRepositoryInstance(masterrepo);
			 group.setGitManager(getGitManager());
			 String path = resolveExternalPath(bench, masterrepo);
			 group.setExternalPath(path);
			 group.setPath(mastermount);
			 getPageManager().getRepositoryManager().addRepository(group);
		 }
		return group;

	}
	
	
	/**
	 * A test plan setting wins over a learning group setting, which wins over the page property. A
	 * missing page property parses as false.
	 */
	public boolean shouldFork(WebPageRequest inReq)
	{
		TestPlan plan = loadTestPlan(inReq);
		LearningGroup group = loadLearningGroup(inReq);
		if( plan != null && plan.get("autofork") != null) {
			return plan.getBoolean("autofork");
		}
		if( group != null && group.get("autofork") != null) {
			return group.getBoolean("autofork");
		}
		return Boolean.parseBoolean(inReq.findPathValue("autofork"));
	}
		
	/**
	 * The learning group's "gitrepository" value takes precedence over the page property of the
	 * same name.
	 */
	public String findRepoId(WebPageRequest inReq)
	{
		LearningGroup group = loadLearningGroup(inReq);
		if( group != null && group.get("gitrepository") != null) {
			return group.get("gitrepository");
		}
		return inReq.findPathValue("gitrepository");
	}

	
	public void archiveBuild(WebPageRequest inReq) {
		
	}

	/**
	 * Collects every file under the mount path that matches the include patterns into a list page
	 * value, named by "variablename" or "allfiles" by default. The action value of "repomountpath"
	 * wins over the page property.
	 */
	public void loadFileTree(WebPageRequest inReq) {
		 String mountpath = inReq.findActionValue("repomountpath");
		 if( mountpath == null) {
			 mountpath = inReq.findPathValue("repomountpath");
		 }
		 String variable = inReq.findActionValue("variablename");
		 if (variable == null) {
			 variable = "allfiles";
		 }
		ArrayList allfiles = new ArrayList();
		PathProcessor processor = new PathProcessor()
		{
			public void processFile(ContentItem inContent, User inUser) 
			{
				allfiles.add(inContent);
			}
			@Override
			public boolean acceptDir(ContentItem inDir) {
				String path = inDir.getPath();
				Page folder = getPageManager().getPage(path);
				if( folder.isPropertyTrue("llmvisible")) {
					return true;
				}
				return true;
			}

			@Override
			public void process() 
			{
				// Starts from the children of the root, so the root folder itself is never passed
				// to acceptDir.
				List paths = getPageManager().getChildrenPaths(getRootPath(), true);
				for (Iterator iterator = paths.iterator(); iterator.hasNext();)
				{
					String path = (String) iterator.next();
					process(path);
				}
			}

			
			// Folders are expanded through the page manager's child paths, and each child is
			// loaded as a stub. Files reach processFile only when acceptFile passes, which applies
			// the include patterns.
			public void process(ContentItem inInput, User inUser) 
			{
				if (inInput.isFolder())
				{
					if( acceptDir(inInput) )
					{
						processDir(inInput); 
					}
					else
					{
						return;
					}
					
					List paths = getPageManager().getChildrenPaths(inInput.getPath(), true);
					for (Iterator iterator = paths.iterator(); iterator.hasNext();)
					{
						String path = (String) iterator.next();
						ContentItem item = getPageManager().getRepository().getStub(path);
						// With recursion off, subfolders are skipped and only direct files are
						// processed. Recursion is switched on below.
						if( !isRecursive() && item.isFolder())
						{
							continue;
						}
						process(item, inUser);
					}
				}
				else
				{
					if( acceptFile(inInput) )
					{
						processFile(inInput, inUser);
					}
				}
			}
		};
		processor.setRecursive(true);
		processor.setRootPath(mountpath);
		processor.setPageManager(getPageManager());
		
		String matches = inReq.findPathValue("includematches");
		if( matches == null) {
			// The default includes .html, .txt and .md files.
			matches = "*.html ,*.txt, *.md";
		}
		processor.setIncludeMatches(matches);
		processor.process();
		inReq.putPageValue(variable, allfiles);
	}

	/**
	 * Runs a build for the requested branch. When no branch is given, the
	 * branch with the most recent commit is used.
	 */
	public void executeBuild(WebPageRequest inReq) throws Exception
	{
		// Chooses the same newest-commit branch as loadLastCommit when no "branch" is given. If
		// the repository has no branches and no branch was passed, no build starts.
		ScriptLogger log = getScriptLogger(inReq);
		log.info("Build starting");
		TestBench bench = getTestBench(inReq);
		String repositoryid = inReq.findValue("repositoryid");
		String branch = inReq.findValue("branch");
		Data masterrepo = bench.getSearcher("gitrepository").query().exact("id", repositoryid).searchOne();
		String path = resolveExternalPath(bench, masterrepo);
		BaseGitRepository repos = createRepositoryInstance(masterrepo);
		repos.setExternalPath(path);
		repos.setGitManager(getGitManager());
		if (branch == null) {
		    List<Ref> refs = repos.getGitRepository().getRefDatabase().getRefsByPrefix("refs/heads/");
		    String latestBranch = null;
		    ObjectId latestCommit = null;
		    int latestTime = 0;
		    for (Ref ref : refs) {
		        ObjectId commitId = ref.getObjectId();
		        try (RevWalk walk = new RevWalk(repos.getGitRepository())) {
		            RevCommit commit = walk.parseCommit(commitId);
		            if (commit.getCommitTime() > latestTime) {
		                latestTime = commit.getCommitTime();
		                latestBranch = ref.getName();
		                latestCommit = commitId;
		            }
		        }
		    }
		    if (latestBranch != null) {
		    	latestBranch = latestBranch.startsWith("refs/heads/") ? latestBranch.substring("refs/heads/".length()) : latestBranch;
		    	branch = latestBranch;
		    	log.info("Branch: " + latestBranch + " was just pushed to with commit ID: " + latestCommit);
		    }
		}
		if (branch != null) {
			// The branch passed here is a short name such as "main", because the "refs/heads/"
			// prefix was removed above.
			bench.getLearningManager().executeBuild(inReq, repos, masterrepo, branch);
		}
	}
}
