/*
 * Runs Python scripts by starting an external python3 process through the injected Exec, with the
 * script file's absolute path as the first argument. The Page entry point passes caller-supplied
 * arguments, logs the output and returns the raw ExecResult. The ScriptRunner entry point builds
 * at most one extra argument from request values, returns the captured standard output as a
 * String, and throws when the run fails. Exec, and SearcherManager for the ScriptRunner path, must
 * be set before either method is called.
 */
package org.elneno.python;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptRunner;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.SearcherManager;
import org.openedit.page.Page;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

public class PythonScriptRunner implements ScriptRunner
{
	private static final Log log = LogFactory.getLog(PythonScriptRunner.class);
	protected SearcherManager fieldSearcherManager;
	protected Exec fieldExec;
	
	
	public SearcherManager getSearcherManager() 
	{
		return fieldSearcherManager;
	}
	
	public void setSearcherManager(SearcherManager inSearcherManager) 
	{
		fieldSearcherManager = inSearcherManager;
	}

	public Exec getExec() 
	{
		return fieldExec;
	}

	
	public void setExec(Exec exec) 
	{
		fieldExec = exec;
	}

	
	/**
	 * Arguments are the script path followed by each element of inArgs in order; a null inArgs
	 * fails at addAll. The result is returned whether or not the run succeeded, so callers must
	 * check isRunOk themselves.
	 */
	public ExecResult exec(Page inScript, List inArgs) throws OpenEditException
	{
		List args = new ArrayList();
		args.add(inScript.getContentItem().getAbsolutePath());
		args.addAll(inArgs);
		ExecResult result = getExec().runExec("python3",args,true);
		if( result.isRunOk())
		{
			log.info("ran " + inScript);
			log.info(result.getStandardOut());
		}
		else
		{
			log.info("Error running pythong script " + inScript);
			log.info(result.getStandardError());
		}
		return result;
	}
	
	@Override
	public Object exec(Script inScript, Map inContext) throws OpenEditException
	{
		boolean usejython = false;
		
		if( usejython )
		{
			
			PythonInterpreter interp = new PythonInterpreter();
			interp.exec(inScript.getScriptText());
			PyObject object =interp.get("returnval");
			return object;
		}
		else
		{
			//Run the script file with an external python3 process
			String path =inScript.getPage().getContentItem().getAbsolutePath();
	
			ArrayList args = new ArrayList();
			args.add(path);
			// inContext must hold a WebPageRequest under "context"; without it req is null and
			// findValue throws.
			WebPageRequest req = (WebPageRequest)inContext.get("context");
			String catalogid = req.findValue("catalogid");
			String mask = req.findValue("scriptargs");
			// The extra argument is added only when both request values are found; the mask is
			// expanded against inContext by the replacer of that catalog. If either value is
			// absent or the expansion is null, the script receives only its own path.
			if( catalogid != null && mask != null)
			{
				String value = getSearcherManager().getReplacer(catalogid).replace(mask, inContext);
				if( value != null)
				{
					args.add(value);
				}
			}
			ExecResult result = getExec().runExec("python3",args,true);
			// A failed run is logged with its standard error and turned into an OpenEditException,
			// so a returned value always comes from a successful run.
			if( !result.isRunOk())
			{
				log.error("Error running python script " + path);
				log.error(result.getStandardError());
				throw new OpenEditException("Error running python script " + path);
			}
			String output = result.getStandardOut();
			
			return output;
		}
	}
}
