/*
 * Uses AllVoucherTransactionsReport's voucher payment and refund groups without any changes.
 */
package org.elneno.reporting.orders;

public class VoucherReport extends AllVoucherTransactionsReport
{

}
