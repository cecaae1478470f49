/*
 * Serves git repositories over HTTP through a JGit GitServlet that is built lazily, and supplies
 * the page actions around it: Basic-auth header parsing, view and edit permission checks by method
 * and service path, and pull or push events fired after serving. Most actions repeat one sequence:
 * look up a "gitrepository" record, turn it into a disk path with resolveExternalPath, and wrap it
 * with createRepositoryInstance before touching JGit. The deploy actions fork a per-user bare
 * sandbox from a group's master repository and bring a channel branch into the sandbox's main,
 * using an in-memory three-way merge and falling back to a side branch on conflict. Other actions
 * mount repositories into the page tree, report the newest commit's diffs, seed or pull
 * repositories over a swarm, list files and start builds. The cached servlet is the only state
 * kept across requests besides the injected manager.
 */
package org.elneno.git;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.api.Git;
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
import org.elneno.git.torrent.TorrentPublish;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.modules.BaseTestingModule;
import org.elneno.testbench.pod.Pod;

/**
 * Servlet module serving git repositories over HTTP and keeping each pod or learning group member's bare sandbox
 * repository in step with the group's master repository. The logger is keyed on GitManager, so its
 * output appears under that category.
 */
public class GitModule extends BaseTestingModule
{
	private static Log log = LogFactory.getLog(GitManager.class);

	/**
	 * Null until the first getGitServlet call, then reused for every later request.
	 */
	protected GitServlet fieldGitServlet;
	/**
	 * Injected manager passed to every repository wrapper and to the servlet's resolver, and used
	 * directly for forking, hard resets, path-to-record lookup and the swarm client.
	 */
	protected GitManager fieldGitManager;
	
	
	public GitManager getGitManager() {
		return fieldGitManager;
	}

	public void setGitManager(GitManager inGitManager) {
		fieldGitManager = inGitManager;
	}

	/**
	 * A non-blank "externalpath" wins and is returned as an absolute filesystem path, with
	 * relative values resolved against the JVM working directory. Otherwise the result is a
	 * page-tree path, e.g. catalog "tb" and id "r1" give "/WEB-INF/data/tb/gitrepositories/r1".
	 * Callers that need a real folder pass the result through
	 * getPageManager().getPage(...).getContentItem().getAbsolutePath().
	 */
	public String resolveExternalPath(TestBench bench, Data repoInfo) 
	{
	    // 1. Check if the database record contains a custom entry (e.g., external disk path)
	    if (repoInfo != null) 
	    {
	        String extPath = repoInfo.get("externalpath");
	        if (extPath != null && !extPath.trim().isEmpty()) 
	        {
	        	File file = new File(extPath);
	            return file.getAbsolutePath();
	        }
	    }
	    // 2. Default Fallback Lookup Path
	    return "/WEB-INF/data/" + bench.getCatalogId() + "/gitrepositories/" + repoInfo.getId();
	}

	/**
	 * Returns an unconfigured wrapper; every caller then sets the external path and the GitManager
	 * before calling getGitRepository. A null record or a record with no "bare" field gives a bare
	 * wrapper.
	 */
	public BaseGitRepository createRepositoryInstance(Data repoInfo) 
	{
	    boolean isBare = true; // Default safety fallback

	    // 1. Check if the specific Data record contains a 'bare' field setting
	    if (repoInfo != null && repoInfo.get("bare") != null) 
	    {
	        // parseBoolean accepts only "true" in any letter case, so a value such as "yes" or "1"
	        // yields a WorkingGitRepository.
	        isBare = Boolean.parseBoolean(repoInfo.get("bare"));
	    }
	    // 2. Instantiate the correct class based on the structural configuration
	    return isBare ? new BareGitRepository() : new WorkingGitRepository();
	}
	
	
	/**
	 * Built once on first use and reused afterwards. The resolver is wired in only on that first
	 * call, and later calls ignore inReq. The servlet is initialised with the request's servlet
	 * context, since it registers its git service paths only in init.
	 */
	public synchronized GitServlet getGitServlet(WebPageRequest inReq) throws ServletException
	{
	    // The null check and the build both run under the method's lock, so two first requests
	    // arriving together cannot initialise two servlets.
	    if (fieldGitServlet == null) 
	    {
	        GitServlet servlet = new GitServlet();
	        
	        // Configure the resolver to find physical repositories on disk
	        RepoResolver resolver = new RepoResolver();
	        resolver.setGitManager(getGitManager());
	        resolver.setPageManager(getPageManager());
	        resolver.setModuleManager(getModuleManager());
	        // The resolver maps each incoming request path to a repository, using the same
	        // managers as this module.
	        servlet.setRepositoryResolver(resolver);
	        ServletContext context = inReq.getRequest().getServletContext();
	        // Minimal inline config: the servlet is named "git", receives the request's servlet
	        // context and has no init parameters, so repository lookup is configured only through
	        // the resolver set above.
	        servlet.init(new ServletConfig()
	        {
	        	public String getServletName()
	        	{
	        		return "git";
	        	}
	        	public ServletContext getServletContext()
	        	{
	        		return context;
	        	}
	        	public String getInitParameter(String inName)
	        	{
	        		return null;
	        	}
	        	public Enumeration<String> getInitParameterNames()
	        	{
	        		return Collections.emptyEnumeration();
	        	}
	        });
	        // Assigned only after init returns, so if init throws, the field stays null and the
	        // next request tries again.
	        fieldGitServlet = servlet;
	    }
	    return fieldGitServlet;
	}
	
	
	public void deployChannel(WebPageRequest inReq) throws Exception 
	{
	    // Deploys a channel branch of the pod's master repository into the caller's sandbox. The
	    // outcome goes to page value "deploymentStatus" ("success" or "conflict"). Every early
	    // return only logs and sets no page value.
	    TestBench bench = getTestBench(inReq);
	    Searcher repoSearcher = bench.getSearcher("gitrepository");
	    
	    // 1. Resolve IDs from Context Pod Path Parameters
	    Data grp = this.loadPod(inReq);
	    String masterRepoId = grp.get("gitrepository");
	    // No separator is added, so master "course1" and user "alice" give sandbox id
	    // "course1alice".
	    String studentRepoId = masterRepoId + inReq.getUserName();
	    String channelName = inReq.findValue("channelname");	    
	    if (masterRepoId == null || studentRepoId == null) 
	    {
	        log.error("Skipping deployment: Missing masterrepositoryid or studentrepositoryid.");
	        return;
	    }
	    Data masterRepoData = repoSearcher.query().exact("id", masterRepoId).searchOne();
	    if (masterRepoData == null) 
	    {
	        log.error("Skipping deployment: Could not resolve master repository database record for ID: " + masterRepoId);
	        return;
	    }
	    // 2. Resolve channelName from the mounted course.json if it was omitted
	    if (channelName == null || channelName.trim().isEmpty()) 
	    {
	        // Point to the virtual folder mount of the master repository
	        String mastermount = "/" + bench.getApplicationId() + "/pods/" + grp.getId() + "/repositories/" + masterRepoId;
	        
	        // The path matches the mount that mountCourseModule registers for this pod and
	        // repository, so course.json is read through that mounted repository.
	        Page jsonPage = getPageManager().getPage(mastermount + "/course.json");
	        if (jsonPage.exists()) 
	        {
	            // Read the whole content of the page
	            String content = new Scanner(jsonPage.getReader()).useDelimiter("\\A").next();
	            // Regex lookup rather than JSON parsing: the first "channel" string anywhere in
	            // the file matches, e.g. {"title":"x","channel":"week-2"} gives "week-2", and a
	            // value containing an escaped quote is cut at that quote.
	            Matcher matcher = Pattern.compile("\"channel\"\\s*:\\s*\"([^\"]+)\"").matcher(content);
	            if (matcher.find()) 
	            {
	                channelName = matcher.group(1);
	            }
	        }
	        if (channelName == null) 
	        {
	        	
	            log.error("Deployment aborted: channelname was blank and could not be parsed from mounted course.json.");
	            return;
	        }
	        log.info("VFS Channel Discovery: Automatically resolved initial channel '" + channelName + "' from page cache.");
	    }
	    // Computed after the channel is known; forkRepository uses it as the source and the master
	    // wrapper uses it as its location.
	    String masterPath = this.resolveExternalPath(bench, masterRepoData);

	    // 3. Provision Student Sandbox (Fork-on-Access / Lazy Provisioning)
	    Data studentRepoData = repoSearcher.query().exact("id", studentRepoId).searchOne();
	    boolean needsPhysicalFork = false;
	    // A missing sandbox record is created here and saved before any disk work. It links the
	    // owner, pod and parent, and stores bare "true" so the wrapper built below is a
	    // BareGitRepository.
	    if (studentRepoData == null) 
	    {
	        log.info("Creating new database record for student sandbox: " + studentRepoId);
	        studentRepoData = repoSearcher.createNewData();
	        studentRepoData.setValue("id", studentRepoId);
	        studentRepoData.setValue("owner", inReq.getUserName());
	        studentRepoData.setValue("pod", grp.getId());
	        studentRepoData.setValue("parentrepository", masterRepoId);
	        studentRepoData.setValue("bare", "true"); // Explicitly mark structure as bare
	        repoSearcher.saveData(studentRepoData);
	        // Forces a fork even if a folder already exists at the sandbox path, because the
	        // record was new.
	        needsPhysicalFork = true;
	    }

	    String studentPath = this.resolveExternalPath(bench, studentRepoData);
	    // Going through the page manager turns a page-tree fallback path into the real folder on
	    // disk, so the existence check below inspects the actual directory.
	    File studentDir = new File(getPageManager().getPage(studentPath).getContentItem().getAbsolutePath());

	    // Check if the physical disk directory has actually been initialized
	    if (needsPhysicalFork || !studentDir.exists() || studentDir.list() == null || studentDir.list().length == 0) 
	    {
	        // Runs for a new record, or for a folder that is missing, unreadable (list() returns
	        // null) or empty. An existing non-empty sandbox is never forked again.
	        log.info("Provisioning physical bare sandbox via Git Alternates at: " + studentPath);
	        this.getGitManager().forkRepository(masterPath, studentPath, true, false);
	    }

	    // 4. Work directly with the JGit repositories behind the wrappers
	    BaseGitRepository masterRepo = this.createRepositoryInstance(masterRepoData);
	    masterRepo.setExternalPath(masterPath);
	    masterRepo.setGitManager(this.getGitManager());

	    BaseGitRepository studentRepo = this.createRepositoryInstance(studentRepoData);
	    studentRepo.setExternalPath(studentPath);
	    studentRepo.setGitManager(this.getGitManager());

	    // Each wrapper opens the JGit repository at the path set on it just above, so both setters
	    // must run before this call.
	    Repository jgitMaster = masterRepo.getGitRepository();
	    Repository jgitStudent = studentRepo.getGitRepository();

	    // Verify the milestone branch tip exists on the master repository
	    Ref productionChannelRef = jgitMaster.findRef("refs/heads/" + channelName);
	    // This abort happens after provisioning, so the sandbox record and folder created above
	    // remain in place.
	    if (productionChannelRef == null) 
	    {
	        log.error("Deployment aborted: Upstream branch 'refs/heads/" + channelName + "' does not exist on master.");
	        return;
	    }
	    // This id comes from the master, but the merge and ref updates below look it up in the
	    // student repository, so they depend on the sandbox being able to read the master's
	    // objects.
	    ObjectId milestoneCommitId = productionChannelRef.getObjectId();
	    
	    // 5. Calculate In-Memory 3-Way Update Guard
	    boolean isInitialDeployment = jgitStudent.getRefDatabase().getRefsByPrefix("refs/heads/").isEmpty();
	    // Every deployment lands on main, whichever channel is deployed.
	    String studentTargetBranch = "refs/heads/main"; // Student mainline anchor
	    Ref studentHeadRef = jgitStudent.findRef(studentTargetBranch);
	    
	    // Used as is when no merge happens, so a first deployment points main straight at the
	    // milestone commit.
	    ObjectId finalCommitIdToApply = milestoneCommitId;
	    boolean mergeAttempted = false;
	    boolean mergeSuccessful = false;

	    // A merge runs only when the sandbox already has branches and main is one of them. A
	    // sandbox with other branches but no main takes the else path below, and main is set to
	    // the milestone.
	    if (!isInitialDeployment && studentHeadRef != null) 
	    {
	        mergeAttempted = true;
	        ObjectId studentCurrentCommitId = studentHeadRef.getObjectId();
	        
	        log.info("Calculating in-memory merge: Milestone [" + channelName + "] -> Student [" + studentTargetBranch + "]");

	        // Initialize an isolated in-core recursive merger instance
	        ThreeWayMerger inCoreMerger = MergeStrategy.RECURSIVE.newMerger(jgitStudent, true);
	        
	        // Pass only the tip IDs; the merger computes the common ancestor itself
	        boolean clearMerge = inCoreMerger.merge(new AnyObjectId[] { studentCurrentCommitId, milestoneCommitId });

	        // False means the merge hit conflicts or failed, and no result tree is available, so
	        // no commit is written.
	        if (clearMerge) 
	        {
	            // Write the merge commit with both parents into the student repository
	            try (ObjectInserter inserter = jgitStudent.newObjectInserter()) 
	            {
	                CommitBuilder mergeCommitSpec = new CommitBuilder();
	                mergeCommitSpec.setTreeId(inCoreMerger.getResultTreeId());
	                // The sandbox tip is the first parent and the milestone the second, so the new
	                // commit descends from the current main.
	                mergeCommitSpec.setParentIds(studentCurrentCommitId, milestoneCommitId);
	                mergeCommitSpec.setAuthor(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
	                mergeCommitSpec.setCommitter(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
	                mergeCommitSpec.setMessage("System: Automated merge unlocking curriculum milestone (" + channelName + ")");
	                
	                finalCommitIdToApply = inserter.insert(mergeCommitSpec);
	                // Flushing writes the new objects before the ref update below points main at
	                // them.
	                inserter.flush();
	            }
	            // Only a written commit counts as success; a failed merge leaves mergeAttempted
	            // true and this flag false.
	            mergeSuccessful = true;
	        }
	    }

	    // 6. Final Branch Reference Update Execution
	    if (mergeAttempted && !mergeSuccessful) 
	    {
	        // Conflict caught! Preserve student local edits safely.
	        String sideBranchName = "refs/heads/milestone-" + channelName;
	        // The milestone goes to its own branch and main is left as the student had it; e.g.
	        // channel "week-2" gives refs/heads/milestone-week-2, and deploying that channel again
	        // overwrites the branch.
	        RefUpdate sideUpdate = jgitStudent.updateRef(sideBranchName);
	        sideUpdate.setNewObjectId(milestoneCommitId);
	        sideUpdate.setForceUpdate(true);
	        sideUpdate.update();

	        log.warn("Curriculum conflict caught for " + inReq.getUserName() + ". Isolated milestone saved to: " + sideBranchName);
	        inReq.putPageValue("deploymentStatus", "conflict");
	        // The short branch name is exposed without the refs/heads/ prefix.
	        inReq.putPageValue("conflictingBranch", "milestone-" + channelName);
	    } 
	    else 
	    {
	        // Move the sandbox branch to the deployment commit
	        RefUpdate studentRefUpdate = jgitStudent.updateRef(studentTargetBranch);
	        studentRefUpdate.setNewObjectId(finalCommitIdToApply);
	        // Forcing lets the update succeed whatever main held before; after a clean merge the
	        // new commit has the old tip as a parent anyway.
	        studentRefUpdate.setForceUpdate(true);
	        
	        // The result is logged only; success is reported either way.
	        RefUpdate.Result result = studentRefUpdate.update();
	        
	        // Reattach student HEAD pointer to main
	        RefUpdate headLink = jgitStudent.updateRef("HEAD");
	        // Makes HEAD a symbolic ref to main, so clients cloning the bare sandbox get main as
	        // their default branch.
	        headLink.link(studentTargetBranch);

	        log.info("Sandbox update finalized on " + studentTargetBranch + ". Action Result: " + result);
	        inReq.putPageValue("deploymentStatus", "success");
	    }
	}
	
    /**
     * Deploy a specific Milestone or Build Channel from a Master repository to the current student's repository.
     * If a student-specific repository does not exist, it forks one dynamically from the master.
     */

    public void deployLearningGroupChannel(WebPageRequest inReq) throws Exception {
        // Follows the same steps as deployChannel, with three differences: the group comes from
        // loadLearningGroup, course.json is read under the /classes/ mount, and the new record
        // stores the group in "learningGroup" instead of "pod".
        TestBench bench = getTestBench(inReq);
        Searcher repoSearcher = bench.getSearcher("gitrepository");
        Data grp = loadLearningGroup(inReq);
        String masterRepoId = grp.get("gitrepository");
        String studentRepoId = masterRepoId + inReq.getUserName(); // Convention: masterRepoId + user name
        String channelName = inReq.findValue("channelname"); // Branch name corresponding to the curriculum Milestone
        
        

        if (masterRepoId == null || studentRepoId == null) {
            log.error("Skipping deployment: Missing masterrepositoryid or studentrepositoryid.");
            return;
        }

        Data masterRepoData = repoSearcher.query().exact("id", masterRepoId).searchOne();
        if (masterRepoData == null) {
            log.error("Skipping deployment: Could not resolve master repository database record for ID: " + masterRepoId);
            return;
        }
        
        if (channelName == null || channelName.trim().isEmpty()) {
            // Attempt to parse it directly from the VFS course.json mount
        	
        	String mastermount = "/" + bench.getApplicationId() + "/classes/" + grp.getId() + "/repositories/" + masterRepoId;
            // Same path pattern as mountLearningGroupCourseModule uses, so the file is read
            // through that mount.
            Page jsonPage = getPageManager().getPage(mastermount + "/course.json");
            if (jsonPage.exists()) {
                // Read raw page contents and extract the channel with a simple pattern
                String content = new Scanner(jsonPage.getReader()).useDelimiter("\\A").next();
                Matcher matcher = Pattern.compile("\"channel\"\\s*:\\s*\"([^\"]+)\"").matcher(content);
                if (matcher.find()) {
                    channelName = matcher.group(1);
                }
            }
            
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
        
        if (studentRepoData == null) {
            // Dynamic creation mapping for a fresh student environment
            log.info("Creating new database record for student sandbox: " + studentRepoId);
            studentRepoData = repoSearcher.createNewData();
            studentRepoData.setValue("id", studentRepoId);
            studentRepoData.setValue("owner", inReq.getUserName());
            // Unlike the pod version, the group link goes in the "learningGroup" field.
            studentRepoData.setValue("learningGroup", grp.getId());
            studentRepoData.setValue("parentrepository", masterRepoId);
            studentRepoData.setValue("bare", "true");
            
            repoSearcher.saveData(studentRepoData);
            needsPhysicalFork = true;
        }

        String studentPath = resolveExternalPath(bench, studentRepoData);
        File studentDir = new File(getPageManager().getPage(studentPath).getContentItem().getAbsolutePath());
        // Same provisioning rule as deployChannel: a new record, or a missing, unreadable or empty
        // folder triggers the fork.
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

        Ref productionChannelRef = jgitMaster.findRef("refs/heads/" + channelName);
        if (productionChannelRef == null) {
            log.error("Deployment aborted: Upstream branch 'refs/heads/" + channelName + "' does not exist on master.");
            return;
        }

        ObjectId milestoneCommitId = productionChannelRef.getObjectId();
        // An empty sandbox counts as a first deployment, so main is set to the milestone with no
        // merge.
        boolean isInitialDeployment = jgitStudent.getRefDatabase().getRefsByPrefix("refs/heads/").isEmpty();
        
        String studentTargetBranch = "refs/heads/main";
        Ref studentHeadRef = jgitStudent.findRef(studentTargetBranch);
        
        ObjectId finalCommitIdToApply = milestoneCommitId;
        boolean mergeAttempted = false;
        boolean mergeSuccessful = false;

        // The merge path is the same as in deployChannel: the student tip is the first parent and
        // the milestone the second, written only on a clean merge.
        if (!isInitialDeployment && studentHeadRef != null) {
            mergeAttempted = true;
            ObjectId studentCurrentCommitId = studentHeadRef.getObjectId();
            
            log.info("Calculating in-memory merge: Milestone [" + channelName + "] -> Student [" + studentTargetBranch + "]");
            ThreeWayMerger inCoreMerger = MergeStrategy.RECURSIVE.newMerger(jgitStudent, true);
            
            boolean clearMerge = inCoreMerger.merge(new AnyObjectId[] { studentCurrentCommitId, milestoneCommitId });
            
            if (clearMerge) {
                try (ObjectInserter inserter = jgitStudent.newObjectInserter()) {
                    CommitBuilder mergeCommitSpec = new CommitBuilder();
                    mergeCommitSpec.setTreeId(inCoreMerger.getResultTreeId());
                    mergeCommitSpec.setParentIds(studentCurrentCommitId, milestoneCommitId);
                    mergeCommitSpec.setAuthor(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
                    mergeCommitSpec.setCommitter(new PersonIdent("LMS Engine", "orchestrator@engine.example"));
                    mergeCommitSpec.setMessage("System: Automated merge unlocking curriculum milestone (" + channelName + ")");
                    
                    finalCommitIdToApply = inserter.insert(mergeCommitSpec);
                    inserter.flush();
                }
                mergeSuccessful = true;
            }
        }

        // On conflict, main is untouched and the milestone is force-written to
        // refs/heads/milestone-<channel>.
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
            // As in deployChannel, the update result is only logged.
            RefUpdate.Result result = studentRefUpdate.update();
            
            RefUpdate headLink = jgitStudent.updateRef("HEAD");
            headLink.link(studentTargetBranch);
            
            log.info("Sandbox update finalized on " + studentTargetBranch + ". Action Result: " + result);
            inReq.putPageValue("deploymentStatus", "success");
        }
    }

	/**
	 * Does no authentication itself. It only copies Basic credentials into the "accountname" and
	 * "password" request parameters for a later login step to use. A request without a header
	 * starting with "Basic " is left unchanged.
	 */
	public void handleAuthentication(WebPageRequest inReq) 
	{
	    this.getTestBench(inReq);
	   
	    HttpServletRequest request = inReq.getRequest();
	    String authHeader = request.getHeader("Authorization");

	    if (authHeader != null && authHeader.startsWith("Basic ")) 
	    {
	        String base64Credentials = authHeader.substring("Basic ".length()).trim();
	        // Base64.getDecoder throws IllegalArgumentException on malformed input, which this
	        // method does not catch.
	        String credentials = new String(Base64.getDecoder().decode(base64Credentials), StandardCharsets.UTF_8);
	        
	        // credentials = username:password, split at the first colon only
	        final int colon = credentials.indexOf(':');
	        // Splits at the first colon only, so "alice:p:q" gives user "alice" and password
	        // "p:q". With no colon, the whole string is the user name and the password is empty.
	        final String username = colon >= 0 ? credentials.substring(0, colon) : credentials;
	        final String password = colon >= 0 ? credentials.substring(colon + 1) : "";
	        
	        inReq.setRequestParameter("accountname", username);
	        inReq.setRequestParameter("password", password);
	        
	        inReq.setRequestParameter("cancelredirect", "true");
	    }
	}
	
	/**
	 * GET requests and POSTs to git-upload-pack need "view", and POSTs to git-receive-pack need
	 * "edit". Other methods and paths are not checked here, and a page with no such permission
	 * defined lets the request through.
	 */
	public void checkPermissions(WebPageRequest inReq)
	{
	    String method = inReq.getMethod();
	    log.info("PATH: " + inReq.getPath() + " Method: " + method + "User: " + String.valueOf(inReq.getUser()));

	    // 1. Reading and discovery require the view permission
	    if ("GET".equalsIgnoreCase(method)) 
	    {
	        Permission view = inReq.getPage().getPermission("view");
	        if (view != null && !view.passes(inReq)) 
	        {
	        	// A 401 with a Basic challenge makes git clients ask for credentials and retry,
	        	// and the retried header is then read by handleAuthentication.
	        	inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
	        	inReq.getResponse().setStatus(401);
	        	inReq.setHasRedirected(true); // Setting this to true prevents OpenEdit from rendering a 404
	        	return;
	        }
	    }
	    
	    if ("POST".equalsIgnoreCase(method) )
	    {
	        // Fetching a pack requires view, pushing a pack requires edit
	    	if( inReq.getPath().endsWith("git-upload-pack"))
	    	{
	    		Permission filter = inReq.getPage().getPermission("view");
	    		if (filter != null && !filter.passes(inReq)) 
		        {
	    			
		        	inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
		        	inReq.getResponse().setStatus(401);
		        	inReq.setHasRedirected(true); // Setting this to true prevents OpenEdit from rendering a 404
		        	return;
		        }
	    		
	    	}
	    	else if( inReq.getPath().endsWith("git-receive-pack") )
	    	{
	    		Permission filter = inReq.getPage().getPermission("edit");
		        if (filter != null && !filter.passes(inReq)) 
	    		{
		        	inReq.getResponse().setHeader("WWW-Authenticate", "Basic realm=\"Git Repository\"");
		        	inReq.getResponse().setStatus(401);
		        	inReq.setHasRedirected(true); // Setting this to true prevents OpenEdit from rendering a 404
		        	return;
		        }
	    	}
	        
	    }
	}
	
	/**
	 * Reports the newest change in a repository. It picks the branch whose tip has the latest
	 * commit time, takes its two most recent commits, and puts per-file diff rows in "changes" and
	 * the head's details in "info". Nothing is set when the repository has no branches or the
	 * chosen branch has only one commit.
	 */
	public void loadLastCommit(WebPageRequest inReq) throws Exception 
	{
	    TestBench bench = this.getTestBench(inReq);
	    
	    // 1. Resolve the target repository record
	    String repositoryid = inReq.findValue("repositoryid");
	    Searcher repoSearcher = bench.getSearcher("gitrepository");
	    Data repoData = repoSearcher.query().exact("id", repositoryid).searchOne();

	    // 2. Construct the repository wrapper
	    String path = this.resolveExternalPath(bench, repoData);	    
	    BaseGitRepository repos = this.createRepositoryInstance(repoData);
	    repos.setExternalPath(path);
	    repos.setGitManager(this.getGitManager());
	    
	    
	    List<Ref> refs = repos.getGitRepository().getRefDatabase().getRefsByPrefix("refs/heads/");
	    
	    String latestBranch = null;
	    ObjectId latestCommit = null;
	    // Starting at 0 lets any real commit time win. A strict greater-than keeps the first
	    // branch seen when two tips share the same second.
	    int latestTime = 0;
	    
	    // Iterate through all local branches to find the head commit with the highest timestamp
	    for (Ref ref : refs) 
	    {
	        ObjectId commitId = ref.getObjectId();
	        // Each branch gets its own RevWalk, closed by try-with-resources.
	        try (RevWalk walk = new RevWalk(repos.getGitRepository())) 
	        {
	        	RevCommit commit = walk.parseCommit(commitId);
	            if (commit.getCommitTime() > latestTime) 
	            {
	                latestTime = commit.getCommitTime();
	                latestBranch = ref.getName();
	                latestCommit = commitId;
	            }
	        }
	    }
	    if (latestBranch != null) 
	    {
	        // Strip the refs/heads/ prefix
	        latestBranch = latestBranch.startsWith("refs/heads/") 
	                ? latestBranch.substring("refs/heads/".length()) 
	                : latestBranch;

	        // The short branch name is passed, which is why the prefix is stripped first. Index 0
	        // is treated as the head and index 1 as its predecessor.
	        List<String> commits = repos.getRecentCommitIds(latestBranch);

	        if (commits.size() > 1) 
	        {
	            String currentHeadId = commits.get(0);
	            String previousCommitId = commits.get(1);

	            Map<String, String> diffs = repos.getDiffs(previousCommitId, currentHeadId);

	           
	            // Rows holding text diffs as well as binary file markers
	            List<Map<String, Object>> changes = new ArrayList<>();

	            for (Map.Entry<String, String> entry : diffs.entrySet()) 
	            {
	                String filename = entry.getKey();
	                String txt = entry.getValue();
	                // The same head's info is attached to every row.
	                CommitInfo info = repos.getCommitInfo(currentHeadId);
	                Map<String, Object> change = new HashMap<>();
	                change.put("filename", filename);
	                change.put("info", info);
	                // Binary detection goes through the page tree at the repository path plus the
	                // file name. Binary rows get status "binary" and no diff text.
	                Page page = this.getPageManager().getPage(path + "/" + filename);
	                if(page.isBinary())
	                {
	                	change.put("status", "binary");
	                }
	                else
	                {
		                change.put("status", "modified");
		                change.put("diff", txt);
	                }
	                changes.add(change);
	            }
	            inReq.putPageValue("changes", changes);
	            inReq.putPageValue("info", repos.getCommitInfo(currentHeadId));
	        }
	    }
	}
	
	public void validateRepository(WebPageRequest inReq) throws Exception
	{
	    TestBench bench = getTestBench(inReq);
	    // Works on the record placed in page value "data".
	    Data repoData = (Data) inReq.getPageValue("data");

	    BaseGitRepository repo = this.createRepositoryInstance(repoData);
	    repo.setGitManager(this.getGitManager());
	    repo.setExternalPath(this.resolveExternalPath(bench, repoData));

	    // Acts only when the folder is not already a git repository. It clones when "upstreamurl"
	    // is non-empty and otherwise creates an empty repository; an existing repository is left
	    // unchanged.
	    if (!getGitManager().isGitRepository(repo.getRepositoryFolder().getPath())) 
	    {
	        String upstreamUrl = repoData.get("upstreamurl");
	        if (upstreamUrl != null && !upstreamUrl.isEmpty())
	        {
	        	repo.cloneFromRemote(upstreamUrl);
	        }
	        else
	        {
	            repo.initializeRepository();
	        }
	    }
	}
	  
		
	public void handlePush(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		// The cast requires the "data" page value to be a MultiValued record.
		MultiValued repo = (MultiValued) inReq.getPageValue("data");
		String path = this.resolveExternalPath(bench,repo);
		// Only a working-copy repository has checked-out files to reset to the pushed state; bare
		// repositories are skipped.
		if( this.createRepositoryInstance(repo) instanceof WorkingGitRepository )
		{
			//Working copy so do a hard reset
			this.getGitManager().hardReset(path);
		}
	}
		
	/**
	 * The servlet writes the git response first. The repository record is then looked up from the
	 * same path, and a "pulled" or "pushed" frame event is fired for POSTs to upload-pack or
	 * receive-pack. GET discovery requests fire no event.
	 */
	public void handleRequest(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		
		HttpServletRequest request = inReq.getRequest();
		String newPathInfo = inReq.getPath();
		
		// The wrapper hands the page path to the servlet as its path info, so the resolver sees
		// the path of the page that was requested.
		CustomHttpServletRequestWrapper wrappedRequest =  new CustomHttpServletRequestWrapper(request, newPathInfo);
		wrappedRequest.setUserName(inReq.getUserName());
		getGitServlet(inReq).service(wrappedRequest, inReq.getResponse());
		
		String method = inReq.getMethod();
	    
		Data repo = this.getGitManager().findRepo(newPathInfo);
		log.info("REPO found: " + repo);
		
		if( "POST".equalsIgnoreCase(method) )
		{
			if( newPathInfo.contains("/git-upload-pack") )
			{
				// Fired after service returns, whatever status the servlet wrote.
				bench.fireFrameEvent(inReq,inReq.getUser(),"pulled",repo,"gitrepository");   
			}
			else if( newPathInfo.contains("/git-receive-pack") )
			{
				bench.fireFrameEvent(inReq,inReq.getUser(),"pushed",repo,"gitrepository");   
			}
		}
		inReq.setCancelActions(true);
	}	
	
	
	
	/**
	 * Mounts the repository matching the request path at "repomountpath". A repository already
	 * registered there is reused, so the record and path are applied only on first mount. The cast
	 * requires whatever is registered at that path to be a BaseGitRepository.
	 */
	public BaseGitRepository autoMountRepo(WebPageRequest inReq) 
	{
	    Data repoinfo = this.getGitManager().findRepo(inReq.getPath());

	    TestBench bench = getTestBench(inReq);

		String external = this.resolveExternalPath(bench,repoinfo);
		String mountpath = inReq.findPathValue("repomountpath");
		BaseGitRepository repo = (BaseGitRepository) getPageManager().getRepositoryManager().getRepository(mountpath);
		if( repo == null)
	    {
            repo = this.createRepositoryInstance(repoinfo);
			repo.setGitManager( this.getGitManager() );
			repo.setExternalPath(external);
			repo.setPath(mountpath);
			getPageManager().getRepositoryManager().addRepository(repo);
	    }
		// The record is exposed on every call, whether the mount was new or reused.
		inReq.putPageValue("repo", repoinfo);
		return repo;
	}

	// Mounts the pod's master repository under /appid/pods/podid/repositories/repoid
	public BaseGitRepository mountCourseModule(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		// The id comes from the pod's "gitrepository" field, with the path value as the fallback.
		String baserepo = findRepoId(inReq);
		shouldFork(inReq);
		if(baserepo == null)
		{
			log.info("nothing to do, no repo found..");
			return null;
		}
		Searcher reposearcher = bench.getSearcher("gitrepository");
		Data masterrepo = reposearcher.query().exact("id", baserepo).searchOne();

		Data pod = this.loadPod(inReq); //Use real pathinfo
		
		if( masterrepo == null || pod == null)
		{
			return null;
		}
		// For example, application "lms", pod "p7" and repository "r1" give
		// "/lms/pods/p7/repositories/r1", the same path deployChannel reads course.json from.
		String mastermount = "/" + bench.getApplicationId() + "/pods/" + pod.getId() + "/repositories/" + masterrepo.getId();
		BaseGitRepository group = (BaseGitRepository) getPageManager().getRepositoryManager().getRepository(mastermount);
		// Registration happens once per mount path; later calls get the already registered
		// instance.
		if( group == null)
	    {
			group = this.createRepositoryInstance(masterrepo);		
			group.setGitManager( this.getGitManager() );
	        
	        String path = resolveExternalPath(bench, masterrepo);
	        
			group.setExternalPath(path);
			group.setPath(mastermount);
			getPageManager().getRepositoryManager().addRepository(group);
	    }
		return group;
	}

	/**
	 * Checks in this order: the test plan's "autofork", then the pod's, then the "autofork" path
	 * value. The first one present wins, and a missing path value parses as false.
	 */
	public boolean shouldFork(WebPageRequest inReq) 
	{
		TestPlan plan = this.loadTestPlan(inReq);
		Pod group = this.loadPod(inReq); //Use real pathinfo
		if( plan != null && plan.get("autofork") != null) 
		{
			return plan.getBoolean("autofork");
		}
		if( group != null && group.get("autofork") != null) 
		{
			return group.getBoolean("autofork");
		}
		return Boolean.parseBoolean(inReq.findPathValue("autofork"));
		
	}

	/**
	 * A non-null pod field takes precedence over the path value.
	 */
	public String findRepoId(WebPageRequest inReq) 
	{
		Pod group = this.loadPod(inReq); //Use real pathinfo
		if( group != null && group.get("gitrepository") != null) {
			return group.get("gitrepository");
		}

		return inReq.findPathValue("gitrepository");
	}

	/**
	 * Same mounting as mountCourseModule, but for a learning group, under
	 * "/<app>/classes/<group>/repositories/<repo>", matching deployLearningGroupChannel.
	 */
	public BaseGitRepository mountLearningGroupCourseModule(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String baserepo = findLearningGroupRepoId(inReq);
		shouldForkLearningGroup(inReq);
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
	 * Same precedence as shouldFork, with the learning group in place of the pod.
	 */
	public boolean shouldForkLearningGroup(WebPageRequest inReq)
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
	 * The learning group's field first, then the path value.
	 */
	public String findLearningGroupRepoId(WebPageRequest inReq)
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
	 * Seed a repository: publish its refs into a temporary seed folder and
	 * register it with the swarm. Params: repositoryid. Sets seeddir, infohash,
	 * refs on the page.
	 */
	public void torrentSeed(WebPageRequest inReq) throws Exception 
	{
		// A blank id returns without setting any page value.
		String repositoryid = inReq.findValue("repositoryid");
		if (repositoryid == null || repositoryid.trim().isEmpty())
		{
			return;
		}
		TestBench bench = getTestBench(inReq);
		Searcher reposearcher = bench.getSearcher("gitrepository");
		Data repoData = reposearcher.query().exact("id", repositoryid).searchOne();
		if (repoData == null) 
		{
			inReq.putPageValue("error", "No gitrepository record with id '" + repositoryid + "'");
			return;
		}
		BaseGitRepository repo = createRepositoryInstance(repoData);
		repo.setExternalPath(resolveExternalPath(bench, repoData));
		repo.setGitManager(getGitManager());		
		File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		// Both names must resolve to an entry directly inside the temp directory, so an id such as
		// "../x" or "a/b" is rejected before any file is touched.
		if (!isDirectChild(tmpDir, "tf-seed-" + repositoryid) || !isDirectChild(tmpDir, repositoryid + ".torrent"))
		{
			inReq.putPageValue("error", "Invalid gitrepository id '" + repositoryid + "'");
			return;
		}
		File seedDir = new File(tmpDir, "tf-seed-" + repositoryid);
		Map<String, String> refs;
		// try-with-resources closes this JGit repository once publishing ends.
		try (Repository jgit = repo.getGitRepository()) 
		{
			refs = TorrentPublish.publish(jgit, seedDir);
		}
		String infohash = getGitManager().getSwarmClient().seed(
				seedDir, new File(seedDir.getParentFile(), repositoryid + ".torrent"));
		inReq.putPageValue("refs", refs);
		inReq.putPageValue("infohash", infohash);
		inReq.putPageValue("seeddir", seedDir.getAbsolutePath());
	}

	/**
	 * Canonical paths resolve ".." and symlinks before the parent is compared; e.g. base "/tmp"
	 * and name "a/b" give parent "/tmp/a", so the result is false.
	 */
	private boolean isDirectChild(File inBase, String inName) throws IOException
	{
		File base = inBase.getCanonicalFile();
		File child = new File(base, inName).getCanonicalFile();
		return base.equals(child.getParentFile());
	}

	/**
	 * Pull a repository over the swarm by infohash, cloning it as a bare
	 * repository into the repository's resolved path. Params: infohash,
	 * repositoryid. Sets pullresult on the page.
	 */
	public void torrentPull(WebPageRequest inReq) throws Exception 
	{
		String infohash = inReq.findValue("infohash");
		String repositoryid = inReq.findValue("repositoryid");
		// Both parameters are required; a missing one returns silently.
		if (infohash == null || repositoryid == null) 
		{
			return;
		}
		TestBench bench = getTestBench(inReq);
		Searcher reposearcher = bench.getSearcher("gitrepository");
		Data repoData = reposearcher.query().exact("id", repositoryid).searchOne();
		if (repoData == null) 
		{
			inReq.putPageValue("error", "No gitrepository record with id '" + repositoryid + "'");
			return;
		}
		String pagePath = resolveExternalPath(bench, repoData);
		File dest = new File(getPageManager().getPage(pagePath).getContentItem().getAbsolutePath());		
		try (Git git = Git.cloneRepository()
				.setURI("torrent:///" + infohash.trim())
				.setDirectory(dest)
				.setBare(true)
				.call()) 
		{
			// resolve returns null when the clone has no main branch, so the text then ends in
			// "null".
			inReq.putPageValue("pullresult", "cloned; refs/heads/main="
					+ git.getRepository().resolve("refs/heads/main"));
		}
	}



	public void loadFileTree(WebPageRequest inReq)
	{
		// An action parameter takes precedence over the path value for both the root and the
		// output variable name.
		String mountpath = inReq.findActionValue("repomountpath");
		if( mountpath == null)
		{
			//Folder path from pods
			mountpath = inReq.findPathValue("repomountpath");
		}
		String variable = inReq.findActionValue("variablename");
		if( variable == null)
		{
			variable = "allfiles";
		}
		// Filled by the processor's callback and published under the variable name once processing
		// ends.
		final ArrayList allfiles = new ArrayList();
		PathProcessor processor = new PathProcessor() 
		{
				public void processFile(ContentItem inContent, User inUser) 
				{
					allfiles.add( inContent );
				}
				@Override
				public boolean acceptDir(ContentItem inDir)
				{
					String path = inDir.getPath();
					Page folder = this.getPageManager().getPage(path);
					if( folder.isPropertyTrue("llmvisible") )
					{
						return true;
					}
					return true;
				}
				@Override
				public void process()
				{
					// Each direct child of the root goes through the inherited process(String),
					// which leads into the override below.
					final List paths = getPageManager().getChildrenPaths(getRootPath(), true);
				
					for (Iterator iterator = paths.iterator(); iterator.hasNext();)
					{
						String path = (String) iterator.next();
						process(path);
					}
				}

				// Folders that pass acceptDir are handed to processDir and their children walked
				// recursively. Files are collected only when acceptFile matches the include
				// patterns.
				public void process(ContentItem inInput, User inUser)
				{
					if( inInput.isFolder() )
					{
						if( acceptDir(inInput))
						{
							this.processDir(inInput);
							final List paths = getPageManager().getChildrenPaths(inInput.getPath(), true);
					
							for (Iterator iterator = paths.iterator(); iterator.hasNext();)
							{
								String path = (String) iterator.next();
								ContentItem item = getPageManager().getRepository().getStub(path);
								// Because setRecursive(true) is called below, subfolders are
								// always descended into.
								if( !isRecursive() && item.isFolder() )
								{
									continue;
								}
								
								this.process(item,inUser);
							}
						}
					}
					else
					{
						if(acceptFile(inInput) )
						{
							this.processFile(inInput, inUser);
						}
					}
				}							
		
		
		};
		processor.setRecursive(true);
		processor.setRootPath(mountpath);
		
		processor.setPageManager(getPageManager());
		String matches = inReq.findPathValue("includematches");
		if( matches == null)
		{
			// Used when the path gives no "includematches"; the default covers html, txt and md
			// files.
			matches = "*.html ,*.txt, *.md";
		}
		processor.setIncludeMatches(matches);
		processor.process();
		inReq.putPageValue(variable, allfiles);
	}

	public void executeBuild(WebPageRequest inReq) throws Exception 
	{
		// This ScriptLogger shadows the class logger, so messages in this method go to the script
		// log.
		ScriptLogger log = getScriptLogger(inReq);
		log.info("Build starting");
		TestBench bench = getTestBench(inReq);
		
		String repositoryid = inReq.findValue("repositoryid");
		String branch = inReq.findValue("branch");
		Data masterrepo = bench.getSearcher("gitrepository").query().exact("id", repositoryid).searchOne();
		String path = this.resolveExternalPath(bench,masterrepo);
		BaseGitRepository repos = this.createRepositoryInstance(masterrepo);
		repos.setExternalPath(path);
		repos.setGitManager(this.getGitManager());
		
		// With no branch given, the branch whose tip has the latest commit time is chosen, the
		// same way loadLastCommit chooses it.
		if( branch == null)
		{
			List<Ref> refs = repos.getGitRepository().getRefDatabase().getRefsByPrefix("refs/heads/");
			
			String latestBranch = null;
		    ObjectId latestCommit = null;
		    int latestTime = 0;
		    
		    // Iterate through all local branches to find the head commit with the highest timestamp
		    for (Ref ref : refs) 
		    {
		        ObjectId commitId = ref.getObjectId();
		        try (RevWalk walk = new RevWalk(repos.getGitRepository())) 
		        {
		        	RevCommit commit = walk.parseCommit(commitId);
		            if (commit.getCommitTime() > latestTime) 
		            {
		                latestTime = commit.getCommitTime();
		                latestBranch = ref.getName();
		                latestCommit = commitId;
		            }
		        }
		    }
		    if (latestBranch != null) 
		    {
		        // Strip the refs/heads/ prefix
		    	latestBranch = latestBranch.startsWith("refs/heads/") 
		                ? latestBranch.substring("refs/heads/".length()) 
		                : latestBranch;
		        	branch = latestBranch;
		        	log.info("Branch: " + latestBranch + " was just pushed to with commit ID: " + latestCommit);
		    }
		}
		// With no parameter and no branches in the repository, the branch stays null and no build
		// starts.
		if( branch != null)
		{
			bench.getLearningManager().executeBuild(inReq, repos, masterrepo, branch);
		}
	}

}
