/* Stand-in for the host framework: a WebPageRequest held in memory, with or without an HTTP request behind it. */
package org.openedit;

import java.io.BufferedReader;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.page.Page;
import org.openedit.page.PageAction;
import org.openedit.page.PageStreamer;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.users.User;

public class BaseWebPageRequest implements WebPageRequest
{
	protected OpenEditEngine fieldEngine;
	protected Page fieldPage;
	protected Map<String, String[]> fieldParameters = new HashMap<String, String[]>();
	protected Map fieldPageValues = new HashMap();
	protected Map<String, Object> fieldSessionValues;
	protected User fieldUser;
	protected UserProfile fieldUserProfile;
	protected Writer fieldWriter;
	protected OutputStream fieldOutputStream;
	protected HttpServletRequest fieldRequest;
	protected HttpServletResponse fieldResponse;
	protected JSONObject fieldJsonRequest;
	protected PageAction fieldCurrentAction;
	protected String fieldRedirectPath;
	protected boolean fieldHasRedirected;
	protected boolean fieldHasForwarded;
	protected boolean fieldCancelActions;

	public BaseWebPageRequest()
	{
	}

	public BaseWebPageRequest(OpenEditEngine inEngine, Page inPage)
	{
		setEngine(inEngine);
		setPage(inPage);
	}

	public OpenEditEngine getEngine()
	{
		return fieldEngine;
	}

	public void setEngine(OpenEditEngine inEngine)
	{
		fieldEngine = inEngine;
	}

	public Page getPage()
	{
		return fieldPage;
	}

	public void setPage(Page inPage)
	{
		fieldPage = inPage;
		putPageValue("page", inPage);
		putPageValue("context", this);
	}

	public String getPath()
	{
		return fieldPage == null ? null : fieldPage.getPath();
	}

	public String getPathUrl()
	{
		if (fieldRequest != null)
		{
			return fieldRequest.getRequestURL().toString();
		}
		return getPath();
	}

	public String getMethod()
	{
		return fieldRequest == null ? "GET" : fieldRequest.getMethod();
	}

	public String getLocale()
	{
		String locale = findValue("lang");
		return locale == null ? "en" : locale;
	}

	public String getReferringPage()
	{
		return fieldRequest == null ? null : fieldRequest.getHeader("Referer");
	}

	public String getRequestParameter(String inKey)
	{
		String[] values = fieldParameters.get(inKey);
		return values == null || values.length == 0 ? null : values[0];
	}

	public String[] getRequestParameters(String inKey)
	{
		return fieldParameters.get(inKey);
	}

	public void setRequestParameter(String inKey, String inValue)
	{
		if (inValue == null)
		{
			fieldParameters.remove(inKey);
		}
		else
		{
			fieldParameters.put(inKey, new String[] { inValue });
		}
	}

	public void setRequestParameter(String inKey, String[] inValues)
	{
		if (inValues == null)
		{
			fieldParameters.remove(inKey);
		}
		else
		{
			fieldParameters.put(inKey, inValues);
		}
	}

	public Map getParameterMap()
	{
		return fieldParameters;
	}

	public Object getRequestParamsAsList()
	{
		return new ArrayList<String>(fieldParameters.keySet());
	}

	/** The JSON body of the HTTP request, read once. */
	public JSONObject getJsonRequest()
	{
		if (fieldJsonRequest == null && fieldRequest != null && fieldRequest.getContentType() != null
				&& fieldRequest.getContentType().contains("json"))
		{
			try
			{
				BufferedReader reader = fieldRequest.getReader();
				fieldJsonRequest = (JSONObject) new JSONParser().parse(reader);
			}
			catch (Exception ex)
			{
				throw new OpenEditException("Could not read the JSON body", ex);
			}
		}
		return fieldJsonRequest;
	}

	public void setJsonRequest(JSONObject inJson)
	{
		fieldJsonRequest = inJson;
	}

	public String findValue(String inKey)
	{
		String value = getRequestParameter(inKey);
		if (value != null)
		{
			return value;
		}
		Object pageValue = getPageValue(inKey);
		if (pageValue instanceof String || pageValue instanceof Number || pageValue instanceof Boolean)
		{
			return String.valueOf(pageValue);
		}
		return findPathValue(inKey);
	}

	public String findPathValue(String inKey)
	{
		return fieldPage == null ? null : fieldPage.getProperty(inKey);
	}

	public String findActionValue(String inKey)
	{
		if (fieldCurrentAction != null && fieldCurrentAction.getValues().containsKey(inKey))
		{
			return fieldCurrentAction.getValues().get(inKey);
		}
		return findValue(inKey);
	}

	public void setCurrentAction(PageAction inAction)
	{
		fieldCurrentAction = inAction;
	}

	public Object getPageValue(String inKey)
	{
		return fieldPageValues.get(inKey);
	}

	public void putPageValue(String inKey, Object inValue)
	{
		if (inValue == null)
		{
			fieldPageValues.remove(inKey);
		}
		else
		{
			fieldPageValues.put(inKey, inValue);
		}
	}

	public void putProtectedPageValue(String inKey, Object inValue)
	{
		putPageValue(inKey, inValue);
	}

	public void removePageValue(String inKey)
	{
		fieldPageValues.remove(inKey);
	}

	public Map getPageMap()
	{
		return fieldPageValues;
	}

	public HttpSession getSession()
	{
		return fieldRequest == null ? null : fieldRequest.getSession(true);
	}

	public Object getSessionValue(String inKey)
	{
		HttpSession session = getSession();
		if (session != null)
		{
			return session.getAttribute(inKey);
		}
		return fieldSessionValues == null ? null : fieldSessionValues.get(inKey);
	}

	public void putSessionValue(String inKey, Object inValue)
	{
		HttpSession session = getSession();
		if (session != null)
		{
			session.setAttribute(inKey, inValue);
			return;
		}
		if (fieldSessionValues == null)
		{
			fieldSessionValues = new HashMap<String, Object>();
		}
		fieldSessionValues.put(inKey, inValue);
	}

	public void removeSessionValue(String inKey)
	{
		HttpSession session = getSession();
		if (session != null)
		{
			session.removeAttribute(inKey);
		}
		else if (fieldSessionValues != null)
		{
			fieldSessionValues.remove(inKey);
		}
	}

	/** The page value "user" when an action logged a user in, else the user the request was made for. */
	public User getUser()
	{
		Object user = getPageValue("user");
		return user instanceof User ? (User) user : fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
		putPageValue("user", inUser);
	}

	public String getUserName()
	{
		User user = getUser();
		return user == null ? null : user.getUserName();
	}

	public UserProfile getUserProfile()
	{
		return fieldUserProfile;
	}

	public void setUserProfile(UserProfile inProfile)
	{
		fieldUserProfile = inProfile;
		putPageValue("userprofile", inProfile);
	}

	public String getUserProfileValue(String inKey)
	{
		return fieldUserProfile == null ? null : fieldUserProfile.get(inKey);
	}

	public Writer getWriter()
	{
		return fieldWriter;
	}

	public void setWriter(Writer inWriter)
	{
		fieldWriter = inWriter;
	}

	public OutputStream getOutputStream()
	{
		return fieldOutputStream;
	}

	public void setOutputStream(OutputStream inOutputStream)
	{
		fieldOutputStream = inOutputStream;
	}

	public HttpServletRequest getRequest()
	{
		return fieldRequest;
	}

	public void setRequest(HttpServletRequest inRequest)
	{
		fieldRequest = inRequest;
	}

	public HttpServletResponse getResponse()
	{
		return fieldResponse;
	}

	public void setResponse(HttpServletResponse inResponse)
	{
		fieldResponse = inResponse;
	}

	public PageStreamer getPageStreamer()
	{
		return new PageStreamer(fieldEngine, this);
	}

	public void redirect(String inPath)
	{
		fieldRedirectPath = inPath;
		fieldHasRedirected = true;
		if (fieldResponse != null)
		{
			try
			{
				fieldResponse.sendRedirect(inPath);
			}
			catch (Exception ex)
			{
				throw new OpenEditException(ex);
			}
		}
	}

	public String getRedirectPath()
	{
		return fieldRedirectPath;
	}

	public boolean hasRedirected()
	{
		return fieldHasRedirected;
	}

	public void setHasRedirected(boolean inRedirected)
	{
		fieldHasRedirected = inRedirected;
	}

	/** Renders another page into this request's output instead of its own. */
	public void forward(String inPath)
	{
		Page page = fieldEngine.getPageManager().getPage(inPath);
		setPage(page);
		fieldEngine.beginRender(this);
		fieldHasForwarded = true;
	}

	public void setHasForwarded(boolean inForwarded)
	{
		fieldHasForwarded = inForwarded;
	}

	public boolean hasForwarded()
	{
		return fieldHasForwarded;
	}

	public void setCancelActions(boolean inCancel)
	{
		fieldCancelActions = inCancel;
	}

	public boolean hasCancelActions()
	{
		return fieldCancelActions;
	}

	public WebPageRequest copy(Page inPage)
	{
		BaseWebPageRequest copy = new BaseWebPageRequest(fieldEngine, inPage);
		copy.fieldParameters.putAll(fieldParameters);
		for (Object key : fieldPageValues.keySet())
		{
			if (!"page".equals(key) && !"context".equals(key))
			{
				copy.fieldPageValues.put(key, fieldPageValues.get(key));
			}
		}
		copy.fieldUser = fieldUser;
		copy.fieldUserProfile = fieldUserProfile;
		copy.fieldWriter = fieldWriter;
		copy.fieldOutputStream = fieldOutputStream;
		copy.fieldRequest = fieldRequest;
		copy.fieldResponse = fieldResponse;
		copy.fieldSessionValues = fieldSessionValues;
		return copy;
	}

	public String getDate(String inKey)
	{
		Object value = getPageValue(inKey);
		if (value instanceof Date)
		{
			return getDateTime((Date) value);
		}
		return findValue(inKey);
	}

	public String getDateTime(Date inDate)
	{
		return inDate == null ? null : new SimpleDateFormat("MM/dd/yyyy hh:mm a").format(inDate);
	}

	public String toString()
	{
		return getPath();
	}
}
