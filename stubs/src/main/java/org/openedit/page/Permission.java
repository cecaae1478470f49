/* Stand-in for the host framework: a named permission of a page; "false" denies, "loggedin" needs a user, "group:<id>" a user of that group, else it passes. */
package org.openedit.page;

import org.openedit.WebPageRequest;

public class Permission
{
	protected String fieldName;
	protected String fieldRule;

	public Permission(String inName, String inRule)
	{
		fieldName = inName;
		fieldRule = inRule;
	}

	public String getName()
	{
		return fieldName;
	}

	public Object getRootFilter()
	{
		return fieldRule;
	}

	public boolean passes(WebPageRequest inReq)
	{
		if ("false".equals(fieldRule))
		{
			return false;
		}
		if ("loggedin".equals(fieldRule))
		{
			return inReq.getUser() != null;
		}
		if (fieldRule != null && fieldRule.startsWith("group:"))
		{
			return inReq.getUser() != null && inReq.getUser().isInGroup(fieldRule.substring("group:".length()));
		}
		return true;
	}
}
