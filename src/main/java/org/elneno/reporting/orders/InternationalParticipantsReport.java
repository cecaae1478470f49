/*
 * Uses AllTransactionTypesSortedByCountryReport's country-sorted grouping without any changes.
 */
package org.elneno.reporting.orders;

public class InternationalParticipantsReport extends AllTransactionTypesSortedByCountryReport
{

}
