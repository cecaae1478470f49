/*
 * Hands a conversion to a script. convert builds the script's path from the preset's script value
 * under the catalog's events/scripts/conversions folder. It passes the script the instructions,
 * the archive, the Exec and a capturing logger, then returns the script's result as a
 * ConvertResult. The ScriptManager and Exec come through setters and must be set before convert
 * runs.
 */
package org.elneno.transcoders;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.BaseTranscoder;
import org.entermediadb.asset.convert.ConvertInstructions;
import org.entermediadb.asset.convert.ConvertResult;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptLogger;
import org.entermediadb.scripts.ScriptManager;
import org.openedit.ModuleManager;
import org.openedit.util.Exec;

/**
 *
 * Runs the conversion script named by the preset's "script" value from the catalog's events/scripts/conversions folder.
 * 
 */
public class ScriptTranscoder extends BaseTranscoder
{
	private static final Log log = LogFactory.getLog(ScriptTranscoder.class);
	protected ScriptManager fieldScriptManager;
	protected ModuleManager fieldModuleManager;
	protected Exec fieldExec;

	@Override
	public ConvertResult convert(ConvertInstructions inStructions)
	{
		MediaArchive archive = inStructions.getMediaArchive();
		String filename = (String) inStructions.getConvertPreset().getValue("script");
		// A preset value of x.groovy resolves to the catalog home followed by
		// /events/scripts/conversions/x.groovy.
		Script script = getScriptManager().loadScript(archive.getCatalogHome() + "/events/scripts/conversions/" + filename);
		Map variables = new HashMap();
		variables.put("inStructions", inStructions);
		variables.put("archive", archive);
		variables.put("exec", getExec());
		
		final ScriptLogger logger = new ScriptLogger();
		logger.startCapture();
		logger.info( "Running script: " + script.getPage().getPath());
		variables.put("log", logger);
		try {
			// The script must return a ConvertResult or this cast throws; finally stops log
			// capture whether the script returns or throws.
			ConvertResult results = (ConvertResult) getScriptManager().execScript(variables, script);
			 return results;
		} finally {
			logger.stopCapture();
			
		}

	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/**
	 * Returns the Exec given to setExec, which is the same object the script receives as exec.
	 */
	@Override
	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}

	public ScriptManager getScriptManager()
	{
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}

}
