/*
 * Narrows the parent's grouping to credit card types only: one payment group per store card type,
 * each followed by a refund group over the same results when isIncludeRefunds() is true.
 * Credit-card orders with no card type, and voucher orders, get no group here.
 */
package org.elneno.reporting.orders;

import java.util.Iterator;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.store.CreditCardType;
import org.elneno.store.Store;

/**
 * Just gather up each of the credit card types and report on it.
 */
public class PaymentsAndTransactionsReport extends AllTransactionTypesReport
{

	/* (non-Javadoc)
	 * @see org.elneno.reporting.BaseReport#generateGroups()
	 */
	@Override
	public void generateGroups()
	{
		HitTracker hits = getHitTracker();
		Searcher searcher = hits.getSearcher();
		SearchQuery query = hits.getSearchQuery();

		Store store = getStore();
		Iterator itr = store.getCreditCardTypes().iterator();
		while (itr.hasNext())
		{
			CreditCardType type = (CreditCardType) itr.next();
			SearchQuery copy = query.copy();
			copy.addMatches("orderstatus", "authorized");
			copy.addMatches("paymentmethod", "creditcard");
			copy.addMatches("cardtype", type.getId());
			copy.addSortBy("dateDown");

			// The refund group below reuses this subset, so it lists the same orders as the
			// payment group.
			HitTracker subset = searcher.search(copy);
			PaymentMethodGroup group = new PaymentMethodGroup();

			group.setHitTracker(subset);
			group.setLabel(type.getName() + " Payments");
			getReportGroups().add(group);

			if (isIncludeRefunds())
			{
				PaymentMethodGroup refunds = new PaymentMethodGroup();
				refunds.setHitTracker(subset);
				refunds.setRefund(true);
				refunds.setLabel(type.getName() + " Refunds");
				getReportGroups().add(refunds);
			}
		}

	}

}
