/*
 * Stand-in for the host framework: the "Admin" module; it lists the auto-login providers, logs a request that has
 * no user in through them (autoLogin), and logs a request in by its "accountname" and "password" parameters.
 */
package org.entermediadb.asset.modules;

import java.util.ArrayList;
import java.util.Collection;

import org.entermediadb.authenticate.AutoLoginProvider;
import org.openedit.BaseWebPageRequest;
import org.openedit.WebPageRequest;
import org.openedit.users.User;
import org.openedit.users.UserManager;

public class AdminModule
{
	protected Collection fieldAutoLoginProviders = new ArrayList();

	public Collection getAutoLoginProviders()
	{
		return fieldAutoLoginProviders;
	}

	public void setAutoLoginProviders(Collection inProviders)
	{
		fieldAutoLoginProviders = inProviders;
	}

	/** A request with no user is logged in by the first auto-login provider that knows it (say, by its cookie). */
	public void autoLogin(WebPageRequest inReq)
	{
		if (inReq.getUser() != null)
		{
			return;
		}
		for (Object provider : getAutoLoginProviders())
		{
			if (((AutoLoginProvider) provider).autoLogin(inReq) != null)
			{
				return;
			}
		}
	}

	/**
	 * Logs the request in as the user of its "accountname" parameter, in the page's catalog ("catalogid", else
	 * "testbenchid"), when its "password" parameter is that user's password; else the request is left as it was.
	 */
	public void login(WebPageRequest inReq)
	{
		String account = inReq.getRequestParameter("accountname");
		String password = inReq.getRequestParameter("password");
		String catalogid = inReq.findValue("catalogid") != null ? inReq.findValue("catalogid") : inReq.findValue("testbenchid");
		if (account == null || password == null || catalogid == null)
		{
			return;
		}
		UserManager users = (UserManager) ((BaseWebPageRequest) inReq).getEngine().getModuleManager().getBean(catalogid, "userManager");
		User user = users.getUser(account);
		if (user != null && user.isEnabled() && password.equals(users.decryptPassword(user)))
		{
			inReq.putPageValue("user", user);
		}
	}
}
