/*
 * Stand-in for the host framework: remembers a login in the browser. saveCookieForUser sets the cookie
 * "entermedia.key" (path /, one year) to the user's login key from the catalog's user manager; a request
 * with no HTTP response behind it has no browser to remember it.
 */
package org.entermediadb.authenticate;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.users.User;
import org.openedit.users.UserManager;

public class BaseAutoLogin implements CatalogEnabled
{
	public static final String COOKIE = "entermedia.key";
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected UserManager fieldUserManager;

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

	/** The catalog's "userManager" bean, unless one was set. */
	public UserManager getUserManager()
	{
		if (fieldUserManager == null && getModuleManager() != null)
		{
			fieldUserManager = (UserManager) getModuleManager().getBean(getCatalogId(), "userManager");
		}
		return fieldUserManager;
	}

	public void setUserManager(UserManager inUserManager)
	{
		fieldUserManager = inUserManager;
	}

	public void saveCookieForUser(WebPageRequest inReq, User inUser)
	{
		HttpServletResponse response = inReq.getResponse();
		if (response == null || inUser == null)
		{
			return;
		}
		Cookie cookie = new Cookie(COOKIE, getUserManager().getStringEncryption().getEnterMediaKey(inUser));
		cookie.setPath("/");
		cookie.setMaxAge(365 * 24 * 60 * 60);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
	}
}
