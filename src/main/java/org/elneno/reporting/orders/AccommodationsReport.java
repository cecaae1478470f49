/*
 * Report that keeps AuthorizedTransactionsReport's grouping unchanged, with no overrides.
 */
package org.elneno.reporting.orders;

public class AccommodationsReport extends AuthorizedTransactionsReport
{

}
