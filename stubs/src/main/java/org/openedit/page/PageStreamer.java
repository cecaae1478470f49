/* Stand-in for the host framework: renders the request's page (after its actions), and answers what the request may see. */
package org.openedit.page;

import org.openedit.WebPageRequest;
import org.openedit.servlet.OpenEditEngine;

public class PageStreamer
{
	protected OpenEditEngine fieldEngine;
	protected WebPageRequest fieldRequest;

	public PageStreamer(OpenEditEngine inEngine, WebPageRequest inReq)
	{
		fieldEngine = inEngine;
		fieldRequest = inReq;
	}

	public boolean canDo(String inPermission, String inPath)
	{
		Page page = fieldEngine.getPageManager().getPage(inPath);
		return page.getPermission(inPermission).passes(fieldRequest);
	}

	public boolean doesExist(String inPath)
	{
		return fieldEngine.getPageManager().getPage(inPath).exists();
	}

	/** Runs the page's actions for the request (as beginRender does), then renders it into the request's writer. */
	public void render()
	{
		fieldEngine.runActions(fieldRequest.getPage(), fieldRequest);
		fieldEngine.render(fieldRequest.getPage(), fieldRequest, fieldRequest.getWriter());
	}
}
