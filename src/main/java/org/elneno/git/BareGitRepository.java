/*
 * Stores and reads files as commits in a bare Git repository, so every path is resolved against
 * the tree of the commit HEAD points to and never against a working directory. Reads (get,
 * doesExist, getChildrenNames) walk that HEAD tree with JGit tree walks, while put writes a blob,
 * a rebuilt tree and a commit straight into the object database and then moves the current branch
 * to it. Each call opens its own Repository handle from getGitRepository and closes it at the end.
 * Move and copy are refused, and the repository folder is created either empty or as a bare clone.
 */
package org.elneno.git;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.InitCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheEditor;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.openedit.repository.ContentItem;
import org.openedit.repository.RepositoryException;

public class BareGitRepository extends BaseGitRepository
{
	@Override
	public ContentItem get(String inPath) throws RepositoryException
    {
		// Precondition: inPath starts with getPath(); for example getPath() "/db" and inPath
		// "/db/a/b.json" leave "/a/b.json", and the next line drops the slash to give the Git path
		// "a/b.json".
		String repopath = inPath.substring(getPath().length());
        repopath = repopath.startsWith("/") ? repopath.substring(1) : repopath;

        try (Repository repository = getGitRepository())
        {
            // An empty Git path is the repository root, returned as a root item with no object id
            // and without reading HEAD at all.
            if (repopath.isEmpty())
            {
                GitContentItem item = new GitContentItem(inPath, repopath, repository, null);
                item.setIsRoot(true);
                return item;
            }

            ObjectId lastCommitId = repository.resolve(Constants.HEAD);
            if (lastCommitId == null)
            {
                // With no commits yet, HEAD resolves to null, so every non-root path is reported
                // as an item with no object id.
                return new GitContentItem(inPath, repopath, repository, null);
            }

            try (RevWalk revWalk = new RevWalk(repository);
                 TreeWalk treeWalk = new TreeWalk(repository))
            {

                RevCommit lastCommit = revWalk.parseCommit(lastCommitId);
                treeWalk.addTree(lastCommit.getTree());
                // Only the folders on the way are entered, so the walk stops at the path itself,
                // a file or a folder.
                PathFilter filter = PathFilter.create(repopath);
                treeWalk.setFilter(filter);
                boolean found = false;
                // The walk is not recursive: for "a/b.json" it first yields the folder "a", which
                // is entered because it is a subtree and does not match, and then yields
                // "a/b.json", which ends the loop.
                while (!found && treeWalk.next())
                {
                    found = treeWalk.getPathString().equals(filter.getPath());
                    if (!found && treeWalk.isSubtree())
                    {
                        treeWalk.enterSubtree();
                    }
                }

                if (found)
                {
                    // Path matched an entry in the HEAD tree
                    return new GitContentItem(inPath, repopath, repository, treeWalk.getObjectId(0));
                }
                else
                {
                    // Missing from tree; the item reports that it does not exist
                    return new GitContentItem(inPath, repopath, repository, null);
                }
            }
        }
        catch (IOException e)
        {
            throw new RepositoryException("Error walking bare object trees for: " + inPath, e);
        }
    }
	
	@Override
	public boolean doesExist(String inPath) throws RepositoryException
	{
		// Existence is not checked separately; it is whatever the item built by get reports.
		return get(inPath).exists();
	}
	
	public void put(ContentItem inContent) throws RepositoryException
	{
		if (inContent == null) 
		{
			throw new RepositoryException("Content item provided is null");
		}

		// 1. Resolve and cast properly
		GitContentItem gitContentItem;
		try
		{
			// The item is looked up again by path so that its Git path and author come from this
			// repository rather than from the caller's object.
			gitContentItem = (GitContentItem) get(inContent.getPath());
		}
		catch (ClassCastException e)
		{
			throw new RepositoryException("The content item is not a GitContentItem", e);
		}
		
		String gitPath = gitContentItem.getGitPath();

		// 2. Open Repository and InputStream using try-with-resources
		try (Repository repository = getGitRepository();
			 InputStream inputStream = inContent.getInputStream()) 
		{
			String author = gitContentItem.getAuthor();
			if (author == null)
			{
				author = "anonymous";
			}
			
			// The whole content is read into memory because the blob is inserted from a byte
			// array.
			byte[] contentBytes = inputStream.readAllBytes();
			
			// 3. Write the new blob, tree and commit into the object database
			try (ObjectInserter inserter = repository.newObjectInserter();
				 RevWalk revWalk = new RevWalk(repository)) 
			{
				
				ObjectId newBlobId = inserter.insert(Constants.OBJ_BLOB, contentBytes);
				
				// On an empty repository HEAD resolves to null and the commit starts from an empty
				// tree with no parent.
				ObjectId headId = repository.resolve(Constants.HEAD);
				RevCommit headCommit = headId == null ? null : revWalk.parseCommit(headId);
				RevTree tree = headCommit == null ? null : headCommit.getTree();
				
				// 4. Copy the HEAD tree, with the path's blob replaced or added at any depth
				DirCache index = tree == null ? DirCache.newInCore() : DirCache.read(revWalk.getObjectReader(), tree);
				DirCacheEditor editor = index.editor();
				// The path edit replaces the entry if the path exists and adds it otherwise;
				// missing parent folders are created when the tree is written.
				editor.add(new DirCacheEditor.PathEdit(gitPath)
				{
					public void apply(DirCacheEntry inEntry)
					{
						inEntry.setFileMode(FileMode.REGULAR_FILE);
						inEntry.setObjectId(newBlobId);
					}
				});
				editor.finish();
				// writeTree inserts the changed trees, from the edited folder up to the root, and
				// returns the new root tree id.
				ObjectId newTreeId = index.writeTree(inserter);
				
				CommitBuilder commitBuilder = new CommitBuilder();
				commitBuilder.setTreeId(newTreeId);
				commitBuilder.setParentIds(headCommit == null ? new ObjectId[0] : new ObjectId[] { headCommit });
				commitBuilder.setAuthor(new PersonIdent(author, "author@example.com"));
				commitBuilder.setCommitter(new PersonIdent("System App", "app@example.com"));
				commitBuilder.setMessage("Update bare database file " + gitPath);
				
				ObjectId newCommitId = inserter.insert(commitBuilder);
				// Objects are flushed before the ref moves, so the branch never points at a commit
				// whose objects are not yet written.
				inserter.flush();
				
				// The commit goes to the branch HEAD names, where reads find it. The update fails if
				// the branch moved since HEAD was read, so a concurrent commit is not overwritten.
				RefUpdate ru = repository.updateRef(repository.getFullBranch());
				ru.setNewObjectId(newCommitId);
				ru.setExpectedOldObjectId(headId == null ? ObjectId.zeroId() : headId);
				ru.setForceUpdate(true);
				RefUpdate.Result result = ru.update();
				// NEW is the result on an empty repository where the branch did not exist yet; any
				// other result, such as a lock failure, becomes an exception that the outer catch
				// wraps again.
				if (result != RefUpdate.Result.NEW && result != RefUpdate.Result.FAST_FORWARD
						&& result != RefUpdate.Result.FORCED)
				{
					throw new RepositoryException("Branch update failed for " + gitPath + ": " + result);
				}
			}
		} catch (Exception e) 
		{
			// This catch also covers the branch-update exception thrown above, so callers see it
			// as the cause of this message.
			throw new RepositoryException("Error updating file in bare Git repository database", e);
		}
	}
	
	public List<String> getChildrenNames(String inParent) throws RepositoryException
    {
        // Same path rule as get: inParent must start with getPath(), and the leading slash of the
        // remainder is removed.
        String repopath = inParent.substring(getPath().length());
        repopath = repopath.startsWith("/") ? repopath.substring(1) : repopath;
        List<String> childrenNames = new ArrayList<>();

        try (Repository repository = getGitRepository()) 
        {
            // 1. Resolve the latest commit on the current branch (HEAD)
            ObjectId lastCommitId = repository.resolve(Constants.HEAD);
            if (lastCommitId == null)
            {
                // Both an empty repository and a parent path that is not found yield an empty
                // list, not an exception.
                return childrenNames; // Repository has no commits yet
            }
            try (RevWalk revWalk = new RevWalk(repository)) 
            {
                RevCommit lastCommit = revWalk.parseCommit(lastCommitId);
                RevTree tree = lastCommit.getTree();

                // 2. Setup TreeWalk
                try (TreeWalk treeWalk = new TreeWalk(repository)) 
                {
                    treeWalk.addTree(tree);
                    treeWalk.setRecursive(false);

                    if (!repopath.isEmpty()) 
                    {
                        // Each segment is matched only against subtrees, so a parent path that
                        // names a file finds nothing and returns an empty list.
                        String[] pathElements = repopath.split("/");
                        boolean found = false;
                        for (String pathElement : pathElements) 
                        {
                            found = false;
                            while (treeWalk.next()) 
                            {
                                if (treeWalk.isSubtree() && treeWalk.getNameString().equals(pathElement)) 
                                {
                                    treeWalk.enterSubtree();
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) 
                            {
                                return childrenNames; // Parent path doesn't exist in the tree
                            }
                        }
                    }

                    // 3. Iterate through children filtering purely on Git entries
                    while (treeWalk.next()) 
                    {
                        if (repopath.isEmpty() || isDirectChild(repopath, treeWalk.getPathString())) 
                        {
                            String childName = treeWalk.getNameString();
                            // Names are returned as full paths built on inParent; for inParent
                            // "/db/a" and entry "a/x.json" this yields "/db/a/x.json".
                            childrenNames.add(inParent + "/" + childName);
                        }
                    }
                }
            }
        } catch (IOException e) 
        {
            throw new RepositoryException("Error retrieving children names from bare Git repository", e);
        }

        return childrenNames;
    }

    /**
     * Helper method to check if a full extracted path is a direct child of the parent path
     */
    private boolean isDirectChild(String parentPath, String childPath) 
    {
        // For the root, only paths with no slash at all count as direct children.
        if (parentPath.isEmpty()) 
        {
            return !childPath.contains("/");
        }
        // For parent "a": "a/x" gives "/x", a direct child; "a/s/x" gives "/s/x", which is deeper;
        // "b/x" keeps its full form, which has no leading slash and so is rejected.
        String relativePath = childPath.startsWith(parentPath) ? childPath.substring(parentPath.length()) : childPath;
        return relativePath.startsWith("/") && !relativePath.substring(1).contains("/");
    }
	
	public void move(ContentItem inSource, ContentItem inDestination) throws RepositoryException
    {
        // A bare repository has no files on disk to move, and this class supports no tree-level
        // rename either, so the call always fails.
        throw new RepositoryException("Move operations are not supported in a BareGitRepository because there is no physical working directory.");
    }

	public void copy(ContentItem inSource, ContentItem inDestination) throws RepositoryException
    {
        // Copy always fails too, for the same reason as move.
        throw new RepositoryException("Copy operations are not supported in a BareGitRepository because there is no physical working directory.");
    }
	
	@Override
	public void initializeRepository() throws RepositoryException 
    {
        File repoDir = getRepositoryFolder();
        
        // Ensure the repository directory exists
        if (!repoDir.exists()) 
        {
            // The result of mkdirs is not checked; a folder that cannot be created surfaces as an
            // error from the init command.
            repoDir.mkdirs();
        }

        try 
        {
            InitCommand initCommand = Git.init();
            initCommand.setDirectory(repoDir);
            // The bare flag puts the Git metadata directly in the folder, with no working tree
            // beside it.
            initCommand.setBare(true);

            // Close the repository handle returned by init
            try (Repository repository = initCommand.call().getRepository()) 
            {
                System.out.println("Bare repository initialized at " + repository.getDirectory());
            }
        } catch (Exception e) 
        {
            throw new RepositoryException("Failed to initialize bare git repository at " + getExternalPath(), e);
        }
    }
	
	@Override
	public void cloneFromRemote(String upstreamUrl) throws RepositoryException 
    {
        File repoDir = getRepositoryFolder();
        
        // Ensure directory tree exists
        if (!repoDir.exists()) 
        {
            repoDir.mkdirs();
        }

        try 
        {
            Git.cloneRepository()
               .setURI(upstreamUrl)
               .setDirectory(repoDir)
               .setBare(true) 
               .setCloneAllBranches(true)
               .call();
            
            System.out.println("Cloned bare repository from " + upstreamUrl + " to " + getExternalPath());
        } catch (GitAPIException e) 
        {
            throw new RepositoryException("Failed to clone bare repository from " + upstreamUrl, e);
        }
    }
}
