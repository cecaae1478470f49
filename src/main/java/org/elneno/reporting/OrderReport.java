/*
 * Holds the order hits, catalog id, user, date, archive and store that a caller sets, and hands
 * that state to a family of order reports. Each report getter creates a new report, sets a refunds
 * flag for some report types, and passes the report to prepareReport. prepareReport copies the
 * shared state onto the report, has it build its groups, then gives every group the archive. The
 * getters read the fields as they stand when called, so the setters must run first.
 * getOrderIterator and getCount look at either every order hit or only the selected ones,
 * depending on the useSelections flag.
 */
package org.elneno.reporting;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;
import org.elneno.reporting.orders.AccommodationsReport;
import org.elneno.reporting.orders.FinancialReport;
import org.elneno.reporting.orders.InternationalParticipantsReport;
import org.elneno.reporting.orders.ParticipantsReport;
import org.elneno.reporting.orders.PaymentTypesReport;
import org.elneno.reporting.orders.PaymentsAndTransactionsReport;
import org.elneno.reporting.orders.ProfitReport;
import org.elneno.reporting.orders.RevenueTypesReport;
import org.elneno.reporting.orders.VocationalReport;
import org.elneno.reporting.orders.VoucherReport;
import org.elneno.store.Store;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderSearcher;

public class OrderReport
{

	private static final Log log = LogFactory.getLog(OrderReport.class);

	/**
	 * Order hits that every report is built from; prepareReport passes the whole tracker, not the
	 * selected subset.
	 */
	protected HitTracker fieldOrders;
	protected SearcherManager fieldSearcherManager;
	protected MediaArchive fieldMediaArchive;

	protected String fieldCatalogId;
	/**
	 * When true, getOrderIterator and getCount work on the hit tracker's selected hits instead of
	 * all hits.
	 */
	protected boolean fieldUseSelections;
	protected User fieldUser;
	protected Date fieldDate;

	protected Store fieldStore;

	public Store getStore()
	{
		return fieldStore;
	}

	public void setStore(Store inStore)
	{
		fieldStore = inStore;
	}

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public Date getDate()
	{
		return fieldDate;
	}

	public void setDate(Date inDate)
	{
		fieldDate = inDate;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public boolean isUseSelections()
	{
		return fieldUseSelections;
	}

	public void setUseSelections(boolean inUseSelections)
	{
		fieldUseSelections = inUseSelections;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public HitTracker getOrders()
	{
		return fieldOrders;
	}

	public void setOrders(HitTracker inOrders)
	{
		fieldOrders = inOrders;
	}

	/**
	 * Iterates the selected hits when useSelections is on, otherwise every order hit; orders must
	 * be set before calling.
	 */
	public Iterator getOrderIterator()
	{
		if (isUseSelections())
		{
			return getOrders().getSelectedHitracker().iterator();
		}

		return getOrders().iterator();
	}

	/**
	 * Counts the same hits that getOrderIterator would walk, so the two stay in step for either
	 * setting of useSelections.
	 */
	public int getCount()
	{
		if (isUseSelections())
		{
			return getOrders().getSelectedHitracker().size();
		}

		return getOrders().size();
	}

	/**
	 * Looks up the "storeOrder" searcher for the current catalog id on each call and casts both it
	 * and the result, so that searcher must be an OrderSearcher.
	 */
	public Order getOrder(String inId)
	{
		OrderSearcher searcher = (OrderSearcher) getSearcherManager().getSearcher(getCatalogId(), "storeOrder");

		return (Order) searcher.searchById(inId);
	}

	/**
	 * Returns null, rather than failing, when no order hits have been set.
	 */
	public String getSessionId()
	{
		if (getOrders() != null)
		{
			return getOrders().getSessionId();
		}
		else
		{
			return null;
		}
	}

	/**
	 * Copies the shared state onto the report before building groups, so group building sees this
	 * report's hits, user, date, archive and store.
	 */
	protected void prepareReport(BaseReport report)
	{
		report.setHitTracker(getOrders());
		report.setUser(getUser());
		report.setDate(getDate());
		report.setMediaArchive(getMediaArchive());
		report.setStore(getStore());

		// Runs after every setter because group building reads them; EnrolledStudentsReport, for
		// one, reads the hit tracker and archive here. The loop below casts each group, so every
		// group a report makes must be a BaseReportGroup.
		report.generateGroups();
		// The groups build their rows through the archive.
		for (ReportGroup group : report.getReportGroups())
		{
			((BaseReportGroup) group).setMediaArchive(getMediaArchive());
		}
	}

	public ProfitReport getProfitReport()
	{
		ProfitReport report = new ProfitReport();
		// Set before prepareReport so the flag is already in place when the groups are generated.
		report.setIncludeRefunds(true);

		prepareReport(report);

		return report;
	}

	public FinancialReport getFinancialReport()
	{
		FinancialReport report = new FinancialReport();
		report.setIncludeRefunds(true);
		prepareReport(report);
		return report;
	}

	public ParticipantsReport getParticipantsReport()
	{
		ParticipantsReport report = new ParticipantsReport();
		// No refunds flag is set here, so this report keeps its own default.
		prepareReport(report);
		return report;
	}

	public VoucherReport getVoucherReport()
	{
		VoucherReport report = new VoucherReport();
		prepareReport(report);
		return report;
	}

	public AccommodationsReport getAccommodationsReport()
	{
		AccommodationsReport report = new AccommodationsReport();
		prepareReport(report);
		return report;
	}

	public InternationalParticipantsReport getInternationalParticipantsReport()
	{
		InternationalParticipantsReport report = new InternationalParticipantsReport();
		prepareReport(report);
		return report;
	}

	public RevenueTypesReport getRevenueTypesReport()
	{
		RevenueTypesReport report = new RevenueTypesReport();
		prepareReport(report);
		return report;
	}

	public VocationalReport getVocationalReport()
	{
		VocationalReport report = new VocationalReport();
		prepareReport(report);
		return report;
	}

	public PaymentsAndTransactionsReport getPaymentsAndTransactionsReport()
	{
		PaymentsAndTransactionsReport report = new PaymentsAndTransactionsReport();
		// Like the profit and financial reports, this sets refunds on before the groups are built.
		report.setIncludeRefunds(true);

		prepareReport(report);

		return report;
	}
	
	public PaymentTypesReport getPaymentTypesReport()
	{
		PaymentTypesReport report = new PaymentTypesReport();

		prepareReport(report);

		return report;
	}
}
