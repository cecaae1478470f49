/*
 * Replaces the parent's grouping with a shorter set: one payment group per store credit card type,
 * then one voucher group. It builds no unknown-card group and no refund groups, whatever
 * isIncludeRefunds() returns.
 */
package org.elneno.reporting.orders;

import java.util.Iterator;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.store.CreditCardType;
import org.elneno.store.Store;

/**
 * Groups transactions by payment method, also sorted by billing country.
 */
public class AllTransactionTypesSortedByCountryReport extends AllTransactionTypesReport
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
			// The country sort is added after dateDown, so it comes second in this query's sort
			// list.
			copy.addSortBy("billing-countryDown");

			HitTracker subset = searcher.search(copy);
			PaymentMethodGroup group = new PaymentMethodGroup();
			group.setHitTracker(subset);
			group.setLabel(type.getName() + " Payments");
			getReportGroups().add(group);

		}

		// The voucher search uses the same filters and the same two sorts, but matches
		// prepaid-code orders instead of a card type.
		SearchQuery copy = query.copy();
		copy.addMatches("orderstatus", "authorized");
		copy.addMatches("paymentmethod", "prepaidcode");
		copy.addSortBy("dateDown");
		copy.addSortBy("billing-countryDown");

		HitTracker subset = searcher.search(copy);
		PaymentMethodGroup group = new PaymentMethodGroup();
		group.setHitTracker(subset);
		group.setLabel("Voucher Payments");
		group.setVoucher(true);
		getReportGroups().add(group);

	}

}
