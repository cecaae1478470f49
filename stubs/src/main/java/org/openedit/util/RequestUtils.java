/* Stand-in for the host framework: makes page requests for a path, with no HTTP behind them, or for an HTTP request. */
package org.openedit.util;

import java.io.StringWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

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

	/** A request for the path, whose query (if any) gives its parameters; it renders into a StringWriter and has a url_util with no HTTP request behind it. */
	public WebPageRequest createVirtualPageRequest(String inPath, User inUser, UserProfile inProfile)
	{
		int query = inPath.indexOf('?');
		BaseWebPageRequest req = (BaseWebPageRequest) createPageRequest(query < 0 ? inPath : inPath.substring(0, query), inUser);
		if (inProfile != null)
		{
			req.setUserProfile(inProfile);
		}
		for (String pair : query < 0 ? new String[0] : inPath.substring(query + 1).split("&"))
		{
			int split = pair.indexOf('=');
			if (split > 0)
			{
				req.setRequestParameter(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
		req.setWriter(new StringWriter());
		req.putPageValue("url_util", new URLUtilities(null));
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
