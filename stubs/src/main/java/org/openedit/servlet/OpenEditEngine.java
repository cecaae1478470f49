/*
 * Stand-in for the host framework: runs a page's actions ("Module.method", each called with the request),
 * then renders the page with Velocity into the request's writer, unless an action redirected, cancelled or
 * forwarded (the page forwarded to is rendered instead). A page whose settings name a generator that accepts the
 * request is written by that generator instead.
 */
package org.openedit.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.openedit.BaseWebPageRequest;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.BaseGenerator;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.PageAction;
import org.openedit.page.PageStreamer;
import org.openedit.page.manage.PageManager;

public class OpenEditEngine
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected VelocityEngine fieldVelocityEngine;

	public OpenEditEngine(ModuleManager inModuleManager, PageManager inPageManager)
	{
		fieldModuleManager = inModuleManager;
		fieldPageManager = inPageManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	/** Velocity, reading templates from the web app and from its /WEB-INF/base. */
	public synchronized VelocityEngine getVelocityEngine()
	{
		if (fieldVelocityEngine == null)
		{
			Properties props = new Properties();
			String root = fieldPageManager.getRoot().getAbsolutePath();
			props.setProperty("resource.loaders", "file");
			props.setProperty("resource.loader.file.path", root + "," + root + PageManager.BASE);
			props.setProperty("resource.loader.file.cache", "false");
			VelocityEngine engine = new VelocityEngine();
			engine.init(props);
			fieldVelocityEngine = engine;
		}
		return fieldVelocityEngine;
	}

	public void beginRender(WebPageRequest inReq)
	{
		Page page = inReq.getPage();
		runActions(page, inReq);
		if (!inReq.hasRedirected() && inReq.getPage() == page && generate(page, inReq))
		{
			return;
		}
		if (inReq.hasRedirected() || inReq.getWriter() == null || inReq.getPage() != page)
		{
			return;
		}
		render(page, inReq, inReq.getWriter());
	}

	public void runActions(Page inPage, WebPageRequest inReq)
	{
		for (PageAction action : inPage.getActions())
		{
			if (inReq.hasCancelActions() || inReq.hasRedirected())
			{
				return;
			}
			Object module = fieldModuleManager.getModule(action.getModuleName());
			if (module == null)
			{
				throw new OpenEditException("No module " + action.getModuleName() + " for " + inPage.getPath());
			}
			if (inReq instanceof BaseWebPageRequest)
			{
				((BaseWebPageRequest) inReq).setCurrentAction(action);
			}
			try
			{
				Method method = module.getClass().getMethod(action.getMethodName(), WebPageRequest.class);
				Object result = method.invoke(module, inReq);
				if (result != null)
				{
					inReq.putPageValue(action.getMethodName(), result);
				}
			}
			catch (InvocationTargetException ex)
			{
				Throwable cause = ex.getCause();
				if (cause instanceof RuntimeException)
				{
					throw (RuntimeException) cause;
				}
				throw new OpenEditException("Action " + action.getName() + " failed", cause);
			}
			catch (ReflectiveOperationException ex)
			{
				throw new OpenEditException("Could not run " + action.getName(), ex);
			}
			finally
			{
				if (inReq instanceof BaseWebPageRequest)
				{
					((BaseWebPageRequest) inReq).setCurrentAction(null);
				}
			}
		}
	}

	/** Text pages are rendered with the request's page values; other pages are copied as they are. */
	public void render(Page inPage, WebPageRequest inReq, Writer inWriter)
	{
		if (!inPage.exists() || inPage.isFolder())
		{
			return;
		}
		try
		{
			if (inPage.isBinary())
			{
				if (inReq.getOutputStream() != null)
				{
					try (InputStream in = inPage.getInputStream())
					{
						IOUtils.copy(in, inReq.getOutputStream());
					}
				}
				return;
			}
			VelocityContext context = new VelocityContext(inReq.getPageMap());
			try (Reader reader = new InputStreamReader(inPage.getInputStream(), StandardCharsets.UTF_8))
			{
				getVelocityEngine().evaluate(context, inWriter, inPage.getPath(), reader);
			}
			inWriter.flush();
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not render " + inPage.getPath(), ex);
		}
	}

	public PageStreamer createPageStreamer(Page inPage, WebPageRequest inReq)
	{
		return new PageStreamer(this, inReq);
	}

	public void shutdown()
	{
		fieldModuleManager.getBeanLoader().shutdown();
	}

	/**
	 * Hands the page to the generator its settings name, when there is one and it accepts the request; it writes
	 * to the request's writer and output stream. False when no generator took the page.
	 */
	public boolean generate(Page inPage, WebPageRequest inReq)
	{
		String name = inPage.getGenerator();
		if (name == null)
		{
			return false;
		}
		BaseGenerator generator = (BaseGenerator) fieldModuleManager.getBean(name);
		if (!generator.canGenerate(inReq))
		{
			return false;
		}
		generator.generate(inReq, inPage, new Output(inReq.getWriter(), inReq.getOutputStream()));
		return true;
	}
}
