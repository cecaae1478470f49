package org.elneno.store.customer;

import org.elneno.store.Store;
import org.openedit.Data;
import org.openedit.users.User;

/**
 * The store's customers: a user as a customer, with the "billing" and "shipping" rows of the
 * "address" searcher that name the user in "userprofile".
 */
public class CustomerArchive
{
	protected Store fieldStore;

	public CustomerArchive(Store inStore)
	{
		fieldStore = inStore;
	}

	/** The customer for the user, or null for an unknown user. */
	public Customer getCustomer(String inUserName)
	{
		// A null name returns null without asking the user manager.
		User user = inUserName == null ? null : fieldStore.getUserManager().getUser(inUserName);
		if (user == null)
		{
			return null;
		}
		Customer customer = new Customer(user);
		// Rows named other than billing or shipping are ignored. When several rows share a name,
		// the last one read wins.
		for (Object hit : fieldStore.getSearcher("address").query().exact("userprofile", user.getId()).search())
		{
			Data row = (Data) hit;
			if ("billing".equals(row.get("name")))
			{
				customer.getBillingAddress().setProperties(row.getProperties());
			}
			else if ("shipping".equals(row.get("name")))
			{
				customer.getShippingAddress().setProperties(row.getProperties());
			}
		}
		return customer;
	}
}
