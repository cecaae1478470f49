/*
 * Runs a Python script from the bench catalog's events/learning folder, picked by the scriptid
 * request parameter and given one fixed argument. The script runner bean is fetched lazily and
 * cached in a field.
 */
package org.elneno.testbench.modules;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.elneno.python.PythonScriptRunner;
import org.elneno.testbench.TestBench;

public class AnalyticsModule extends BaseTestingModule {
	private static final Log log = LogFactory.getLog(AnalyticsModule.class);
	protected PythonScriptRunner fieldScriptRunner;
	
	
	public PythonScriptRunner getScriptRunner()
	{
		// Fetched from the module manager only on first use; a runner set through the setter is
		// kept instead.
		if (fieldScriptRunner == null)
		{
			fieldScriptRunner = (PythonScriptRunner) getModuleManager().getBean("pyScriptRunner");
		}
		
		return fieldScriptRunner;
	}

	public void setScriptRunner(PythonScriptRunner inScriptRunner)
	{
		fieldScriptRunner = inScriptRunner;

	}
	
	
	public void testPython(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String id = inReq.getRequestParameter("scriptid");
		// An id holding a slash, backslash or ".." is logged and dropped, so the id cannot point
		// into another directory.
		if (id != null && (id.contains("/") || id.contains("\\") || id.contains("..")))
		{
			log.error("Invalid script id " + id);
			return;
		}
		
		Page page = bench.getPageManager().getPage(bench.getCatalogId() + "/events/learning/" + id + ".py");
		ArrayList args = new ArrayList();
		args.add("somefile.json");
		
		getScriptRunner().exec(page,args);
	}
}
