/*
 * Maps a path requested by a git service to an opened JGit Repository. open asks
 * GitManager.findRepo for the repository record, chooses a storage path from that record, and
 * passes it to GitManager.getRepository, so the page manager and git manager must be set before
 * any call.
 */
package org.elneno.git;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jgit.errors.RepositoryNotFoundException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.transport.ServiceMayNotContinueException;
import org.eclipse.jgit.transport.resolver.RepositoryResolver;
import org.eclipse.jgit.transport.resolver.ServiceNotAuthorizedException;
import org.eclipse.jgit.transport.resolver.ServiceNotEnabledException;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;

public class RepoResolver implements RepositoryResolver
{
	private static Log log = LogFactory.getLog(RepoResolver.class);

	protected GitManager fieldGitManager;
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public GitManager getGitManager()
	{
		return fieldGitManager;
	}

	public void setGitManager(GitManager inGitManager)
	{
		fieldGitManager = inGitManager;
	}


	@Override
	public Repository open(Object inArg0, String inPath) throws RepositoryNotFoundException,
															   ServiceNotAuthorizedException, ServiceNotEnabledException,
															   ServiceMayNotContinueException
	{
		// The testbenchid property names the catalog and forms part of the managed storage path
		// below.
		Page root = getPageManager().getPage(inPath);
		String catalogid = root.getProperty("testbenchid");
		Data repo = getGitManager().findRepo(inPath);
		// A missing record becomes RepositoryNotFoundException rather than a null return.
		if (repo == null)
		{
			throw new RepositoryNotFoundException(inPath);
		}
		// Resolve the underlying Git storage directory for this repository.
		// An explicit "externalpath" wins. Otherwise fall back to the managed
		// location under gitrepositories, named by the repository's sourcepath
		// or, if that is empty, its id.
		String external = repo.get("externalpath");
		String path;
		// A blank or whitespace-only externalpath counts as unset.
		if (external != null && !external.trim().isEmpty())
		{
			path = external;
		}
		else
		{
			String reponame = repo.get("sourcepath");
			if (reponame == null || reponame.trim().isEmpty())
			{
				reponame = repo.getId();
			}
			// For catalog cat, an empty sourcepath and id r1, this gives
			// /WEB-INF/data/cat/gitrepositories/r1.
			path =  "/WEB-INF/data/" + catalogid + "/gitrepositories/" + reponame ;
		}
		log.info("Opening Git Repo at Path: " + path);
		// Either path, external or managed, is resolved as a page path by getRepository; an
		// IOException there surfaces as OpenEditException, not as one of the resolver exceptions
		// declared above.
		Repository r = getGitManager().getRepository(path);


		return r;
	}


}
