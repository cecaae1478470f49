/* Stand-in for the host framework: one page request, with its parameters, page values, user and output. */
package org.openedit;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;
import org.openedit.page.Page;
import org.openedit.page.PageStreamer;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;

public interface WebPageRequest
{
	Page getPage();
	String getPath();
	String getPathUrl();
	String getMethod();
	String getLocale();
	String getReferringPage();

	String getRequestParameter(String inKey);
	String[] getRequestParameters(String inKey);
	void setRequestParameter(String inKey, String inValue);
	void setRequestParameter(String inKey, String[] inValues);
	Map getParameterMap();
	Object getRequestParamsAsList();
	JSONObject getJsonRequest();
	void setJsonRequest(JSONObject inJson);

	/** A request parameter, else a page value, else a page property. */
	String findValue(String inKey);
	/** A page property of the current path. */
	String findPathValue(String inKey);
	/** A value set on the running action, else findValue. */
	String findActionValue(String inKey);

	Object getPageValue(String inKey);
	void putPageValue(String inKey, Object inValue);
	void putProtectedPageValue(String inKey, Object inValue);
	void removePageValue(String inKey);
	Map getPageMap();

	Object getSessionValue(String inKey);
	void putSessionValue(String inKey, Object inValue);
	void removeSessionValue(String inKey);
	HttpSession getSession();

	User getUser();
	void setUser(User inUser);
	String getUserName();
	UserProfile getUserProfile();
	void setUserProfile(UserProfile inProfile);
	String getUserProfileValue(String inKey);

	Writer getWriter();
	void setWriter(Writer inWriter);
	OutputStream getOutputStream();
	HttpServletRequest getRequest();
	HttpServletResponse getResponse();
	PageStreamer getPageStreamer();

	void redirect(String inPath);
	boolean hasRedirected();
	void setHasRedirected(boolean inRedirected);
	void forward(String inPath);
	void setHasForwarded(boolean inForwarded);
	void setCancelActions(boolean inCancel);
	boolean hasCancelActions();

	WebPageRequest copy(Page inPage);
}
