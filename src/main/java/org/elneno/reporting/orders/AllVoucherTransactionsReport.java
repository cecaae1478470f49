/*
 * Builds exactly two groups from one search of authorized prepaid-code orders sorted by dateDown.
 * Both groups carry the voucher flag and share the same result set; only the second is flagged as
 * a refund.
 */
package org.elneno.reporting.orders;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.reporting.BaseReport;

public class AllVoucherTransactionsReport extends BaseReport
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

		SearchQuery copy = query.copy();
		copy.addMatches("orderstatus", "authorized");
		copy.addMatches("paymentmethod", "prepaidcode");
		copy.addSortBy("dateDown");
		
		HitTracker subset = searcher.search(copy);
		PaymentMethodGroup group = new PaymentMethodGroup();
		group.setHitTracker(subset);
		group.setVoucher(true);
		group.setLabel("Voucher Payments");
		getReportGroups().add(group);

		// The refund group is added without checking isIncludeRefunds(), unlike
		// AllTransactionTypesReport.
		PaymentMethodGroup refunds = new PaymentMethodGroup();
		refunds.setHitTracker(subset);
		refunds.setRefund(true);
		refunds.setVoucher(true);
		refunds.setLabel("Voucher Refunds");
		getReportGroups().add(refunds);

	}

}
