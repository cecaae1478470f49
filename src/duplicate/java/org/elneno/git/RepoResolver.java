/*
 * Opens the JGit repository that matches a requested path. It reads the page at that path for its
 * "testbenchid" property, asks GitManager for the repository record that matches the same path,
 * and builds a folder path from the catalog and the record id. GitManager then opens that folder.
 * The page manager and git manager must both be injected before open is called.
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
	private static Log log = LogFactory.getLog( RepoResolver.class );
	protected GitManager fieldGitManager;
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager( ModuleManager inModuleManager )
	{
		fieldModuleManager = inModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager( PageManager inPageManager )
	{
		fieldPageManager = inPageManager;
	}

	public GitManager getGitManager()
	{
		return fieldGitManager;
	}

	public void setGitManager( GitManager inGitManager )
	{
		fieldGitManager = inGitManager;
	}

	@Override
	public Repository open( Object inArg0, String inPath )
			throws RepositoryNotFoundException, ServiceNotAuthorizedException, ServiceNotEnabledException, ServiceMayNotContinueException
	{
		Page root = getPageManager().getPage( inPath );
		String catalogid = root.getProperty( "testbenchid" );
		Data repo = getGitManager().findRepo( inPath );
		// For example, testbenchid "bench1" and repo id "abc" give
		// "/WEB-INF/data/bench1/gitrepositories/abc". This is a web-root-relative path, which
		// GitManager resolves when it opens the repository.
		String path = "/WEB-INF/data/" + catalogid + "/gitrepositories/" + repo.getId();

		log.info( "Opening Git Repo at Path: " + path );
		return getGitManager().getRepository( path );

	}

}
