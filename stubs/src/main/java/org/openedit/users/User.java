/* Stand-in for the host framework: a user account, kept as a record. */
package org.openedit.users;

import java.util.Collection;

import org.openedit.MultiValued;

public interface User extends MultiValued
{
	String getUserName();
	void setUserName(String inUserName);
	String getEmail();
	void setEmail(String inEmail);
	String getFirstName();
	void setFirstName(String inName);
	String getLastName();
	void setLastName(String inName);
	String getScreenName();
	String getPassword();
	void setPassword(String inPassword);
	void setEnabled(boolean inEnabled);
	boolean isEnabled();
	void setVirtual(boolean inVirtual);
	boolean isVirtual();
	Collection getGroups();
	boolean isInGroup(String inGroupId);
	boolean hasPermission(String inPermission);
}
