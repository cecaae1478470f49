/*
 * Stand-in for the host framework: compiles Groovy scripts with the real Groovy. The class loader is a
 * child of the bean loader's GroovyClassLoader (so folders added to its classpath are seen), with the
 * script's own folder added, so a script can use the classes beside it.
 */
package org.entermediadb.scripts;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.groovy.runtime.InvokerHelper;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.repository.ContentItem;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;

public class GroovyScriptRunner implements ScriptRunner
{
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	protected ClassLoader getParentClassLoader()
	{
		if (getModuleManager() != null && getModuleManager().getBeanLoader() != null)
		{
			return getModuleManager().getBeanLoader().getClassloader();
		}
		return getClass().getClassLoader();
	}

	/** Compiles the script freshly, so edits to its file are picked up. */
	public Class compile(Script inScript)
	{
		String text = inScript.getScriptText();
		if (text == null)
		{
			throw new OpenEditException("No script at " + inScript.getPage().getPath());
		}
		GroovyClassLoader loader = new GroovyClassLoader(getParentClassLoader());
		ContentItem item = inScript.getPage().getContentItem();
		if (item != null && item.getAbsolutePath() != null)
		{
			File folder = new File(item.getAbsolutePath()).getParentFile();
			if (folder != null && folder.isDirectory())
			{
				loader.addClasspath(folder.getAbsolutePath());
			}
		}
		try
		{
			GroovyCodeSource source = new GroovyCodeSource(text, inScript.getPage().getName(), "/groovy/script");
			return loader.parseClass(source, false);
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not compile " + inScript.getPage().getPath(), ex);
		}
	}

	/** A new object of the class the script declares, made with its no-argument constructor. */
	public Object newInstance(Script inScript)
	{
		Class type = compile(inScript);
		try
		{
			return type.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException ex)
		{
			throw new OpenEditException("Could not make an object of " + inScript.getPage().getPath(), ex);
		}
	}

	/** Runs the script with the variables bound, and returns what it returns. */
	public Object exec(Script inScript, Map inVariables)
	{
		Class type = compile(inScript);
		Binding binding = new Binding(inVariables == null ? new HashMap() : inVariables);
		return InvokerHelper.createScript(type, binding).run();
	}
}
