package org.elneno.git;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
import org.elneno.git.torrent.SwarmClient;
import org.elneno.git.torrent.TorrentTransportProtocol;
import org.elneno.testbench.TestBench;

/**
 * Entry point for repository lookup, forking, cloning and resets; repositories live under
 * /WEB-INF/data/<catalog>/gitrepositories/<id>.
 */
public class GitManager {

	private static Log log = LogFactory.getLog(GitManager.class);

	static {
		TorrentTransportProtocol.register();
		TorrentTransportProtocol.configureFromSystemProperty();
	}

	/**
	 * Delegates to the protocol's shared client, so every GitManager instance sees the same swarm
	 * client.
	 */
	public SwarmClient getSwarmClient() {
		return TorrentTransportProtocol.getSwarmClient();
	}

	public void setSwarmClient(SwarmClient inSwarmClient) {
		TorrentTransportProtocol.setSwarmClient(inSwarmClient);
	}

	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	/**
	 * Returns false rather than throwing when the path is missing, not a repository, or
	 * unreadable.
	 */
	public boolean isGitRepository(String physicalPath)
	{
		File repoDir = new File(physicalPath);
		
		// Check if the directory exists
		if (!repoDir.exists()) {
			return false;
		}
		
		// Try to find a Git repository at this location
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		try {
			// The folder's parent is a ceiling, so findGitDir looks only at the folder itself (a
			// bare repository or one holding .git) and never at an enclosing repository.
			Repository repository = builder.readEnvironment()
					.addCeilingDirectory(repoDir.getAbsoluteFile().getParentFile())
					.findGitDir(repoDir)
					.build();
			
			// If a git dir was found, it's a Git repository
			if (repository.getDirectory() == null) {
				return false;
			}
			
			// Check if repository has objects or is properly initialized
			boolean exists = repository.getObjectDatabase().exists();
			// Closed only on the success path; the early return for a null directory leaves it
			// open.
			repository.close();
			
			return exists;
		}catch (IllegalArgumentException e) {
			// Thrown when Git setup is not complete or directory is invalid
			return false;
		}catch (IOException e) {
			log.error("Error checking Git repository at " + physicalPath, e);
			return false;
		}
	}

	/**
	 * The caller owns the returned repository and must close it. A missing git dir surfaces as an
	 * OpenEditException.
	 */
	public Repository getRepository(String inPath)
	{
		Page page = getPageManager().getPage(inPath);
		String realpath = page.getContentItem().getAbsolutePath();
		// Create a repository builder
		FileRepositoryBuilder builder = new FileRepositoryBuilder();
		File repoDir = new File(realpath);

		// The findGitDir method helps locate the .git directory
		// if an absolute path to the top-level directory (or .git itself) is provided; with the
		// parent as a ceiling it does not walk up into an enclosing repository
		try
		{
			Repository repository = builder.readEnvironment()
					.addCeilingDirectory(repoDir.getAbsoluteFile().getParentFile())
					.findGitDir(repoDir) // Use the provided directory path
					.build();
			// Check if the repository is bare
			if (repository.isBare()) {
				log.info("Opened bare repository at " + realpath);
			} else {
				log.info("Opened non-bare repository at " + realpath);
			}
			return repository;
		}
		catch (IOException e)
		{
			throw new OpenEditException(e);
		}
	}
	
	public void hardReset(String inString) throws Exception
	{
		// Resets to the tip of the currently checked-out branch, discarding local index and
		// working tree changes.
		try (Repository r = getRepository(inString); Git git = new Git(r))
		{
			// A hard reset works with the working directory and index
			ResetCommand reset = git.reset().setMode(ResetCommand.ResetType.HARD).setRef("refs/heads/" + r.getBranch());
			reset.call();
		}
	}

	/**
	 * Resolves repository metadata either from an explicit repositoryid property or from the first
	 * path segment below gitprojectroot.
	 */
	public Data findRepo(String inPath)
	{
		Page root = getPageManager().getPage(inPath);
		String catalogid = root.getProperty("testbenchid");
		TestBench tb = (TestBench) getModuleManager().getBean(catalogid, "testBench");

		String repoid = root.getProperty("repositoryid");
		// An explicit repositoryid takes precedence and is matched exactly.
		if (repoid != null)
		{
			Data repoinfo = tb.getSearcher("gitrepository").query()
					.exact("id", repoid)
					.searchOne();
			return repoinfo;
		}

		String gitprojectroot = root.getProperty("gitprojectroot");
		// Example: root "/git", path "/git/demo/src" gives "demo/src", so the id is "demo".
		// gitprojectroot must be set and be a prefix of inPath.
		String pathAfterRoot = inPath.substring(gitprojectroot.length()).replaceFirst("^/", "");
		String[] segments = pathAfterRoot.split("/");
		String id = null;
		// String.split never returns an empty array here, so this branch always runs and the final
		// return is not reached.
		if (segments.length > 0)
		{
			id = segments[0];
			Data repoinfo = tb.getSearcher("gitrepository").query()
					.match("id", id)
					.searchOne();
			if (repoinfo == null)
			{
				// Falls back to looking the segment up as a sourcepath when no id matches.
				repoinfo = (Data) tb.getSearcher("gitrepository").searchByField("sourcepath", id);
			}
			return repoinfo;
		}

		return null;
	}
	
	/**
	 * Does nothing if the fork target already exists, so repeated calls keep the first fork.
	 */
	public void forkRepository(String sourceRepoPath, String forkPath, boolean inBare, boolean includeBranches) throws OpenEditException
	{

		try {
			Page sourcePage = getPageManager().getPage(sourceRepoPath);
			String sourceRealPath = sourcePage.getContentItem().getAbsolutePath();
			Page forkPage = getPageManager().getPage(forkPath);
			if (forkPage.exists())
			{
				return;
			}
			String forkRealPath = forkPage.getContentItem().getAbsolutePath();
			if (!includeBranches)
			{
				// Without branches the fork borrows the source's objects through Git alternates, so
				// it also sees the commits the source gets later
				try (Git source = Git.open(new File(sourceRealPath));
					 Git fork = Git.init().setDirectory(new File(forkRealPath)).setBare(inBare).call())
				{
					File objects = new File(source.getRepository().getDirectory(), "objects");
					File alternates = new File(fork.getRepository().getDirectory(), "objects/info/alternates");
					alternates.getParentFile().mkdirs();
					Files.writeString(alternates.toPath(), objects.getAbsolutePath() + "\n");
					log.info("Repository forked with alternates to: " + forkRealPath);
				}
				return;
			}
			
			// Use the Git.cloneRepository() from JGit
			CloneCommand clone = Git.cloneRepository()
					.setURI("file://" + sourceRealPath) // "file://" prefix indicates a local path
					.setDirectory(new File(forkRealPath))
					.setCloneAllBranches(includeBranches)
					.setBare(inBare);

			try (Git result = clone.call())
			{
				log.info("Repository successfully forked to: " + forkRealPath);
			}
		}
		catch (GitAPIException | IOException e)
		{
			log.error("Failed to create a fork from " + sourceRepoPath + " to "+ forkPath, e);
			throw new OpenEditException(e);
		}
	}
	
	/**
	 * Replaces inTempfolder with a fresh single-branch, non-bare clone of the managed repository.
	 */
	public Page setupWorkingFolder(String inCatalogId, BaseGitRepository inRepository, Data inRepoinfo, String inBranch, Page inTempfolder)
	{
		String studentpath = "/WEB-INF/data/" + inCatalogId + "/gitrepositories/" + inRepoinfo.getId();
		// Clean up the temporary folder if it exists
		if (inTempfolder.exists())
		{
			getPageManager().removePage(inTempfolder);
		}
		Page page = getPageManager().getPage(studentpath);
		// Normalize branch name (strip refs/heads/ if present)
		String normalizedBranch =
				inBranch.startsWith("refs/heads/")
						? inBranch.substring("refs/heads/".length())
						: inBranch;
		String forkRealPath = inTempfolder.getContentItem().getAbsolutePath();

		// Use the Git.cloneRepository() from JGit
		CloneCommand clone = Git.cloneRepository()
				.setURI("file://" + page.getContentItem().getAbsolutePath()) // "file://" prefix indicates a local path
				.setDirectory(new File(forkRealPath))
				.setBranchesToClone(Arrays.asList("refs/heads/" + normalizedBranch))
				.setBranch("refs/heads/" + normalizedBranch)
				.setCloneAllBranches(false)
				.setBare(false);

		try (Git result = clone.call())
		{
			log.info("Repository successfully forked to: " + forkRealPath);
		}
		catch (Exception e)
		{
			throw new OpenEditException(e);
		}
		
		return inTempfolder;
	}
	
	/**
	 * Makes a bare mirror of every branch using the repository's stored remote user and token as
	 * HTTPS credentials.
	 */
	public void cloneFromRemote(String inCatalogId, String remoteUrl, Data inRepoinfo) throws GitAPIException {
		
		String clonepath = "/WEB-INF/data/" + inCatalogId + "/gitrepositories/" + inRepoinfo.getId();
		Page page = getPageManager().getPage(clonepath);
		File directory = new File(page.getContentItem().getAbsolutePath());
		if (!directory.exists()) {
			directory.mkdirs();
		}
		// Use UsernamePasswordCredentialsProvider for HTTPS authentication
		UsernamePasswordCredentialsProvider authentication = new UsernamePasswordCredentialsProvider(inRepoinfo.get("remoteuser"), inRepoinfo.get("remotetoken"));
				
		Git.cloneRepository()
				.setURI(remoteUrl)
				.setCloneAllBranches(true)
				.setBare(true)
				.setDirectory(directory)
				.setCredentialsProvider(authentication)
				.call();

		log.info("Repository cloned successfully with authentication from: " + remoteUrl + " to: " + directory.getAbsolutePath());
	}
}
