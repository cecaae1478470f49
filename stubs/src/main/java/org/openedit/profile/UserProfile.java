/* Stand-in for the host framework: a user's settings in a catalog, kept as a record. */
package org.openedit.profile;

import java.util.Collection;

import org.openedit.data.BaseData;
import org.openedit.users.User;

public class UserProfile extends BaseData
{
	protected User fieldUser;

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public String getSettingsGroup()
	{
		return get("settingsgroup");
	}

	public boolean hasPermission(String inPermission)
	{
		Collection<String> permissions = getValues("permissions");
		return (permissions != null && permissions.contains(inPermission)) || (fieldUser != null && fieldUser.hasPermission(inPermission));
	}

	public void setFirstName(String inName)
	{
		setValue("firstName", inName);
	}

	public void setLastName(String inName)
	{
		setValue("lastName", inName);
	}
}
