/* Stand-in for the host framework: URL helpers for a request. */
package org.openedit.util;

import javax.servlet.http.HttpServletRequest;

public class URLUtilities
{
	protected HttpServletRequest fieldRequest;

	public URLUtilities(HttpServletRequest inRequest)
	{
		fieldRequest = inRequest;
	}

	/** The scheme, host and port of the request, with which absolute links start. */
	public String relativeHomePrefix()
	{
		if (fieldRequest == null)
		{
			return "";
		}
		return fieldRequest.getScheme() + "://" + fieldRequest.getServerName() + ":" + fieldRequest.getServerPort() + fieldRequest.getContextPath();
	}

	public static String xmlEscape(String inText)
	{
		if (inText == null)
		{
			return null;
		}
		return inText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
