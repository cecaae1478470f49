/*
 * Stand-in for the host framework: hands each HTTP request for a text page, or for a page with actions, to
 * the engine, as is a page whose settings name a generator (its request writes to the response's output stream);
 * anything else (static files, websockets) goes on down the chain. The request's user is the
 * session's "user", else its "<catalogid>user" (the page's catalogid, else testbenchid); a request with the
 * parameter "entermedia.key" (a user's login key) and no user in its session logs that user in. A user's
 * profile in that catalog is loaded, or made, as the request's profile. The actions of a binary page (such as
 * a PDF) write to the response's output stream; a text page is rendered into its writer.
 */
package org.openedit.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.openedit.BaseWebPageRequest;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.openedit.users.UserManager;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;

public class OpenEditFilter implements Filter
{
	private static final Log log = LogFactory.getLog(OpenEditFilter.class);
	protected WebServer fieldWebServer;

	public void init(FilterConfig inConfig)
	{
		fieldWebServer = (WebServer) inConfig.getServletContext().getAttribute(WebServer.class.getName());
	}

	public void doFilter(ServletRequest inRequest, ServletResponse inResponse, FilterChain inChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) inRequest;
		HttpServletResponse response = (HttpServletResponse) inResponse;
		String path = request.getRequestURI().substring(request.getContextPath().length());
		if (path.endsWith("/"))
		{
			path = path + "index.html";
		}
		Page page = fieldWebServer.getPageManager().getPage(path);
		boolean hasActions = !page.getActions().isEmpty();
		boolean generated = page.getGenerator() != null;
		if (path.startsWith("/WEB-INF") || (!hasActions && !generated && (!page.exists() || page.isBinary())))
		{
			inChain.doFilter(inRequest, inResponse);
			return;
		}
		request.setCharacterEncoding("UTF-8");
		response.setContentType(page.isBinary() ? page.getMimeType() : page.getMimeType() + ";charset=UTF-8");
		RequestUtils utils = (RequestUtils) fieldWebServer.getModuleManager().getBean("requestUtils");
		User user = (User) request.getSession(true).getAttribute("user");
		String catalogid = page.getProperty("catalogid") != null ? page.getProperty("catalogid") : page.getProperty("testbenchid");
		if (user == null && catalogid != null)
		{
			user = (User) request.getSession().getAttribute(catalogid + "user");
		}
		String key = request.getParameter("entermedia.key");
		if (user == null && key != null && catalogid != null)
		{
			user = ((UserManager) fieldWebServer.getModuleManager().getBean(catalogid, "userManager")).getUserByKey(key);
			request.getSession().setAttribute("user", user);
		}
		WebPageRequest req = utils.createPageRequest(page, request, response, user, new URLUtilities(request));
		MediaArchive archive = catalogid == null ? null : (MediaArchive) fieldWebServer.getModuleManager().getBean(catalogid, "mediaArchive");
		if (user != null && archive != null)
		{
			archive.getUserProfileManager().loadUserProfile(req, catalogid, user.getId());
		}
		if (generated)
		{
			((BaseWebPageRequest) req).setOutputStream(response.getOutputStream());
			req.setWriter(new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8));
		}
		else if (page.isBinary())
		{
			((BaseWebPageRequest) req).setOutputStream(response.getOutputStream());
		}
		else
		{
			req.setWriter(response.getWriter());
		}
		try
		{
			fieldWebServer.getOpenEditEngine().beginRender(req);
		}
		catch (RuntimeException ex)
		{
			log.error("Failed " + path, ex);
			if (!response.isCommitted())
			{
				response.reset();
				response.sendError(500, String.valueOf(ex));
			}
		}
	}

	public void destroy()
	{
	}
}
