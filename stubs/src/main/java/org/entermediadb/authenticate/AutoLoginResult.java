/* Stand-in for the host framework: the user an AutoLoginProvider logged in. */
package org.entermediadb.authenticate;

import org.openedit.users.User;

public class AutoLoginResult
{
	protected User fieldUser;

	public AutoLoginResult(User inUser)
	{
		fieldUser = inUser;
	}

	public User getUser()
	{
		return fieldUser;
	}
}
