/*
 * Web action that starts a load test from request values. It reads the roots and target catalog
 * with findValue and the whitespace-separated access keys from the keys parameter. With no keys
 * parameter it returns at once; otherwise it configures the shared LoadTestManager and launches
 * one test user per key.
 */
package org.elneno.testbench.loadtest;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.WebPageRequest;
import org.elneno.testbench.livetest.LiveTestManager;
import org.elneno.testbench.modules.BaseTestingModule;

public class LoadTestModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(LiveTestManager.class);

	protected LoadTestManager fieldLoadTestManager;

	public LoadTestManager getLoadTestManager()
	{
		if (fieldLoadTestManager == null)
		{
			// Looked up once by bean name, with no catalog id, and then cached, so settings made
			// for one request stay on the same manager for later requests.
			fieldLoadTestManager = (LoadTestManager) getModuleManager().getBean("loadTestManager");
		}
		return fieldLoadTestManager;
	}

	public void setLoadTestManager(LoadTestManager inLoadTestManager)
	{
		fieldLoadTestManager = inLoadTestManager;
	}

	public void quickTest(WebPageRequest inReq)
	{
		
		String serverroot = inReq.findValue("serverroot");
		String socketroot = inReq.findValue("socketroot");
		String targetcatalog = inReq.findValue("targetcatalog");
		String targetapp = inReq.findValue("targetapp");
		String keys = inReq.getRequestParameter("keys");
		if( keys == null)
		{
			return;
		}
		
		String[] list = keys.split("\\s+");
		
		List<String> users = Arrays.asList(list);
		
		getLoadTestManager().setServerRoot(serverroot);
		getLoadTestManager().setSocketRoot(socketroot);
		getLoadTestManager().setTargetCatalog(targetcatalog);
		getLoadTestManager().setupUsers(users, 0);
		getLoadTestManager().executeTest();
		
		
		log.info("TEst Completed");
	}
}
