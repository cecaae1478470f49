/* Stand-in for the host framework: makes page requests for a path, with no HTTP behind them, or for an HTTP request. */
package org.openedit.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.openedit.BaseWebPageRequest;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;

public class RequestUtils
{
	protected WebServer fieldWebServer;

	public WebServer getWebServer()
	{
		return fieldWebServer;
	}

	public void setWebServer(WebServer inWebServer)
	{
		fieldWebServer = inWebServer;
	}

	public WebPageRequest createPageRequest(String inPath, User inUser)
	{
		Page page = getWebServer().getPageManager().getPage(inPath);
		BaseWebPageRequest req = new BaseWebPageRequest(getWebServer().getOpenEditEngine(), page);
		if (inUser != null)
		{
			req.setUser(inUser);
		}
		return req;
	}

	public WebPageRequest createVirtualPageRequest(String inPath, User inUser, UserProfile inProfile)
	{
		BaseWebPageRequest req = (BaseWebPageRequest) createPageRequest(inPath, inUser);
		if (inProfile != null)
		{
			req.setUserProfile(inProfile);
		}
		return req;
	}

	public WebPageRequest createPageRequest(Page inPage, HttpServletRequest inRequest, HttpServletResponse inResponse, User inUser, URLUtilities inUtilities)
	{
		BaseWebPageRequest req = new BaseWebPageRequest(getWebServer().getOpenEditEngine(), inPage);
		req.setRequest(inRequest);
		req.setResponse(inResponse);
		if (inRequest != null)
		{
			for (Object key : inRequest.getParameterMap().keySet())
			{
				req.setRequestParameter((String) key, inRequest.getParameterValues((String) key));
			}
		}
		if (inUser != null)
		{
			req.setUser(inUser);
		}
		if (inUtilities != null)
		{
			req.putPageValue("url_util", inUtilities);
		}
		return req;
	}
}
