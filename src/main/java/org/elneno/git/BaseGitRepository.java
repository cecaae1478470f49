package org.elneno.git;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.FetchResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.util.io.NullOutputStream;
import org.openedit.repository.ContentItem;
import org.openedit.repository.RepositoryException;
import org.openedit.repository.filesystem.FileRepository;
import org.openedit.util.FileUtils;

/**
 * Base for file repositories backed by a JGit repository located through the GitManager by this
 * repository's external path. Subclasses supply cloning and initialization.
 */
public abstract class BaseGitRepository extends FileRepository
{
	protected GitManager fieldGitManager;
	
	protected FileUtils fieldFileUtils;
	
	public FileUtils getFileUtils()
	{
		if (this.fieldFileUtils == null)
		{
			this.fieldFileUtils = new FileUtils();
		}
		return this.fieldFileUtils;
	}

	public GitManager getGitManager()
	{
		return fieldGitManager;
	}
	public void setGitManager(GitManager inGitManager)
	{
		this.fieldGitManager = inGitManager;
	}
	

	/**
	 * Each caller closes the returned Repository in try-with-resources, so whatever the GitManager
	 * hands back must tolerate being closed after every operation.
	 */
	public Repository getGitRepository()
	{
		return getGitManager().getRepository(getExternalPath());
	}

	/**
	 * The repository's folder on disk. The external path is a page path of the web app, such as
	 * /WEB-INF/data/<catalog>/gitrepositories/<id>, which the page manager maps to its file.
	 */
	public File getRepositoryFolder()
	{
		return new File(getGitManager().getPageManager().getPage(getExternalPath()).getContentItem().getAbsolutePath());
	}

	/**
	 * The forced refspec makes local branches move to the remote's commits even when that is not a
	 * fast-forward, so local-only commits on a same-named branch can be dropped.
	 */
	public void fetchFromRemote(String remoteName) throws RepositoryException {
		// Fetch the latest changes from the remote repository
		try (Git git = new Git(getGitRepository())) {
			FetchCommand fetch = git.fetch();
			fetch.setRemote(remoteName);
			fetch.setRefSpecs(new RefSpec("+refs/heads/*:refs/heads/*")); // Fetch all branches

			FetchResult result = fetch.call();
			System.out.println("Fetch from remote " + remoteName + " completed: " + result.getMessages());
		} catch (GitAPIException e) {
			throw new RepositoryException("Failed to fetch from remote " + remoteName, e);
		}
	}

	/**
	 * The remote ref is resolved first so an unknown branch fails with a RepositoryException
	 * before any local ref is touched.
	 */
	public void updateRef(String branchName, String remoteBranchRef) throws RepositoryException {
		try (Repository repository = getGitRepository()) {
			// Update the local branch to point to the same commit as the remote branch
			String remoteRef = "refs/remotes/" + remoteBranchRef; // e.g., origin/branch1
			ObjectId newObjectId = repository.resolve(remoteRef);

			if (newObjectId == null) {
				throw new RepositoryException("Could not resolve remote branch reference: " + remoteRef);
			}

			RefUpdate refUpdate = repository.updateRef("refs/heads/" + branchName);
			// The resolved commit id is copied into the local branch, so it does not follow later
			// fetches of that remote ref.
			refUpdate.setNewObjectId(newObjectId); // Set local branch to the same commit as remote
			RefUpdate.Result updateResult = refUpdate.forceUpdate();
			switch (updateResult) {
				case NEW:
				case FORCED:
				case FAST_FORWARD:
				case NO_CHANGE:
					break;
				default:
					throw new RepositoryException("Failed to update branch " + branchName + ": " + updateResult);
			}
			
			System.out.println("Updated local branch " + branchName + " to track " + remoteRef);
		} catch (IOException e) {
			throw new RepositoryException("Failed to update reference for branch " + branchName, e);
		}
	}
	
	
	public ContentItem getStub(String path) throws RepositoryException
	{
		return get(path);
	}
	

	/**
	 * Null, empty or whitespace-only paths are rejected. The path must already exist in the
	 * working tree, which is the parent of the git directory. The removal is then staged and
	 * committed as one commit.
	 */
	public void remove(String path) throws RepositoryException {
		if (path == null || path.trim().isEmpty()) {
			throw new RepositoryException("Invalid path provided: " + path);
		}

		// Open the repository
		try (Repository repository = getGitRepository()) {
			try (Git git = new Git(repository)) {
				// Check if the file exists in the repository
				File file = new File(repository.getDirectory().getParent(), path);
				if (!file.exists()) {
					throw new RepositoryException("Path '" + path + "' does not exist in the repository.");
				}

				// Remove the file from the Git index
				git.rm().addFilepattern(path).call();

				// Commit the removal
				git.commit().setMessage("Removed file: " + path).call();
			} catch (GitAPIException e) {
				throw new RepositoryException("Error removing path '" + path + "' from Git repository", e);
			}
		}
	}

	/**
	 * Walks history from HEAD and returns one item per distinct blob for the path, newest first.
	 * For example, commits C3, C2, C1 with blobs B, A, A give [B, A], because C1 repeats C2's
	 * blob. Commits lacking the path are skipped without resetting the comparison. An unborn HEAD
	 * yields an empty list.
	 */
	public List<GitContentItem> getVersions(String path) throws RepositoryException
	{
		List<GitContentItem> versions = new ArrayList<>();
		
		// Open the repository
		try (Repository repository = getGitRepository()) {
			// Create a RevWalk instance to iterate through commits
			RevWalk revWalk = new RevWalk(repository);
			
			try {
				// Mark the starting point as the current HEAD commit
				ObjectId head = repository.resolve("HEAD");
				if (head == null) {
					return versions;
				}
				
				revWalk.markStart(revWalk.parseCommit(head));
				
				// Track the previous blob ID
				ObjectId previousBlobId = null;
				
				// Iterate over each commit and operate on just the path specified
				for (RevCommit commit : revWalk) {
					// Get the tree for the commit
					RevTree tree = commit.getTree();
					
					// Check if the file exists in the current commit
					try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, tree)) {
						if (treeWalk != null) {
							// Get the blob ID of the file
							ObjectId blobId = treeWalk.getObjectId(0);
							
							// Check if the blob ID has changed
							if (blobId.equals(previousBlobId)) {
								// Blob ID has not changed, skip this commit
								continue;
							}
							
							// Update the previous blob ID
							previousBlobId = blobId;
							
							// Extract commit information
							String commitId = commit.getId().name();
							String authorName = commit.getAuthorIdent().getName();
							String commitMessage = commit.getFullMessage();
							long commitTime = commit.getCommitTime(); // In seconds
							
							// Create a GitContentItem for this version's blob
							GitContentItem version = new GitContentItem(path, path, repository, blobId);
							
							// Add the version to the list
							versions.add(version);
						}
					}
				}
			} finally {
				revWalk.close();
			}
		} catch (IOException e) {
			throw new RepositoryException("Error retrieving versions from Git repository", e);
		}
		
		return versions;
	}

	/**
	 * The stored commit id is the caller's string, which may be a branch name or abbreviation, not
	 * the resolved full id.
	 */
	public CommitInfo getCommitInfo(String commitId) throws RepositoryException
	{	
		CommitInfo commitInfo = new CommitInfo();
		
		// Open the repository
		try (Repository repository = getGitRepository()) {
			// Resolve the commit ID to a commit object
			ObjectId commitObjectId = repository.resolve(commitId);
			if (commitObjectId == null) {
				throw new RepositoryException("Commit ID " + commitId + " could not be resolved.");
			}
			// Use RevWalk to parse the commit
			try (RevWalk revWalk = new RevWalk(repository)) {
				RevCommit commit = revWalk.parseCommit(commitObjectId);
				// Populate the CommitInfo object with the commit metadata
				commitInfo.setCommitId(commitId);
				commitInfo.setAuthorName(commit.getAuthorIdent().getName());
				commitInfo.setAuthorEmail(commit.getAuthorIdent().getEmailAddress());
				// JGit gives commit time in whole seconds. For example, 1700000000 becomes
				// 1700000000000 ms.
				commitInfo.setCommitTime(commit.getCommitTime() * 1000L); // Convert seconds to milliseconds
				commitInfo.setMessage(commit.getFullMessage());
			}
		} catch (IOException e) {
			throw new RepositoryException("Error accessing commit " + commitId, e);
		}
		return commitInfo;
		
	}

	/**
	 * Returns null when the commit resolves but has no entry at the path, and throws when the
	 * commit itself cannot be resolved.
	 */
	public GitContentItem getVersion(String path, String commitId) throws RepositoryException
	{
		// Open the repository
		try (Repository repository = getGitRepository()) {
			// Resolve the commit ID to a commit object
			ObjectId commitObjectId = repository.resolve(commitId);
			if (commitObjectId == null) {
				throw new RepositoryException("Commit ID " + commitId + " could not be resolved.");
			}
			// Use RevWalk to parse the commit
			try (RevWalk revWalk = new RevWalk(repository)) {
				RevCommit commit = revWalk.parseCommit(commitObjectId);
				// Get the tree for the commit
				RevTree tree = commit.getTree();
				
				// Check if the file exists in the current commit
				try (TreeWalk treeWalk = TreeWalk.forPath(repository, path, tree)) {
					if (treeWalk != null) {
						// Get the blob ID of the file
						ObjectId blobId = treeWalk.getObjectId(0);
						// Create a GitContentItem for the file's blob in this commit
						GitContentItem contentItem = new GitContentItem(path, path, repository, blobId);
						return contentItem;
					}
				}
				
			}
		} catch (IOException e) {
			throw new RepositoryException("Error accessing file " + path + " in commit " + commitId, e);
		}
		return null;
	}

	public void deleteOldVersions(String path) throws RepositoryException
	{
	}
	
	// Utility function to check if a child is a direct descendant of the parent
	private boolean isDirectChild(String parentPath, String childPath)
	{
		if (parentPath.isEmpty())
		{
			return !childPath.contains("/");
		}
		String relativePath = childPath.startsWith(parentPath) ? childPath.substring(parentPath.length()) : childPath;
		return relativePath.startsWith("/") && !relativePath.substring(1).contains("/");
	}


	/**
	 * Returns the unified diff text for each changed path between two commits' trees, keyed by
	 * path. Deleted files are keyed by their old path and all others by their new path. A later
	 * entry with the same key overwrites an earlier one.
	 */
	public Map<String, String> getDiffs(String baseCommitId, String headCommitId) throws IOException
	{
		Map<String, String> diffs;
		diffs = new HashMap<String, String>();
		try (Repository repository = getGitRepository())
		{
			try (ObjectReader reader = repository.newObjectReader())
			{
				CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
				// The "^{tree}" suffix peels a commit (or ref) to its root tree, which is what
				// CanonicalTreeParser expects.
				ObjectId oldTree = repository.resolve(baseCommitId + "^{tree}");
				oldTreeIter.reset(reader, oldTree);
	
				CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
				ObjectId newTree = repository.resolve(headCommitId + "^{tree}");
				newTreeIter.reset(reader, newTree);
	
				try (DiffFormatter formatter = new DiffFormatter(new ByteArrayOutputStream()))
				{
					formatter.setRepository(repository);
					formatter.setDiffComparator(RawTextComparator.DEFAULT);
					formatter.setDetectRenames(true);
		
					List<DiffEntry> entries = formatter.scan(oldTreeIter, newTreeIter);
					for (DiffEntry entry : entries)
					{
						// Capture the diff for the specific entry
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						// Each entry gets its own formatter and buffer so the text captured for
						// one path holds only that file's patch.
						try (DiffFormatter perFileFormatter = new DiffFormatter(out))
						{
							perFileFormatter.setRepository(repository);
							perFileFormatter.setDiffComparator(RawTextComparator.DEFAULT);
							perFileFormatter.setDetectRenames(true);
							perFileFormatter.format(entry);
							perFileFormatter.flush();
							// Diff bytes are decoded as UTF-8, so content in other encodings may
							// not round-trip exactly.
							String diffText = out.toString(StandardCharsets.UTF_8);
							
							String path;
							switch (entry.getChangeType())
							{
								case DELETE:
									// For deleted items, use old path
									path = entry.getOldPath();
									break;
								case ADD:
								case MODIFY:
								case COPY:
								case RENAME:
									// For all other change types, use new path
									path = entry.getNewPath();
									break;
								default:
									path = entry.getNewPath();
									break;
							}
							diffs.put(path, diffText);
						}
					}
				}
			}
		}
		return diffs;
	}

	/**
	 * Lists each changed path between the two trees once per DiffEntry. This scan uses no rename
	 * detection, so a rename appears as a DELETE of the old path plus an ADD of the new path.
	 */
	public List<String> getChangedFiles(String baseCommitId, String headCommitId) throws IOException, GitAPIException
	{
		List<String> changedItems = new ArrayList<>();

		try (Repository repository = getGitRepository())
		{
			try (ObjectReader reader = repository.newObjectReader())
			{
				CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
				ObjectId oldTree = repository.resolve(baseCommitId + "^{tree}");
				oldTreeIter.reset(reader, oldTree);

				CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
				ObjectId newTree = repository.resolve(headCommitId + "^{tree}");
				newTreeIter.reset(reader, newTree);

				try (DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE))
				{
					diffFormatter.setRepository(repository);

					List<DiffEntry> entries = diffFormatter.scan(oldTreeIter, newTreeIter);
					for (DiffEntry entry : entries)
					{
						String path;
						switch (entry.getChangeType())
						{
							case ADD:
							case MODIFY:
							case COPY:
							case RENAME:
								// For all other change types, use new path
								path = entry.getNewPath();
								break;
							case DELETE:
								// For deleted items, use old path
								path = entry.getOldPath();
								break;
							default:
								path = entry.getNewPath();
								break;
						}
						changedItems.add(path);
					}
				}
			}
		}
		return changedItems;
	}

	
	/**
	 * Groups changed paths by change type name. Every ChangeType is pre-seeded with an empty list,
	 * so get() in the loop never returns null and callers see all keys even when no changes exist.
	 */
	public Map<String, List<String>> getChangedFileMaps(String baseCommitId, String headCommitId) throws IOException, GitAPIException
	{
		Map<String, List<String>> changesMap = new HashMap<>();
		
	    for (ChangeType type : ChangeType.values())
	    {
	        changesMap.put(type.name(), new ArrayList<>());
	    }
	
	    try (Repository repository = getGitRepository())
	    {
	        try (ObjectReader reader = repository.newObjectReader())
	        {
	            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
	            ObjectId oldTree = repository.resolve(baseCommitId + "^{tree}");
	            oldTreeIter.reset(reader, oldTree);
	
	            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
	            ObjectId newTree = repository.resolve(headCommitId + "^{tree}");
	            newTreeIter.reset(reader, newTree);
	
	            try (DiffFormatter diffFormatter = new DiffFormatter(NullOutputStream.INSTANCE))
	            {
	                diffFormatter.setRepository(repository);
	
	                List<DiffEntry> entries = diffFormatter.scan(oldTreeIter, newTreeIter);
	                for (DiffEntry entry : entries)
	                {
	                    String changeType = entry.getChangeType().name();
	                    String path;
	                    if (entry.getChangeType() == ChangeType.DELETE)
	                    {
	                        // For deleted items, use old path
	                        path = entry.getOldPath();
	                    }
	                    else
	                    {
	                        // For all other change types, use new path
	                        path = entry.getNewPath();
	                    }
	                    changesMap.get(changeType).add(path);
	                }
	            }
	        }
	    }
	    return changesMap;
	}

	/**
	 * Returns at most the five newest commit ids reachable from the given revision, newest first.
	 */
	public List<String> getRecentCommitIds(String branch) throws RepositoryException
	{
		ArrayList<String> commitIds = new ArrayList<>();
		try (Repository repository = getGitRepository())
		{
			try (Git git = new Git(repository))
			{
				ObjectId branchRef = repository.resolve(branch);
				if (branchRef == null)
				{
					throw new RepositoryException("Invalid branch ID: " + branch);
				}
				Iterable<RevCommit> commits = git.log()
					.setMaxCount(5)
					.add(branchRef)
					.call();
				for (RevCommit commit : commits)
				{
					commitIds.add(commit.getId().name());
				}
			} catch (GitAPIException e)
			{
				throw new RepositoryException("Failed to retrieve commit IDs", e);
			}
		} catch (Exception e)
		{
			throw new RepositoryException("Error accessing the repository", e);
		}
		return commitIds;
	}

	public void createBranch(String newBranchName, String startPoint) throws RepositoryException
	{
		try (Repository repository = getGitRepository())
		{
			try (Git git = new Git(repository))
			{
				// Create the new branch
				git.branchCreate()
					.setName(newBranchName)
					.setStartPoint(startPoint)
					.call();
				System.out.println("Branch " + newBranchName + " created successfully from " + startPoint);
			}
		} catch (GitAPIException e)
		{
			throw new RepositoryException("Failed to create branch " + newBranchName, e);
		}
	}
	
	/**
	 * Names are full ref names such as "refs/heads/main". The filter is a substring match, and
	 * null returns every local branch.
	 */
	public List<String> listBranches(String mainBranchName) throws RepositoryException
	{
		List<String> branchNames = new ArrayList<>();
		try (Repository repository = getGitRepository())
		{
			try (Git git = new Git(repository))
			{
				// Fetch all branch references
				List<Ref> branches = git.branchList().call();
				
				// Extract branch names and filter by the specified name
				for (Ref branch : branches)
				{
					String branchName = branch.getName();
					if (mainBranchName == null || branchName.contains(mainBranchName))
					{
						branchNames.add(branchName);
					}
				}
			} catch (GitAPIException e)
			{
				throw new RepositoryException("Failed to list branches", e);
			}
		}
		return branchNames;
	}

	
	/**
	 * Clones an existing Git repository from a remote URL to a local directory.
	 *
	 * @param remoteUrl The URL of the remote Git repository to clone.
	 */
	protected abstract void cloneFromRemote(String remoteUrl);
	
	protected abstract void initializeRepository();

}
