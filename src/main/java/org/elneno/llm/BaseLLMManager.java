package org.elneno.llm;

import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;
import org.elneno.testbench.TestBench;

/**
 * What every language model manager shares: its catalog's test bench, its endpoint and key, and
 * rendering a request body from a template.
 */
public abstract class BaseLLMManager implements LLMManager, CatalogEnabled
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	/**
	 * Both the key and the endpoint must be set before any call. GptManager.send throws when
	 * either is null.
	 */
	protected String fieldApikey;
	protected String fieldApiEndpoint;

	public String getCatalogId()
	{
		return fieldCatalogId;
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

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public TestBench getTestBench()
	{
		// Looked up on every call, so the bean comes from this manager's catalog.
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	public String getApikey()
	{
		return fieldApikey;
	}

	public void setApikey(String inApikey)
	{
		fieldApikey = inApikey;
	}

	public String getApiEndpoint()
	{
		return fieldApiEndpoint;
	}

	public void setApiEndpoint(String inApiEndpoint)
	{
		fieldApiEndpoint = inApiEndpoint;
	}

	/** Renders the page at the path (with or without a leading "/") with the request's values. */
	public String loadInputFromTemplate(WebPageRequest inReq, String inPagePath)
	{
		// For example "prompts/a.json" and "/prompts/a.json" both render "/prompts/a.json".
		String path = inPagePath.startsWith("/") ? inPagePath : "/" + inPagePath;
		return getTestBench().getRender().loadInputFromTemplate(inReq, path);
	}
}
