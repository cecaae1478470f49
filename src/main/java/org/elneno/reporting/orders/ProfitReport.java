/*
 * Repeats the parent's per-card-type and voucher grouping, with an optional refund group after
 * each, but restricts every search to orders whose hasprofitshare field is exactly "true". It has
 * no group for credit-card orders missing a card type. With two card types and refunds on, it
 * yields six groups: four for the cards and two for vouchers.
 */
package org.elneno.reporting.orders;

import java.util.Iterator;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.store.CreditCardType;
import org.elneno.store.Store;

public class ProfitReport extends AllTransactionTypesReport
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
			// The same filter is applied to the voucher search too, so orders without this flag
			// appear in no group of this report.
			copy.addExact("hasprofitshare", "true");
			copy.addSortBy("dateDown");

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

		SearchQuery copy = query.copy();
		copy.addMatches("orderstatus", "authorized");
		copy.addMatches("paymentmethod", "prepaidcode");
		copy.addExact("hasprofitshare", "true");
		copy.addSortBy("dateDown");

		HitTracker subset = searcher.search(copy);
		PaymentMethodGroup group = new PaymentMethodGroup();
		group.setHitTracker(subset);
		group.setLabel("Voucher Payments");
		group.setVoucher(true);
		getReportGroups().add(group);

		// Voucher refunds carry both the refund and voucher flags, unlike card refunds, which
		// carry only the refund flag.
		if (isIncludeRefunds())
		{
			PaymentMethodGroup refunds = new PaymentMethodGroup();
			refunds.setHitTracker(subset);
			refunds.setRefund(true);
			refunds.setVoucher(true);
			refunds.setLabel("Voucher Refunds");
			getReportGroups().add(refunds);
		}

	}

}
