/*
 * Stand-in for the host framework: logs a request in by a login key, taken from the request parameter
 * "entermedia.key", else from the cookie of that name. The user whose key it is becomes the request's user,
 * and is kept in the session as "user" and "<catalogid>user".
 */
package org.entermediadb.authenticate;

import javax.servlet.http.Cookie;

import org.openedit.WebPageRequest;
import org.openedit.users.User;

public class AutoLoginWithCookie extends BaseAutoLogin implements AutoLoginProvider
{
	public AutoLoginResult autoLogin(WebPageRequest inReq)
	{
		String key = inReq.getRequestParameter(COOKIE);
		if (key == null && inReq.getRequest() != null && inReq.getRequest().getCookies() != null)
		{
			for (Cookie cookie : inReq.getRequest().getCookies())
			{
				if (COOKIE.equals(cookie.getName()))
				{
					key = cookie.getValue();
				}
			}
		}
		User user = key == null ? null : getUserManager().getUserByKey(key);
		if (user == null)
		{
			return null;
		}
		inReq.setUser(user);
		inReq.putSessionValue("user", user);
		inReq.putSessionValue(getCatalogId() + "user", user);
		return new AutoLoginResult(user);
	}
}
