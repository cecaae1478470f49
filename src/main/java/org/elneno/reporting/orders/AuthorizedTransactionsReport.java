/*
 * Produces one PaymentMethodGroup per row of a status table, each holding the tracker's orders
 * with that orderstatus.
 */
package org.elneno.reporting.orders;

import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.reporting.BaseReport;

public class AuthorizedTransactionsReport extends BaseReport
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

		// Each row is {orderstatus value, label}, so adding a row adds a group. These searches set
		// no payment method filter and no sort.
		String states[][] =
		{
			{ "authorized", "Authorized" }
		};
		for (String[] state : states)
		{
			SearchQuery copy = query.copy();
			copy.addMatches("orderstatus", state[0]);
			HitTracker subset = searcher.search(copy);
			PaymentMethodGroup group = new PaymentMethodGroup();
			group.setHitTracker(subset);
			group.setLabel(state[1]);
			getReportGroups().add(group);
		}

	}

}
