/* Stand-in for the host framework: a user whose fields are record values; "groups" and "permissions" are "|" lists. */
package org.openedit.users;

import java.util.ArrayList;
import java.util.Collection;

import org.openedit.data.BaseData;

public class BaseUser extends BaseData implements User
{
	public String getUserName()
	{
		return getId();
	}

	public void setUserName(String inUserName)
	{
		setId(inUserName);
	}

	public String getEmail()
	{
		return get("email");
	}

	public void setEmail(String inEmail)
	{
		setValue("email", inEmail);
	}

	public String getFirstName()
	{
		return get("firstName");
	}

	public void setFirstName(String inName)
	{
		setValue("firstName", inName);
	}

	public String getLastName()
	{
		return get("lastName");
	}

	public void setLastName(String inName)
	{
		setValue("lastName", inName);
	}

	public String getScreenName()
	{
		String first = getFirstName();
		String last = getLastName();
		if (first == null && last == null)
		{
			return getUserName();
		}
		return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
	}

	public String getName()
	{
		String name = super.getName();
		return name != null ? name : getScreenName();
	}

	public String getPassword()
	{
		return get("password");
	}

	public void setPassword(String inPassword)
	{
		setValue("password", inPassword);
	}

	public boolean isEnabled()
	{
		return !"false".equals(get("enabled"));
	}

	public void setEnabled(boolean inEnabled)
	{
		setValue("enabled", String.valueOf(inEnabled));
	}

	public boolean isVirtual()
	{
		return getBoolean("virtual");
	}

	public void setVirtual(boolean inVirtual)
	{
		setValue("virtual", String.valueOf(inVirtual));
	}

	public Collection getGroups()
	{
		Collection<String> groups = getValues("groups");
		return groups == null ? new ArrayList<String>() : groups;
	}

	public boolean isInGroup(String inGroupId)
	{
		return getGroups().contains(inGroupId);
	}

	public boolean hasPermission(String inPermission)
	{
		Collection<String> permissions = getValues("permissions");
		return permissions != null && permissions.contains(inPermission);
	}

	public String toString()
	{
		return getUserName();
	}
}
