/*
 * Uses AllTransactionTypesReport's per-payment-method grouping without any changes.
 */
package org.elneno.reporting.orders;

public class RevenueTypesReport extends AllTransactionTypesReport
{

}
