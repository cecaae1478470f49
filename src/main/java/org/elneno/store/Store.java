/*
 * Gives one catalog's store access to the beans and searchers registered for that catalog id, and
 * turns search rows into the store's own types: products, tax rates, card types, categories, and
 * shipping methods built by reflection. Orders are read and saved through the catalog's storeOrder
 * searcher. The same searcher answers the queries for a user's active orders, the products a user
 * has ordered and fresh draft ids. The catalog id, module manager and searcher manager must be set
 * before any lookup, because every getter resolves its bean or searcher at call time and nothing
 * is cached.
 */
package org.elneno.store;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.elneno.cheesemonger.ProductUtil;
import org.elneno.money.Money;
import org.elneno.store.customer.CustomerArchive;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderProcessor;
import org.elneno.store.orders.OrderSearcher;
import org.elneno.store.orders.OrderState;
import org.elneno.store.shipping.BaseShippingMethod;
import org.elneno.testbench.TestBench;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.manage.PageManager;
import org.openedit.profile.UserProfile;
import org.openedit.users.UserManager;

/**
 * The store of one catalog (bean "store"): its products, orders and order states.
 */
public class Store
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected OrderProcessor fieldOrderProcessor = new OrderProcessor();
	/**
	 * Built with this store while the fields initialize. It only reaches the store's user manager
	 * and address searcher when asked for a customer, so the setters above must have run by then.
	 */
	protected CustomerArchive fieldCustomerArchive = new CustomerArchive(this);
	protected ProductUtil fieldProductUtil = new ProductUtil();

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public TestBench getTestBench()
	{
		// Beans such as this one are looked up per catalog id, while the page manager below is
		// fetched without one.
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	public OrderSearcher getOrderSearcher()
	{
		return (OrderSearcher) getSearcherManager().getSearcher(getCatalogId(), "storeOrder");
	}

	public Searcher getProductSearcher()
	{
		return getSearcherManager().getSearcher(getCatalogId(), "product");
	}

	/** The product with its saved values, or null. */
	public Product getProduct(String inId)
	{
		Object found = getProductSearcher().searchById(inId);
		// A searcher that already returns Product objects hands them back unchanged, and a null
		// result stays null.
		if (found == null || found instanceof Product)
		{
			return (Product) found;
		}
		// Any other row is assumed to be Data and is copied into a new Product under the requested
		// id, keeping its values and name.
		Product product = new Product();
		product.setId(inId);
		product.setProperties(((Data) found).getProperties());
		product.setName(((Data) found).getName());
		return product;
	}

	public OrderState getOrderState(String inId)
	{
		// Makes a new state object from the id alone on each call; nothing is looked up.
		return new OrderState(inId);
	}

	public OrderProcessor getOrderProcessor()
	{
		return fieldOrderProcessor;
	}

	public void saveOrder(Order inOrder)
	{
		getOrderSearcher().saveData(inOrder);
	}

	/** The ids of the products in the user's orders (each order lists them in "product"), each once. */
	public Collection getPreviouslyOrdersProductList(String inUserName)
	{
		// Insertion order is kept and repeats are dropped, so orders listing [a, b] and [b, c]
		// give [a, b, c].
		Set<String> ids = new LinkedHashSet<String>();
		for (Object order : getOrderSearcher().query().exact("customer", inUserName).search())
		{
			Collection<String> products = ((Data) order).getValues("product");
			// Orders without product values are skipped.
			if (products != null)
			{
				ids.addAll(products);
			}
		}
		return ids;
	}

	public PageManager getPageManager()
	{
		return (PageManager) getModuleManager().getBean("pageManager");
	}

	public UserManager getUserManager()
	{
		return (UserManager) getModuleManager().getBean(getCatalogId(), "userManager");
	}

	public Searcher getSearcher(String inSearchType)
	{
		return getSearcherManager().getSearcher(getCatalogId(), inSearchType);
	}

	public Data getData(String inSearchType, String inId)
	{
		return (Data) getSearcher(inSearchType).searchById(inId);
	}

	/** The profile whose id is the user name, else the one whose "userid" is. */
	public UserProfile getUserProfile(String inUserName)
	{
		Searcher searcher = getSearcher("userprofile");
		UserProfile profile = (UserProfile) searcher.searchById(inUserName);
		return profile != null ? profile : (UserProfile) searcher.searchByField("userid", inUserName);
	}

	public Order getOrder(String inId)
	{
		return (Order) getOrderSearcher().searchById(inId);
	}

	/** A new order id starting with DRFT, used by no order yet. */
	public synchronized String getUniqueDraftId()
	{
		long stamp = System.currentTimeMillis();
		// Starts from the current time in milliseconds and steps up while an order already has
		// that id; if DRFT1000 exists, DRFT1001 is returned.
		while (getOrder("DRFT" + stamp) != null)
		{
			stamp++;
		}
		return "DRFT" + stamp;
	}

	/** The user's orders other than worksheets that ship today or later. */
	public HitTracker loadActiveOrders(String inUserName)
	{
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		// The bound is one millisecond before today's midnight, so an order shipping exactly at
		// today's midnight is still after it.
		today.add(Calendar.MILLISECOND, -1);
		return getOrderSearcher().query().exact("customer", inUserName).not("worksheet", "true").after("shippingdate", today.getTime()).sort("shippingdate").search();
	}

	/** The "taxrate" rows of the state. */
	public List<TaxRate> getTaxRatesFor(String inState)
	{
		List<TaxRate> rates = new ArrayList<TaxRate>();
		for (Object hit : getSearcher("taxrate").query().exact("state", inState).search())
		{
			TaxRate rate = new TaxRate();
			rate.setId(((Data) hit).getId());
			rate.setProperties(((Data) hit).getProperties());
			rates.add(rate);
		}
		return rates;
	}

	/** The "creditcardtype" rows. */
	public List<CreditCardType> getCreditCardTypes()
	{
		List<CreditCardType> types = new ArrayList<CreditCardType>();
		for (Object hit : getSearcher("creditcardtype").getAllHits())
		{
			CreditCardType type = new CreditCardType();
			type.setId(((Data) hit).getId());
			type.setProperties(((Data) hit).getProperties());
			types.add(type);
		}
		return types;
	}

	/** The "storecategory" row of the id as a category, or null. */
	public Category getCategory(String inId)
	{
		// A null id returns null without a search.
		Data row = inId == null ? null : getData("storecategory", inId);
		if (row == null)
		{
			return null;
		}
		Category category = new Category(this);
		category.setId(row.getId());
		category.setProperties(row.getProperties());
		return category;
	}

	/**
	 * The shipping methods of the "shippingmethod" rows that name their "class", with the row's id,
	 * name as description, cost, handlingcharge, lowerthreshold and upperthreshold.
	 */
	public List<BaseShippingMethod> getShippingMethods()
	{
		List<BaseShippingMethod> methods = new ArrayList<BaseShippingMethod>();
		// Rows without a class are left out of the query rather than failing.
		for (Object hit : getSearcher("shippingmethod").query().exists("class").search())
		{
			Data row = (Data) hit;
			try
			{
				// The class needs a no-argument constructor. A class that is not a
				// BaseShippingMethod fails the cast with a ClassCastException, which is not caught
				// here.
				BaseShippingMethod method = (BaseShippingMethod) Class.forName(row.get("class")).getDeclaredConstructor().newInstance();
				method.setId(row.getId());
				method.setDescription(row.getName());
				method.setCost(new Money(row.get("cost")));
				method.setHandlingCharge(new Money(row.get("handlingcharge")));
				// Missing thresholds stay null, while cost and handling charge are passed to Money
				// even when absent.
				method.setLowerThreshold(row.get("lowerthreshold") == null ? null : new Money(row.get("lowerthreshold")));
				method.setUpperThreshold(row.get("upperthreshold") == null ? null : new Money(row.get("upperthreshold")));
				methods.add(method);
			}
			catch (ReflectiveOperationException ex)
			{
				// One bad row stops the whole call, and no methods are returned.
				throw new OpenEditException("No shipping method " + row.get("class"), ex);
			}
		}
		return methods;
	}

	public CustomerArchive getCustomerArchive()
	{
		return fieldCustomerArchive;
	}

	public ProductUtil getProductUtil()
	{
		return fieldProductUtil;
	}
}
