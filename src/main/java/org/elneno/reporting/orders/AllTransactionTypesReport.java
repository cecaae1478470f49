/*
 * Splits the hit tracker's authorized orders into labelled PaymentMethodGroup entries by payment
 * method, running one search per group through the tracker's own searcher with a copy of its
 * query. Groups are appended in a fixed order: each store credit card type in iteration order,
 * then credit-card orders with no card type, then vouchers. When isIncludeRefunds() is true, each
 * payment group is followed by a refund group over the same result set, told apart only by its
 * refund flag.
 */
package org.elneno.reporting.orders;

import java.util.Iterator;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.reporting.BaseReport;
import org.elneno.store.CreditCardType;
import org.elneno.store.Store;

public class AllTransactionTypesReport extends BaseReport
{

	/* (non-Javadoc)
	 * @see org.elneno.reporting.BaseReport#generateGroups()
	 */
	@Override
	public void generateGroups()
	{
		// Every search starts from the tracker's query, so any filters that query already carries
		// narrow every group of the report.
		HitTracker hits = getHitTracker();
		Searcher searcher = hits.getSearcher();
		SearchQuery query = hits.getSearchQuery();

		Store store = getStore();
		// For example, two card types give 4 groups without refunds and 8 with them: two per-type
		// groups, one unknown-card group and one voucher group, each doubled.
		Iterator itr = store.getCreditCardTypes().iterator();
		while (itr.hasNext())
		{
			CreditCardType type = (CreditCardType) itr.next();
			SearchQuery copy = query.copy();
			copy.addMatches("orderstatus", "authorized");
			copy.addMatches("paymentmethod", "creditcard");
			copy.addMatches("cardtype", type.getId());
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
		copy.addMatches("paymentmethod", "creditcard");
		// Catches credit-card orders whose cardtype field is missing, which none of the per-type
		// searches above match.
		copy.addMissing("cardtype");
		copy.addSortBy("dateDown");

		HitTracker subset = searcher.search(copy);
		PaymentMethodGroup group = new PaymentMethodGroup();
		group.setHitTracker(subset);
		group.setLabel("Unkown Card Payments");
		getReportGroups().add(group);

		if (isIncludeRefunds())
		{
			PaymentMethodGroup refunds = new PaymentMethodGroup();
			refunds.setHitTracker(subset);
			refunds.setRefund(true);
			refunds.setLabel("Card Refunds");
			getReportGroups().add(refunds);
		}

		copy = query.copy();
		copy.addMatches("orderstatus", "authorized");
		copy.addMatches("paymentmethod", "prepaidcode");
		copy.addSortBy("dateDown");

		subset = searcher.search(copy);
		group = new PaymentMethodGroup();
		group.setHitTracker(subset);
		group.setLabel("Voucher Payments");
		group.setVoucher(true);
		getReportGroups().add(group);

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
