package org.elneno.store;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderProcessor;
import org.elneno.store.orders.OrderState;
import org.elneno.testbench.TestBench;

/**
 * The store of one catalog (bean "store"): its products, orders and order states.
 */
public class Store
{
	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected OrderProcessor fieldOrderProcessor = new OrderProcessor();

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
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	public Searcher getOrderSearcher()
	{
		return getSearcherManager().getSearcher(getCatalogId(), "storeOrder");
	}

	public Searcher getProductSearcher()
	{
		return getSearcherManager().getSearcher(getCatalogId(), "product");
	}

	/** The product with its saved values, or null. */
	public Product getProduct(String inId)
	{
		Object found = getProductSearcher().searchById(inId);
		if (found == null || found instanceof Product)
		{
			return (Product) found;
		}
		Product product = new Product();
		product.setId(inId);
		product.setProperties(((Data) found).getProperties());
		product.setName(((Data) found).getName());
		return product;
	}

	public OrderState getOrderState(String inId)
	{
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
		Set<String> ids = new LinkedHashSet<String>();
		for (Object order : getOrderSearcher().query().exact("customer", inUserName).search())
		{
			Collection<String> products = ((Data) order).getValues("product");
			if (products != null)
			{
				ids.addAll(products);
			}
		}
		return ids;
	}
}
