/* Stand-in for the host framework: the repositories mounted in the web app; the one with the longest mount path above a path serves it. */
package org.openedit.repository;

import java.util.ArrayList;
import java.util.List;

public class RepositoryManager
{
	protected List<Repository> fieldRepositories = new ArrayList<Repository>();

	public synchronized void addRepository(Repository inRepository)
	{
		for (Repository repository : new ArrayList<Repository>(fieldRepositories))
		{
			if (repository.getPath().equals(inRepository.getPath()))
			{
				fieldRepositories.remove(repository);
			}
		}
		fieldRepositories.add(inRepository);
	}

	/** The repository mounted at the path itself, or null. */
	public synchronized Repository getRepository(String inPath)
	{
		for (Repository repository : fieldRepositories)
		{
			if (repository.getPath().equals(inPath))
			{
				return repository;
			}
		}
		return null;
	}

	/** The repository that serves the path: the one mounted nearest above it. */
	public synchronized Repository findRepository(String inPath)
	{
		Repository found = null;
		for (Repository repository : fieldRepositories)
		{
			String mount = repository.getPath();
			boolean under = inPath.equals(mount) || mount.equals("/") || inPath.startsWith(mount.endsWith("/") ? mount : mount + "/");
			if (under && (found == null || mount.length() > found.getPath().length()))
			{
				found = repository;
			}
		}
		return found;
	}

	public List<Repository> getRepositories()
	{
		return fieldRepositories;
	}
}
