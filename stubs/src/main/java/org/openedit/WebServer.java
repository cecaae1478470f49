/*
 * Stand-in for the host framework: the engine over one web app folder. It reads the bean files in
 * WEB-INF/beans/ and registers itself, the engine, the module manager and the page manager as beans, then
 * starts the beans that have an init-method.
 */
package org.openedit;

import java.io.File;

import org.openedit.di.BeanLoader;
import org.openedit.page.manage.PageManager;
import org.openedit.servlet.OpenEditEngine;

public class WebServer
{
	protected File fieldRoot;
	protected BeanLoader fieldBeanLoader;
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected OpenEditEngine fieldOpenEditEngine;

	public WebServer(File inRoot)
	{
		fieldRoot = inRoot;
		fieldBeanLoader = new BeanLoader();
		fieldModuleManager = new ModuleManager(fieldBeanLoader);
		fieldPageManager = new PageManager(inRoot);
		fieldOpenEditEngine = new OpenEditEngine(fieldModuleManager, fieldPageManager);
		fieldPageManager.setEngine(fieldOpenEditEngine);
		fieldBeanLoader.registerSingleton("WebServer", this);
		fieldBeanLoader.registerSingleton("OpenEditEngine", fieldOpenEditEngine);
		fieldBeanLoader.registerSingleton("moduleManager", fieldModuleManager);
		fieldBeanLoader.registerSingleton("pageManager", fieldPageManager);
		fieldBeanLoader.registerSingleton("beanLoader", fieldBeanLoader);
		fieldBeanLoader.loadFolder(new File(inRoot, "WEB-INF/beans"));
		fieldBeanLoader.startBeans();
	}

	public File getRoot()
	{
		return fieldRoot;
	}

	public BeanLoader getBeanLoader()
	{
		return fieldBeanLoader;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public OpenEditEngine getOpenEditEngine()
	{
		return fieldOpenEditEngine;
	}
}
