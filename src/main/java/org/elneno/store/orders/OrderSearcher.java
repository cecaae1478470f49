package org.elneno.store.orders;

import java.util.Collection;

import org.elneno.store.Store;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.users.User;

/**
 * The searcher of the store's orders (search type "storeOrder"): its records are Orders of the
 * catalog's store, and each order writes what it holds into its values before it is indexed.
 */
public class OrderSearcher extends BaseElasticSearcher
{
	public Store getStore()
	{
		// Looked up again on each call, by this searcher's catalog id and the bean name "store".
		return (Store) getModuleManager().getBean(getCatalogId(), "store");
	}

	public Data createNewData()
	{
		Order order = new Order();
		order.setStore(getStore());
		return order;
	}

	public synchronized void updateIndex(Collection inAll, User inUser)
	{
		for (Object one : inAll)
		{
			if (one instanceof Order)
			{
				Order order = (Order) one;
				// Orders may arrive without a store; one is attached before they write their
				// values.
				if (order.getStore() == null)
				{
					order.setStore(getStore());
				}
				order.storeValues();
			}
		}
		super.updateIndex(inAll, inUser);
	}
}
