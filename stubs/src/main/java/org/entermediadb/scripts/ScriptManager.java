/*
 * Stand-in for the host framework: loads scripts by web app path and runs them with the runner bean of
 * their type ("<type>ScriptRunner", e.g. groovyScriptRunner, pyScriptRunner); Groovy scripts run on a
 * GroovyScriptRunner of its own when no runner bean is declared.
 */
package org.entermediadb.scripts;

import java.util.Map;

import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.page.manage.PageManager;

public class ScriptManager
{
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

	/** The "pageManager" bean, unless one was set. */
	public PageManager getPageManager()
	{
		if (fieldPageManager == null && getModuleManager() != null)
		{
			fieldPageManager = (PageManager) getModuleManager().getBean("pageManager");
		}
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/** The script at the path; callers check getPage().exists(). */
	public Script loadScript(String inPath)
	{
		return new Script(getPageManager().getPage(inPath));
	}

	public Object execScript(Map inVariables, Script inScript)
	{
		String type = inScript.getType();
		Object runner = getModuleManager() == null ? null : getModuleManager().getBean(type + "ScriptRunner");
		if (runner == null && "groovy".equals(type))
		{
			GroovyScriptRunner groovy = new GroovyScriptRunner();
			groovy.setModuleManager(getModuleManager());
			runner = groovy;
		}
		if (!(runner instanceof ScriptRunner))
		{
			throw new OpenEditException("No runner for " + type + " scripts: " + inScript);
		}
		return ((ScriptRunner) runner).exec(inScript, inVariables);
	}
}
