package org.elneno.llm;

import java.io.StringWriter;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.util.RequestUtils;

/**
 * Renders a page or template of the webapp with Velocity, with the request's page values, and
 * returns the text (often a JSON request body or a prompt).
 */
public class VelocityRenderUtil
{
	protected RequestUtils fieldRequestUtils;

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	public String loadInputFromTemplate(WebPageRequest inReq, String inPath)
	{
		// The path is resolved by the webapp's page manager. A missing page throws with the path
		// in the message.
		Page page = getRequestUtils().getWebServer().getPageManager().getPage(inPath);
		if (!page.exists())
		{
			throw new OpenEditException("No template " + inPath);
		}
		StringWriter out = new StringWriter();
		// Rendered with the values of inReq, so page variables set on the request reach the
		// template.
		getRequestUtils().getWebServer().getOpenEditEngine().render(page, inReq, out);
		return out.toString();
	}

	public WebPageRequest createRequest(String inPath)
	{
		// A fresh request for the path, ready to pass to loadInputFromTemplate.
		return getRequestUtils().createPageRequest(inPath, null);
	}
}
