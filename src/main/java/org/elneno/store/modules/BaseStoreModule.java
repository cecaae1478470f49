/*
 * Serves request-handling modules with the beans of the catalog a request names. The catalog id is
 * read from the request and beans are fetched from the module manager under it. Each loaded object
 * is also put on the page under a fixed name (mediaarchive, asset, searcher, store, cart, order,
 * products) for the page to use. The searcher and page managers are taken from the module manager
 * on first use unless injected. loadOrder and saveOrder work as a pair through the page value
 * order, and the cart lives in the user's session so it lasts across requests.
 */
package org.elneno.store.modules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.page.manage.PageManager;
import org.openedit.users.UserManager;
import org.openedit.users.UserSearcher;
import org.elneno.store.Cart;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.orders.Order;

/**
 * The base of every module: its beans, and the catalog's media archive, users and store for a
 * request. The catalog is the request's "catalogid", else its "testbenchid".
 */
public class BaseStoreModule
{
	protected ModuleManager fieldModuleManager;
	protected SearcherManager fieldSearcherManager;
	protected PageManager fieldPageManager;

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
		// Fetched once and then kept; it stays null while no module manager is set.
		if (fieldSearcherManager == null && getModuleManager() != null)
		{
			fieldSearcherManager = (SearcherManager) getModuleManager().getBean("searcherManager");
		}
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public PageManager getPageManager()
	{
		if (fieldPageManager == null && getModuleManager() != null)
		{
			fieldPageManager = (PageManager) getModuleManager().getBean("pageManager");
		}
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public Object getModule(String inName)
	{
		return getModuleManager().getModule(inName);
	}

	/** The webapp folder. */
	public File getRoot()
	{
		return getPageManager().getRoot();
	}

	protected String findCatalogId(WebPageRequest inReq)
	{
		String catalogid = inReq.findValue("catalogid");
		// catalogid takes precedence and testbenchid is only a fallback; when both are missing the
		// result is null.
		return catalogid != null ? catalogid : inReq.findValue("testbenchid");
	}

	public MediaArchive getMediaArchive(WebPageRequest inReq)
	{
		String catalogid = findCatalogId(inReq);
		// Without a catalog id nothing is put on the page.
		if (catalogid == null)
		{
			return null;
		}
		MediaArchive archive = (MediaArchive) getModuleManager().getBean(catalogid, "mediaArchive");
		inReq.putPageValue("mediaarchive", archive);
		return archive;
	}

	public Asset getAsset(WebPageRequest inReq)
	{
		String assetid = inReq.findValue("assetid");
		if (assetid == null)
		{
			return null;
		}
		// Goes through getMediaArchive, so the archive is also put on the page as a side effect.
		Asset asset = getMediaArchive(inReq).getAsset(assetid);
		inReq.putPageValue("asset", asset);
		return asset;
	}

	/** The searcher of the request's "searchtype" in its catalog. */
	public Searcher loadSearcher(WebPageRequest inReq)
	{
		String searchtype = inReq.findValue("searchtype");
		if (searchtype == null)
		{
			return null;
		}
		Searcher searcher = getSearcherManager().getSearcher(findCatalogId(inReq), searchtype);
		inReq.putPageValue("searcher", searcher);
		return searcher;
	}

	public UserManager getUserManager(WebPageRequest inReq)
	{
		return (UserManager) getModuleManager().getBean(findCatalogId(inReq), "userManager");
	}

	public UserSearcher getUserSearcher(WebPageRequest inReq)
	{
		return getUserManager(inReq).getUserSearcher();
	}

	public Store getStore(WebPageRequest inReq)
	{
		Store store = (Store) getModuleManager().getBean(findCatalogId(inReq), "store");
		inReq.putPageValue("store", store);
		return store;
	}

	/** The cart kept in the user's session. */
	public Cart getCart(WebPageRequest inReq)
	{
		Cart cart = (Cart) inReq.getSessionValue("cart");
		// Only the first call in a session makes a cart, and later calls return the same object.
		if (cart == null)
		{
			cart = new Cart();
			inReq.putSessionValue("cart", cart);
		}
		inReq.putPageValue("cart", cart);
		return cart;
	}

	/** Puts the order of the request's "orderid" on the page as "order". */
	public Order loadOrder(WebPageRequest inReq)
	{
		String orderid = inReq.findValue("orderid");
		// The page value is set even when no order was found, as null.
		Order order = orderid == null ? null : getStore(inReq).getOrder(orderid);
		inReq.putPageValue("order", order);
		return order;
	}

	/** Saves the page's "order". */
	public void saveOrder(WebPageRequest inReq)
	{
		// Only an Order already on the page, such as the one loadOrder puts there, is saved.
		Order order = (Order) inReq.getPageValue("order");
		if (order != null)
		{
			getStore(inReq).saveOrder(order);
		}
	}

	/** Puts the products of the request's "productid" values on the page as "products". */
	public List<Product> loadProducts(WebPageRequest inReq)
	{
		List<Product> products = new ArrayList<Product>();
		// Ids are looked up one by one in parameter order. Unknown ids are skipped and repeated
		// ids give repeated products. With no productid the page gets an empty list.
		String[] ids = inReq.getRequestParameters("productid");
		if (ids != null)
		{
			Store store = getStore(inReq);
			for (String id : ids)
			{
				Product product = store.getProduct(id);
				if (product != null)
				{
					products.add(product);
				}
			}
		}
		inReq.putPageValue("products", products);
		return products;
	}
}
