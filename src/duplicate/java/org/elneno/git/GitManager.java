/*
 * Runs JGit operations on repositories stored as OpenEdit pages, turning page paths into absolute
 * filesystem paths through the PageManager before opening, testing, resetting or cloning there.
 * findRepo finds a repository record through page properties and a TestBench bean fetched from the
 * ModuleManager. The clone methods write under /WEB-INF/data/<catalogId>/gitrepositories/<record
 * id>. Both managers must be injected before any method other than isGitRepository is called.
 */
package org.elneno.git;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.elneno.testbench.TestBench;

public class GitManager 
{
	private static Log log = LogFactory.getLog(GitManager.class);
	
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	
	
	public PageManager getPageManager() {
		return fieldPageManager;
	}


	public void setPageManager(PageManager pageManager) {
		this.fieldPageManager = pageManager;
	}


	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}


	public void setModuleManager(ModuleManager moduleManager) {
		this.fieldModuleManager = moduleManager;
	}


	/**
	 * Returns true only when the folder exists and the builder finds a repository from it whose
	 * object database exists. An IllegalArgumentException from the builder counts as false without
	 * logging. An IOException is logged and also gives false.
	 */
	public boolean isGitRepository(String physicalPath) {
	    File repoDir = new File(physicalPath);
	    if (!repoDir.exists()) {
	        return false; // Folder does not exist
	    }

	    FileRepositoryBuilder builder = new FileRepositoryBuilder();
	    try {
	        Repository repository = builder.readEnvironment()
	                                       .findGitDir(repoDir)  // Auto-detect .git folder
	                                       .build();

	        if (repository.getDirectory() == null) {
	            return false; // No Git repository detected
	        }
	        
	        boolean exists = repository.getObjectDatabase().exists();
	        repository.close();
	        return exists;
	        
	    } catch (IllegalArgumentException e) {
	        return false; // Invalid Git repository
	    } catch (IOException e) {
	        log.error("Error checking Git repository at " + physicalPath, e);
	        return false;
	    }
	}

	/**
	 * Opens the repository found from the page's absolute path, and the caller owns the returned
	 * Repository and must close it, as hardReset does with try-with-resources. The bare/non-bare
	 * check only chooses the log message, and an IOException is rethrown wrapped in
	 * OpenEditException.
	 */
	public Repository getRepository(String path)
	{
		Page page = getPageManager().getPage(path);
		String realpath = page.getContentItem().getAbsolutePath();
		
		// Define path to the Git repository
	    FileRepositoryBuilder builder = new FileRepositoryBuilder();
		File repoDir = new File(realpath);
	    try {
			Repository repository = builder.readEnvironment()
					.findGitDir(repoDir)  // Auto-detect .git folder
					.build();

			// Check if repository is bare or not
			if (repository.isBare()) {
				log.info("Opened bare repository at " + realpath);
			} else {
				log.info("Opened non-bare repository at " + realpath);
			}
			
			return repository;
		} catch (IOException e) {
			throw new OpenEditException(e);
		}
	}


	public void hardReset(String path) throws Exception 
	{
        // The repository opened here is closed when this method returns, and HEAD is reset to the
        // current branch tip, discarding uncommitted work-tree and index changes.
        try (Repository r = getRepository(path);
		Git git = new Git(r)) {
		
        // getBranch gives the short name, so a checkout of branch "main" resets to
        // "refs/heads/main".
        git.reset()
        .setMode(ResetCommand.ResetType.HARD)
        .setRef("refs/heads/" + r.getBranch())
        .call();		
        }
	}


	/**
	 * Resolves the repository record for a page path, and an explicit repositoryid page property
	 * takes precedence over anything derived from the path.
	 */
	public Data findRepo(String path)
	{
		Page root = getPageManager().getPage(path);
		String catalogid = root.getProperty("testbenchid");	
		TestBench tb = (TestBench) getModuleManager().getBean(catalogid,"testBench");
		String repoid = root.getProperty("repositoryid");
		if( repoid != null)
		{
			// An explicit id is looked up with an exact match, while the path-derived id below
			// uses match.
			Data repoinfo = tb.getSearcher("gitrepository").query().exact("id", repoid).searchOne();
			return repoinfo;
		}
		String gitprojectroot = root.getProperty("gitprojectroot");
		// Strips the project root and one leading slash, e.g. gitprojectroot "/git" and path
		// "/git/abc/src/x" give "abc/src/x", so the first segment is "abc".
		String pathAfterRoot = path.substring(gitprojectroot.length()).replaceFirst("^/", "");
		String[] segments = pathAfterRoot.split("/");
		String id = null;
		if( segments.length > 0)
		{
			id = segments[0]; //Use id
			Data repoinfo = tb.getSearcher("gitrepository").query().match("id",id).searchOne();
			return repoinfo;
		}
		return null;
	}



	public void forkRepository(String sourceRepoPath, String forkPath, boolean bare, boolean includeBranches) throws OpenEditException {
	    try {
	    	Page sourcePage = getPageManager().getPage(sourceRepoPath);
			String sourceRealPath = sourcePage.getContentItem().getAbsolutePath();
			
	    	Page forkPage = getPageManager().getPage(forkPath);
	    	// An existing fork target makes the call a silent no-op, so repeated calls never
	    	// overwrite an earlier fork.
	    	if( forkPage.exists() )
	    	{
	    		return;
	    	}
			String forkRealPath = forkPage.getContentItem().getAbsolutePath();
			
	    	File forkDir = new File(forkRealPath);
	        // Clone the source repository to the fork path
	        CloneCommand clone = Git.cloneRepository();
	        clone.setURI("file://" + sourceRealPath);

	        clone.setDirectory(forkDir);

	        // Set options for bare and branches
	        clone.setCloneAllBranches(includeBranches); // Include branches or not
	        clone.setBare(bare); // Bare repository or not

	        try (Git result = clone.call()) {
	            log.info("Repository successfully forked to: " + forkRealPath);
	        }
	    } catch (GitAPIException e) {
	        log.error("Failed to create a fork from " + sourceRepoPath + " to " + forkPath, e);
	        throw new OpenEditException(e);
	    }   
	}
	
	
	/**
	 * Produces a fresh non-bare working copy of one branch of the stored repository for the
	 * record, placed in tempfolder, which is also returned.
	 */
	public Page setupWorkingFolder(String catalogId, BaseGitRepository repository, Data repoinfo, String branch, Page tempfolder) 
	{
		String studentpath = "/WEB-INF/data/" + catalogId + "/gitrepositories/" + repoinfo.getId();
		
		// Any earlier contents are removed first, so the clone always targets a folder that is
		// empty or missing.
		if( tempfolder.exists() )
		{
			getPageManager().removePage(tempfolder);
		}
		Page page = getPageManager().getPage(studentpath);
		// Accepts both forms of branch name, e.g. "refs/heads/dev" becomes "dev" and "dev" stays
		// "dev", so the full ref is never doubled below.
		String normalizedBranch = branch.startsWith("refs/heads/") 
			    ? branch.substring("refs/heads/".length()) 
			    : branch;
		
		String forkRealPath = tempfolder.getContentItem().getAbsolutePath();
        // Clone the source repository to the fork path
        CloneCommand clone = Git.cloneRepository();
        clone.setURI("file://" + page.getContentItem().getAbsolutePath());

        clone.setDirectory(new File(forkRealPath));

        // Only the requested branch, as a working copy
        clone.setBranchesToClone(Arrays.asList("refs/heads/" + normalizedBranch));
        clone.setBranch("refs/heads/" + normalizedBranch);
        clone.setCloneAllBranches(false); // Include branches or not
        clone.setBare(false); // Bare repository or not

        try (Git result = clone.call()) {
            log.info("Repository successfully forked to: " + forkRealPath);
        } catch (Exception e) {
			throw new OpenEditException(e);
		}
        
        return tempfolder;
        
	}
	
	/**
	 * Makes a bare clone of every branch of the remote into the record's storage folder, which is
	 * the same folder setupWorkingFolder later clones from. GitAPIException is not caught here and
	 * reaches the caller.
	 */
	public void cloneFromRemote(String catalogId, String remoteUrl, Data repoinfo) throws GitAPIException
	{
		String clonepath = "/WEB-INF/data/" + catalogId + "/gitrepositories/" + repoinfo.getId();
		
		Page page = getPageManager().getPage(clonepath);

		File directory = new File(page.getContentItem().getAbsolutePath());
		 // Ensure the directory exists
        if (!directory.exists()) {
            directory.mkdirs();
        }
        
        // Using username and token stored on the repository record
        UsernamePasswordCredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(repoinfo.get("remoteuser"), repoinfo.get("remotetoken"));

        // Clone with authentication credentials
        CloneCommand cloneCommand = Git.cloneRepository()
                .setURI(remoteUrl)  // URL of the remote repository
                .setCloneAllBranches(true)  // Option to clone all branches
                .setBare(true)  // Bare repository (no working directory)
                .setDirectory(directory)  // Local directory
                .setCredentialsProvider(credentialsProvider); // Set authentication credentials

        // Execute the clone command
        cloneCommand.call();

        // Reached only when call() returns, because a failed clone throws before this line.
        log.info("Repository cloned successfully with authentication from: " + remoteUrl + " to: " + directory.getAbsolutePath());        
		
	}

}
