/*
 * Builds one TestUser per access key and runs them all on the catalog's executor as a load test
 * against a target catalog. setupUsers must come after setServerRoot, setSocketRoot and
 * setTargetCatalog, because each user copies those values and builds its two socket URIs from them
 * when it is created. executeTest then hands the whole user list to the executorManager bean.
 */
package org.elneno.testbench.loadtest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.openedit.util.ExecutorManager;

public class LoadTestManager implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(LoadTestManager.class);
	protected ArrayList<Runnable> fieldTestUsers;
	protected String fieldServerRoot;
	protected String fieldTargetCatalog;
	protected String fieldTargetApp;
	protected String fieldSocketRoot;
	protected ModuleManager fieldModuleManager;
	protected String fieldCatalogId;

	public String getTargetApp()
	{
		return fieldTargetApp;
	}

	public void setTargetApp(String inTargetApp)
	{
		fieldTargetApp = inTargetApp;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}
	
	public String getTargetCatalog()
	{
		return fieldTargetCatalog;
	}

	public void setTargetCatalog(String inTargetCatalog)
	{
		fieldTargetCatalog = inTargetCatalog;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}


	public String getServerRoot()
	{
		return fieldServerRoot;
	}

	public void setServerRoot(String inServerRoot)
	{
		fieldServerRoot = inServerRoot;
	}

	public String getSocketRoot()
	{
		return fieldSocketRoot;
	}

	public void setSocketRoot(String inSocketRoot)
	{
		fieldSocketRoot = inSocketRoot;
	}

	public ArrayList<Runnable> getTestUsers()
	{
		if (fieldTestUsers == null)
		{
			fieldTestUsers = new ArrayList();
		}
		return fieldTestUsers;
	}

	public void setTestUsers(ArrayList<Runnable> inTestUsers)
	{
		fieldTestUsers = inTestUsers;
	}

	/**
	 * Replaces any earlier user list and gives each user two sockets: one to BenchConnection for
	 * the target catalog, and one to ChatConnection that uses the key as the session id. The
	 * socket root is joined directly to the path, so it must end with a slash.
	 */
	public void setupUsers(List inKeys, int anonymous)
	{
		setTestUsers(new ArrayList<Runnable>());
		for  (Iterator iterator = inKeys.iterator(); iterator.hasNext();)
		{
			// Every element must be a String; an empty key, such as the one splitting produces
			// from leading whitespace, still becomes a user.
			String userkey = (String) iterator.next();
			userkey = userkey.trim();
			
			TestUser user = new TestUser();
			user.setEntermediaKey(userkey);
			user.setServerRoot(getServerRoot());
			user.setSocketRoot(getSocketRoot());
			user.addSocket(getSocketRoot()
				+ "entermedia/services/websocket/org/elneno/websocket/BenchConnection?catalogid="
				+ getTargetCatalog()
				+ "&entermedia.key="
				+ userkey);
			user.addSocket(getSocketRoot()
				+ "entermedia/services/websocket/org/elneno/websocket/ChatConnection?sessionid="
				+ userkey
				+ "&entermedia.key="
				+ userkey);
			user.setTargetCatalog(getTargetCatalog());
			getTestUsers().add(user);
			
		}
	}

	/**
	 * Fetched again from the module manager on each call, using this manager's catalog id.
	 */
	public ExecutorManager getThreads()
	{
		ExecutorManager queue = (ExecutorManager) getModuleManager().getBean(getCatalogId(), "executorManager");
		return queue;
	}

	/**
	 * Submits the whole user list to the executor named unlimited, so each TestUser's run()
	 * executes on a pool thread.
	 */
	public void executeTest()
	{
		getThreads().execute("unlimited", getTestUsers());
	}

}
