package org.elneno.git;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Iterator;

import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;
import org.openedit.repository.ContentItem;
import org.openedit.repository.RepositoryException;

/**
 * Content item for one blob in a git repository. Author and last-modified time are loaded lazily
 * from the newest HEAD commit that touched the git path.
 */
public class GitContentItem extends ContentItem
{
	protected Repository fieldGitRepository; // Reference to the Git repository
	protected ObjectId fieldBlobId; // Blob ID of the file
	protected boolean fieldIsRoot;
	protected String fieldGitPath;
	
	protected Long fieldLength;
	
	protected Date fieldLastModified;
	protected boolean fieldHydrated = false;

	public Date lastModified()
	{
		return new Date(getLastModified());
	}

	@Override
	public long getLength()
	{
		// The size is cached after the first call. Read failures are cached as 0 too, so they are
		// not retried.
		if (fieldLength != null)
		{
			return fieldLength;
		}
		else if (getBlobId() == null)
		{
			fieldLength = 0L; // Return 0 if no blob ID is associated
		}
		else
		{
			// The shared repository held by this item stays open for later calls.
			try
			{
				Repository repository = getGitRepository();
				// Open the object from the repository using the blob ID
				ObjectLoader loader = repository.open(getBlobId());

				// Get the size of the content in bytes
				fieldLength = loader.getSize();
			}
			catch (IOException e)
			{
				fieldLength = 0L; // Return 0 in case of an error
			}
		}
		return fieldLength;
	}

	/**
	 * Runs at most once on success. On IOException fieldHydrated stays false, so the next getter
	 * retries the history walk.
	 */
	private void hydrate()
	{
		if (fieldHydrated || getBlobId() == null)
		{
			return;
		}
		try
		{
			Repository repository = getGitRepository();
			// Walk the commit history to find the latest commit that touched this path
			try (RevWalk revWalk = new RevWalk(repository))
			{
				// An unborn HEAD resolves to null, and parseCommit then fails outside the
				// IOException handler.
				revWalk.markStart(revWalk.parseCommit(repository.resolve("HEAD")));
				revWalk.setTreeFilter(PathFilter.create(getGitPath())); // Filter by the specific file path

				Iterator<RevCommit> iterator = revWalk.iterator();
				// Only the first commit of the filtered walk is used, which is the newest one
				// touching the path.
				if (iterator.hasNext())
				{
					RevCommit commit = iterator.next();

					// Set the last modified time
					fieldLastModified = new Date(commit.getCommitTime() * 1000L);// Milliseconds

					// Set the author information
					fieldAuthor = commit.getAuthorIdent().getName();
				}
				fieldHydrated = true;
			}
		}
		catch (IOException e)
		{
			// Leave the metadata unset when the history can't be read
		}
	}

	public String getAuthor()
	{
		if (!fieldHydrated)
		{
			hydrate();
		}
		return fieldAuthor;
	}

	public long getLastModified()
	{
		if (!fieldHydrated)
		{
			hydrate();
		}
		// Returns 0 when no commit touched the path or the history could not be read.
		return fieldLastModified != null ? fieldLastModified.getTime() : 0L;
	}

	
	public String getGitPath()
	{
		return fieldGitPath;
	}
	public void setGitPath(String gitPath)
	{
		this.fieldGitPath = gitPath;
	}
	public boolean isRoot()
	{
		return fieldIsRoot;
	}
	public void setIsRoot(boolean isRoot)
	{
		this.fieldIsRoot = isRoot;
	}
	// Constructor to initialize the GitContentItem with necessary Git objects
	public GitContentItem(String path, String repoPath, Repository gitRepository, ObjectId blobId)
	{
		this.fieldGitRepository = gitRepository;
		this.fieldBlobId = blobId;
		setPath(path);
		setGitPath(repoPath);
		setAbsolutePath(getGitPath());
	}
	
	// Gets the Git repository associated with this content item
	public Repository getGitRepository()
	{
		return fieldGitRepository;
	}

	// Sets the Git repository for this content item
	public void setGitRepository(Repository gitRepository)
	{
		this.fieldGitRepository = gitRepository;
	}

	// Gets the blob ID of this content item
	public ObjectId getBlobId()
	{
		return fieldBlobId;
	}

	// Sets the blob ID for this content item
	public void setBlobId(ObjectId blobId)
	{
		this.fieldBlobId = blobId;
	}

	@Override
	public boolean exists()
	{
		// The root counts as existing even without a blob.
		return getBlobId() != null || isRoot();
	}

	@Override
	public boolean isFolder()
	{
		// Items without a blob are never folders, except the root. The tree is walked level by
		// level, entering subtrees until an exact match on the git path is found. Any error also
		// reports false.
		if (isRoot())
		{
			return true;
		}
		// If there's no blob ID, we cannot determine if it's a folder
		if (getBlobId() == null)
		{
			return false;
		}
		try
		{
			Repository repository = getGitRepository();
			ObjectId lastCommitId = repository.resolve("HEAD");
			try (RevWalk revWalk = new RevWalk(repository))
			{
				RevCommit lastCommit = revWalk.parseCommit(lastCommitId);
				RevTree tree = lastCommit.getTree();
				// Walk through the tree to find the folder
				try (TreeWalk treeWalk = new TreeWalk(repository))
				{
					treeWalk.addTree(tree);
					treeWalk.setRecursive(false); // Non-recursive walk
					treeWalk.setFilter(PathFilter.create(getGitPath())); // Filter for the directory
					while (treeWalk.next())
					{
						if (treeWalk.isSubtree() && treeWalk.getPathString().equals(getGitPath()))
						{
							return true; // Found the folder
						}
						if (treeWalk.isSubtree())
						{
							// Enter the subtree to check for directories
							treeWalk.enterSubtree();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}

	/**
	 * Always reports this item as writable.
	 */
	public boolean isWritable()
	{
		return true;
	}

	/**
	 * Returns an InputStream to read the content of this GitContentItem.
	 * 
	 * @return InputStream for reading the blob content
	 * @throws RepositoryException If there is an error opening the InputStream.
	 */
	@Override
	public InputStream getInputStream() throws RepositoryException
	{
		if (getBlobId() == null)
		{
			throw new RepositoryException("Blob ID is null, cannot create InputStream");
		}
		// Use the Repository's ObjectLoader to open the blob and get its InputStream
		try
		{
			ObjectLoader loader = getGitRepository().open(getBlobId());
			if (loader.getType() == Constants.OBJ_BLOB)
			{
				return loader.openStream();
			}
			else
			{
				throw new RepositoryException("Attempted to open an InputStream on a non-blob object");
			}
		}
		catch (IOException e)
		{
			throw new RepositoryException("Error opening InputStream from Git repository", e);
		}
	}

	/**
	 * Returns the absolute path of this GitContentItem within the repository.
	 * 
	 * @return The absolute path as a String
	 */
	@Override
	public String getAbsolutePath()
	{
        File repositoryRoot = getGitRepository().getDirectory().getParentFile();
        // Use Paths.get to resolve the full path from the repository root and git path
        return Paths.get(repositoryRoot.getAbsolutePath(), getGitPath()).toString();
	}
	
	/**
	 * Returns the path of this GitContentItem within the repository.
	 *
	 * @return The path, or the default string when no path is set
	 */
	@Override
	public String toString()
	{
		String val = getPath();
		if (val == null)
		{
			val = super.toString(); 
		}
		return val;
	}

}
