package org.elneno.store.customer;

import org.openedit.users.User;

/**
 * The user who buys.
 */
public class Customer
{
	protected User fieldUser;

	public Customer(User inUser)
	{
		fieldUser = inUser;
	}

	public User getUser()
	{
		return fieldUser;
	}
}
