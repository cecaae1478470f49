/*
 * Request handlers for a store's worksheet orders: running orders whose ids are
 * "customer-worksheet-" plus a customer id or user name, flagged with a worksheet value of true.
 * Each public method reads ids, fields and quantities from the WebPageRequest and loads orders
 * through the store's OrderSearcher. It then edits their CartItems, saves them and puts results on
 * the page. Handlers that change quantities call setWeightPricing on each touched item and then
 * refreshOrder, which runs the catalog's updatependingorder.groovy script over a temporary Cart
 * and reloads the order. loadActiveItems merges worksheet and active-order items, optionally sorts
 * them, totals them and renders them as CSV.
 */
package org.elneno.cheesemonger;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVWriter;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptManager;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.BaseUser;
import org.openedit.users.User;
import org.elneno.money.Money;
import org.elneno.store.Cart;
import org.elneno.store.CartItem;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.customer.Customer;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderSearcher;
import org.elneno.store.orders.OrderState;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

/**
 * Handlers share no per-request state; the only field is the cached script manager, so each method
 * depends only on the request and the stored orders.
 */
public class WorksheetModule extends BaseTestingModule
{
	private static Log log = LogFactory.getLog(WorksheetModule.class);

	protected ScriptManager fieldScriptManager;

	/**
	 * Fetches the scriptManager bean from the module manager on first use and caches it; if
	 * setScriptManager has already supplied a value, no lookup happens.
	 */
	public ScriptManager getScriptManager()
	{
		if (fieldScriptManager == null)
		{
			fieldScriptManager = (ScriptManager) getModuleManager().getBean("scriptManager");
		}
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager)
	{
		fieldScriptManager = inScriptManager;
	}

	/**
	 * Loads the order named by the orderid parameter. If none exists, it creates one under that
	 * same id for the requesting user's customer. It then copies the listed field parameters onto
	 * it. Each productid parameter gets its item's quantity replaced, not added to, by the
	 * '<productid>.quantity' parameter, so that parameter must parse as a double. The order is
	 * saved here only when productid parameters were sent; refreshOrder runs either way.
	 */
	public void updateOrderItem(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.getRequestParameter("orderid");
		Order target = (Order) searcher.searchById(orderid);
		if (target == null)
		{
			Customer c = store.getCustomerArchive().getCustomer(inReq.getUserName());
			target = store.getProductUtil().createNewOrder(inReq, store, searcher, c, orderid);
		}
		String[] fields = inReq.getRequestParameters("field");
		searcher.updateData(inReq, fields, target);
		
		store.getProductUtil().updateDefaults(store, target);
		
		String productids[] = inReq.getRequestParameters("productid");
		if (productids != null)
		{
			for (int i = 0; i < productids.length; i++)
			{
				String productid = productids[i];
				CartItem destination = target.getCartItemByProductID(productid);

				if (destination == null)
				{
					// A new item starts at zero and is attached first, so the quantity set below
					// applies the same way to new and existing items.
					destination = new CartItem();
					destination.setProduct(store.getProduct(productid));
					destination.setQuantity(0.0);
					target.addItem(destination);
				}
				String quants = inReq.getRequestParameter(productid + ".quantity");
				Double quantity = Double.parseDouble(quants);
				destination.setQuantity(quantity);

				// Runs after the new quantity is set so pricing uses it.
				store.getProductUtil().setWeightPricing(destination);

			}
			searcher.saveData(target);
		}
		refreshOrder(inReq, target);
	}

	/**
	 * Wraps the order's customer and items in a new Cart. It then runs the catalog's
	 * updatependingorder.groovy script with the request's page map as variables, adding 'cart' and
	 * 'context'. Afterwards the order is reloaded by id and updateDefaults is applied to that
	 * reloaded copy. Reassigning the parameter does not change the caller's Order reference.
	 */
	public void refreshOrder(WebPageRequest inReq, Order inOrder)
	{
		Store store = getStore(inReq);
		Page page = getPageManager().getPage("/" + store.getCatalogId() + "/events/scripts/orders/updatependingorder.groovy");
		Cart cart = new Cart();
		cart.setCurrentOrder(inOrder);
		cart.setCustomer(inOrder.getCustomer());
		cart.setItems(inOrder.getItems());
		Script reportscript = getScriptManager().loadScript(page.getPath());
		inReq.putPageValue("cart", cart);
		Map variableMap = inReq.getPageMap();
		variableMap.put("context", inReq);
		getScriptManager().execScript(variableMap, reportscript);
		// force refresh in case
		inOrder = store.getOrder(inOrder.getId());
		store.getProductUtil().updateDefaults(store, inOrder);
	}

	/**
	 * Returns false when any selected item's product is already on the destination order, and puts
	 * those products on the page as destinationproducts. A destination of 'new' returns true
	 * before anything is looked up. No itemid parameters, or no overlaps, also returns true. The
	 * destination comes from findValue("orderid"), while itemid values are product ids looked up
	 * on that order.
	 */
	public boolean checkDestination(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order target = null;
		String worksheetid = inReq.getRequestParameter("worksheetid");
		Order worksheet = (Order) searcher.searchById(worksheetid);
		if ("new".equals(orderid))
		{
			return true;
		}
		target = (Order) searcher.searchById(orderid);

		ArrayList products = new ArrayList();
		// check to see what dupes we have
		String productids[] = inReq.getRequestParameters("itemid");
		if (productids != null)
		{
			for (int i = 0; i < productids.length; i++)
			{
				String productid = productids[i];
				CartItem destination = target.getCartItemByProductID(productid);
				if (destination != null)
				{
					products.add(destination.getProduct());
				}
			}
		}
		inReq.putPageValue("destinationproducts", products);
		if (products.size() > 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Moves quantities of the selected products from a worksheet into a destination order. The
	 * destination is either an existing order or, for orderid 'new', a fresh order for the
	 * worksheet's customer whose shippingdate is the newOrderDate parameter. Example: source 10,
	 * destination 4, moved 3 gives destination 7 and source 7; moving all 10 brings the source to
	 * 0 and removes it from the worksheet.
	 */
	public void moveItems(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order target = null;
		String worksheetid = inReq.getRequestParameter("worksheetid");
		Order worksheet = (Order) searcher.searchById(worksheetid);
		if ("new".equals(orderid))
		{
			target = store.getProductUtil().createNewOrder(inReq, store, searcher, worksheet.getCustomer(), null);
			String dates = inReq.getRequestParameter("newOrderDate");
			target.setValue("shippingdate", dates);
		}
		else
		{
			target = (Order) searcher.searchById(orderid);
		}
		Customer customer = target.getCustomer();

		String productids[] = inReq.getRequestParameters("itemid");
		if (productids != null)
		{
			for (int i = 0; i < productids.length; i++)
			{
				String productid = productids[i];
				CartItem source = worksheet.getCartItemByProductID(productid);
				CartItem destination = target.getCartItemByProductID(productid);

				if (destination == null)
				{
					// A destination item created here copies the product and itemstatus from the
					// source but starts at zero quantity.
					destination = new CartItem();
					destination.setProduct(source.getProduct());
					destination.setQuantity(0.0);
					destination.setProperty("itemstatus", source.get("itemstatus"));
					target.addItem(destination);
				}
				String quants = inReq.getRequestParameter(productid + ".quantity");
				// Without a '<productid>.quantity' parameter, the whole source quantity moves.
				if (quants == null)
				{
					quants = String.valueOf(source.getQuantity());
				}
				Double quantity = Double.parseDouble(quants);
				destination.setQuantity(destination.getQuantity() + quantity);

				source.setQuantity(source.getQuantity() - quantity);

				if (source.getQuantity() <= 0)
				{
					worksheet.removeItem(source);
				}
				// The source item's full shipweight is added to the destination's, whatever
				// quantity moved; a missing weight on either side counts as zero, e.g. 2.5 and
				// none gives 2.5.
				Double weight = destination.getDouble("shipweight");
				if (weight == null)
				{
					weight = 0.0;
				}
				Double toadd = source.getDouble("shipweight");
				if (toadd == null)
				{
					toadd = 0.0;
				}
				if (weight != null || toadd != null)
				{
					Double newtotal = toadd + weight;
					destination.setValue("shipweight", newtotal);
				}
				
				// History is recorded with the worksheet as source, the target as destination and
				// the moved quantity, before pricing is recomputed on both items.
				store.getProductUtil().addOrderHistory(store, worksheet, target, source.getProduct(), inReq.getUser(), "move", quantity);
				
				store.getProductUtil().setWeightPricing(source);
				store.getProductUtil().setWeightPricing(destination);
				
			}
			// Both orders are saved here only when itemid parameters were sent.
			searcher.saveData(target);
			searcher.saveData(worksheet);
		}
		// The destination is reloaded by id so the refresh and the page use the stored copy; the
		// worksheet is refreshed first, then the destination.
		target = store.getOrder(target.getId());

		refreshOrder(inReq, worksheet);
		refreshOrder(inReq, target);
		inReq.putPageValue("order", worksheet);
		inReq.putPageValue("destination", target);
	}
	
	/**
	 * Clears the request's cart and fills it with new CartItems copying only product and quantity
	 * from the order named by templateId. Edits to the cart therefore do not touch the template's
	 * items, and other item values such as itemstatus are not carried over.
	 */
	public void copyTemplate(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("templateId");
		Order worksheet = (Order) searcher.searchById(orderid);
		Cart cart = getCart(inReq);
		cart.clear();
		for (Iterator iterator = worksheet.getItems().iterator(); iterator.hasNext();)
		{
			CartItem item = (CartItem) iterator.next();
			Product p = item.getProduct();
			Double quanDouble = item.getQuantity();
			CartItem target = new CartItem();
			target.setProduct(p);
			target.setQuantity(quanDouble);
			cart.addItem(target);
		}
	}

	/**
	 * For each productid parameter, applies the field parameters to that product's item on every
	 * worksheet order holding it. Each worksheet is reloaded by id and saved once per matching
	 * product, so N products across M worksheets can mean up to N×M loads and saves. Worksheets
	 * without the product are skipped.
	 */
	public void editItems(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String ordertoskip = inReq.findValue("orderid");
		HitTracker orders = searcher.query().exact("worksheet", "true").search();
			String[] fields = inReq.getRequestParameters("field");
			String productids[] = inReq.getRequestParameters("productid");

			for (int i = 0; i < productids.length; i++)
			{
				String productid = productids[i];
				for (Iterator iterator = orders.iterator(); iterator.hasNext();)
				{
					Data order = (Data) iterator.next();
					Order worksheet = (Order) searcher.searchById(order.getId());
					CartItem source = worksheet.getCartItemByProductID(productid);
					if (source == null)
					{
						continue;
					}
					searcher.updateData(inReq, fields, source);
					searcher.saveData(worksheet);
				}

			}
	}

	/**
	 * Searches orders flagged worksheet=true using the request, puts the hits on the page as
	 * 'hits' and returns them; markItemsOrdered reuses this search.
	 */
	public HitTracker loadWorksheets(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		HitTracker hits = searcher.query().exact("worksheet", "true").search(inReq);
		inReq.putPageValue("hits", hits);
		return hits;
	}

	/**
	 * Sets every item on the order to the itemstatus action value. It stamps submitteddate only
	 * where it is missing, so an item keeps its first submission date through later status
	 * changes.
	 */
	public void updateOrderItems(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order worksheet = (Order) searcher.searchById(orderid);
		String status = inReq.findActionValue("itemstatus");

		for (Iterator iterator = worksheet.getItems().iterator(); iterator.hasNext();)
		{
			CartItem item = (CartItem) iterator.next();
			item.setValue("itemstatus", status);
			if (item.getDate("submitteddate") == null)
			{
				item.setValue("submitteddate", new Date());
			}
		}
		searcher.saveData(worksheet);
		inReq.putPageValue("order", worksheet);

	}

	/**
	 * Prints the order through PdfPrintModule.printInvoice after putting skipredirect on the page.
	 * It expects the result at /<applicationId>/orderexports/<orderid>.pdf and throws
	 * OpenEditException if that page does not exist. The subject is the emailsubject value
	 * followed by a space and the order id.
	 */
	public void emailOrder(WebPageRequest inReq) throws Exception
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		TestBench bench = getTestBench(inReq);
		Order current = (Order) searcher.searchById(orderid);
		String subject = inReq.findValue("emailsubject") + " " + orderid;
		inReq.putPageValue("worksheet", current);
		inReq.putPageValue("order", current);

		PdfPrintModule mod = (PdfPrintModule) bench.getModuleManager().getModule("PdfPrintModule");

		inReq.putPageValue("skipredirect", true);
		mod.printInvoice(inReq);

		Page page = bench.getPageManager().getPage("/" + bench.getApplicationId() + "/orderexports/" + orderid + ".pdf");
		List attachments = new ArrayList();
		attachments.add(page.getContentItem().getAbsolutePath());

		if (!page.exists())
		{
			throw new OpenEditException("PDF not generated");
		}

		User customer = current.getCustomer().getUser();
		// When order-sent-email is set, the customer's mail carries it as BCC with commas turned
		// into '|', e.g. two comma-separated addresses become one '|'-separated value.
		String defaultrecipient = bench.get("order-sent-email");
		if (defaultrecipient != null)
		{
			String BCC = defaultrecipient.replace(",", "|");
			bench.sendEmail(customer, inReq, subject, attachments, BCC);
		}
		else
		{
			bench.sendEmail(customer, inReq, subject, attachments);
		}

		// The configured recipients are also mailed directly: a single matching user gets one
		// mail, otherwise the setting is split on commas and each part is sent to as an address.
		if (defaultrecipient != null)
		{
			User user = bench.getUserManager().getUserByEmail(defaultrecipient);
			if (user != null)
			{
				bench.sendEmail(user, inReq, subject, attachments);
			}
			else
			{
				String[] recips = defaultrecipient.split(",");
				for (int i = 0; i < recips.length; i++)
				{
					bench.sendEmail(recips[i], inReq, subject, attachments);
				}
			}
		}
	}

	/**
	 * Merges a submitted order's items into the customer's worksheet and then empties the
	 * submitted order. The customer is the order's own unless an orderfor parameter names another.
	 * An insurance value of 'true' saves shippinginsurance on that customer's profile. A missing
	 * worksheet, keyed by customer id, is created in the accepted state for that customer.
	 */
	public void submitOrderToWorksheet(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order current = (Order) searcher.searchById(orderid);
		Customer customer = current.getCustomer();

		String alternativeuser = inReq.getRequestParameter("orderfor");
		if (alternativeuser != null)
		{
			customer = store.getCustomerArchive().getCustomer(alternativeuser);
		}
		String insurance = inReq.getRequestParameter("insurance");
		UserProfile userprofile = store.getUserProfile(customer.getUserName());
		if ("true".equals(insurance))
		{
			userprofile.setProperty("shippinginsurance", "true");
			getMediaArchive(inReq).getUserProfileManager().saveUserProfile(userprofile);
		}

		
		String status = inReq.findActionValue("itemstatus");
		String worksheetid = "customer-worksheet-" + customer.getId();
		Order worksheet = (Order) searcher.searchById(worksheetid);
		if (worksheet == null)
		{
			worksheet = (Order) searcher.createNewData();
			worksheet.setId(worksheetid);
			OrderState state = store.getOrderState("accepted");
			state.setOk(true);
			worksheet.setOrderState(state);
			worksheet.setCustomer(customer);
		}
		worksheet.setValue("worksheet", true);
		// Each submitted item gets the status and a first submitteddate. An item whose product is
		// already on the worksheet adds its quantity and shipweight to that item, e.g. 2 plus 3
		// gives 5. Any other item object is added to the worksheet itself.
		for (Iterator iterator = current.getItems().iterator(); iterator.hasNext();)
		{
			CartItem item = (CartItem) iterator.next();
			item.setValue("itemstatus", status);
			item.setValue("itemstatus", status);
			if (item.getDate("submitteddate") == null)
			{
				item.setValue("submitteddate", new Date());
			}

			CartItem target = worksheet.getCartItemByProductID(item.getProduct().getId());
			if (target != null)
			{
				target.setStatus(status);
				target.setQuantity(target.getQuantity() + item.getQuantity());
				// handle ship weight
				Double weight = target.getDouble("shipweight");
				if (weight == null)
				{
					weight = 0.0;
				}
				Double toadd = item.getDouble("shipweight");
				if (toadd == null)
				{
					toadd = 0.0;
				}
				if (weight != null || toadd != null)
				{
					Double newtotal = toadd + weight;
					target.setValue("shipweight", newtotal);
				}
			}
			else
			{
				worksheet.addItem(item);
			}
		}
		// Pricing is recomputed for every worksheet item, including items this submission did not
		// touch.
		for (Iterator iterator = worksheet.getItems().iterator(); iterator.hasNext();)
		{
			CartItem item = (CartItem) iterator.next();
			store.getProductUtil().setWeightPricing(item);
		}
		searcher.saveData(worksheet);
		// The submitted order's cart and items are cleared only after the worksheet is saved; the
		// emptied order itself is saved at the very end.
		current.setCart(null);
		current.setItems(null);

		refreshOrder(inReq, worksheet);
		refreshOrder(inReq, current);
		
		TestBench bench = getTestBench(inReq);
		String subject = inReq.findValue("emailsubject");
		inReq.putPageValue("worksheet", worksheet);
		// A confirmation goes to the requesting user, and also to order-received-email when set.
		// That setting is used whole, not split, and an address with no matching user is wrapped
		// in a BaseUser that carries only the email.
		bench.sendEmail(inReq.getUser(), inReq, subject);
		
		String defaultrecipient = bench.get("order-received-email");
		if (defaultrecipient != null)
		{
			User user = bench.getUserManager().getUserByEmail(defaultrecipient);
			if (user == null)
			{
				user = new BaseUser();
				user.setEmail(defaultrecipient);
			}
			if (user != null)
			{
				bench.sendEmail(user, inReq, subject);
			}
		}
		inReq.putPageValue("emailsent", true);
		inReq.putPageValue("order", null);
		searcher.saveData(current);
		
		

	}

	/**
	 * Sets itemstatus to 'ordered' on every worksheet item whose product's suppliername equals the
	 * supplierid parameter, or on all items when it is 'all'. Affected orders are gathered in a
	 * HashSet so each is saved once in a single saveAllData call. The worksheet search also puts
	 * 'hits' on the page.
	 */
	public void markItemsOrdered(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		String supplierid  = inReq.getRequestParameter("supplierid");
		OrderSearcher searcher = store.getOrderSearcher();
		HashSet orders = new HashSet();
		HitTracker hits = loadWorksheets(inReq);
			for (Iterator iterator = hits.iterator(); iterator.hasNext();)
			{
				Data orderinfo = (Data) iterator.next();
				Order order = (Order) searcher.searchById(orderinfo.getId());
				for (Iterator iterator2 = order.getItems().iterator(); iterator2.hasNext();)
				{
					CartItem item = (CartItem) iterator2.next();
					Product p = item.getProduct();
					if ("all".equals(supplierid) || supplierid.equals(p.get("suppliername"))) {
						item.setValue("itemstatus", "ordered");
						orders.add(order);
					}
				}
		}
		searcher.saveAllData(orders, inReq.getUser());
	}

	/**
	 * Loads the order from the orderid parameter and delegates to the refreshOrder overload that
	 * takes an Order.
	 */
	public void refreshOrder(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String targetid = inReq.getRequestParameter("orderid");
		Order target = (Order) searcher.searchById(targetid);

		refreshOrder(inReq, target);
	}
	
	
	/**
	 * Subtracts the single 'short' parameter from each listed product's quantity on the order, so
	 * one amount applies to all listed products. Example: 10 shorted by 4 leaves 6, which is also
	 * stored as quantityordered. Shorting by 10 or more removes the item, yet the removed item
	 * still gets quantityordered, pricing and a 'short' history entry. The order is saved after
	 * each product.
	 */
	public void shortItem(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order order = (Order) searcher.searchById(orderid);
		Customer customer = order.getCustomer();

		String productids[] = inReq.getRequestParameters("productid");
		for (int i = 0; i < productids.length; i++)
		{
			String productid = productids[i];
			Product p = store.getProduct(productid);
			CartItem source = order.getCartItemByProductID(productid);
			
			String quants = inReq.getRequestParameter("short");
			Double quantity = Double.parseDouble(quants);
			double originalquant = source.getQuantity();
			source.setQuantity(originalquant - quantity);
			
			double finalquant = source.getQuantity();
			if (finalquant <= 0) {
				order.removeItem(source);
			}
			source.setValue("quantityordered", finalquant);
			store.getProductUtil().setWeightPricing(source);
			store.getProductUtil().addOrderHistory(store, order, null, p, inReq.getUser(), "short", quantity);
			
			store.saveOrder(order);
			
			
		}
	}
	
	public void backorderItem(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		OrderSearcher searcher = store.getOrderSearcher();
		String orderid = inReq.findValue("orderid");
		Order order = (Order) searcher.searchById(orderid);
		Customer customer = order.getCustomer();
		
	}
	
	public void loadCustomerWorksheet(WebPageRequest inReq)
	{
		
	}
	
	/**
	 * Groups every product that canOrder accepts by its suppliername, with each group a
	 * ListHitTracker of 1000 hits per page. Products without a supplier name fall under a null
	 * key. The map is built only when the openproducts cache entry is missing; otherwise the
	 * cached map is reused, so product changes appear only after that entry is gone.
	 */
	public void loadOpenProducts(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		TestBench bench = getTestBench(inReq);
		HashMap<String, ListHitTracker> openproducts = (HashMap<String, ListHitTracker>) bench.getCacheManager().get("openproducts", "openproducts");
		if (openproducts == null) {
			openproducts = new HashMap<String, ListHitTracker>();
			HitTracker prodcuts = store.getProductSearcher().getAllHits();
			for ( Iterator iterator = prodcuts.iterator(); iterator.hasNext(); ) {
				Data hit = (Data) iterator.next();
				Product p = store.getProduct(hit.getId());
				if (store.getProductUtil().canOrder(store, p)) {
					String supid = p.get("suppliername");
					ListHitTracker prods = openproducts.get(supid);
					if (prods == null) {
						prods = new ListHitTracker();
						prods.setHitsPerPage(1000);
						openproducts.put(supid, prods);
					}
					prods.add(p);
				}
			}
			bench.getCacheManager().put("openproducts", "openproducts", openproducts);
		}
		inReq.putPageValue("openproducts", openproducts);
	}

	/**
	 * Changes one product's quantity on the current user's worksheet, keyed by user name rather
	 * than customer id. A quantity of 0 removes the item. The quantity must be an integer string,
	 * and nothing happens without one. The refresh runs before the save.
	 */
	public void updateWorksheetItem(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		TestBench bench = getTestBench(inReq);
		
		String worksheetid = "customer-worksheet-" + inReq.getUserName();

		//find worksheet
		Searcher searcher = store.getOrderSearcher();
		Order worksheet = (Order) searcher.searchById(worksheetid);
		
		//read productid and quantity from request
		String productid = inReq.findValue("productid");
		CartItem item = worksheet.getCartItemByProductID(productid);
		
		String quant = inReq.getRequestParameter("quantity");
		if (quant != null) {
		
			int q = Integer.parseInt(quant);
	
			if (q == 0) {
				worksheet.removeItem(item);
			} else {
				item.setQuantity(q);
			}
			
			refreshOrder(inReq, worksheet);
			searcher.saveData(worksheet);
		}
	}
	
	/**
	 * Loads suppliers whose openuntildate is after the current time, sorted by name.
	 */
	public void loadOpenSuppliers(WebPageRequest inReq)
	{
		Store store = getStore(inReq);
		TestBench bench = getTestBench(inReq);
		
		HitTracker hits = bench.query("supplier").sort("name").after("openuntildate", new Date()).search();
		
		inReq.putPageValue("opensuppliers", hits);
	}
	
	/**
	 * Gathers non-zero items from the user's worksheet and then from each active order. It tags
	 * each item with its order's orderdate as submitteddate, its shippingdate, and the order as
	 * sourceorder, and sums item totals into 'total'. Money.add returns a new value, so the
	 * running total is reassigned. These tags are set on the loaded items and are not saved here.
	 */
	public void loadActiveItems(WebPageRequest inReq) {
		Store store = getStore(inReq);
		String sheetid = "customer-worksheet-" + inReq.getUserName();
		Order worksheet = store.getOrder(sheetid);
		Money money = new Money();
		List<CartItem> activeItems = new ArrayList<CartItem>();
		
		if (worksheet != null) {
			for (Iterator<CartItem> itemIterator = worksheet.getNonZeroItems().iterator(); itemIterator.hasNext();) {
				CartItem item = itemIterator.next();
				if (item != null) {
					activeItems.add(item);
					money = money.add(item.getTotalPrice());
					item.setValue("submitteddate", worksheet.getValue("orderdate"));
					item.setValue("shippingdate", worksheet.get("shippingdate"));
					item.setValue("sourceorder", worksheet);
				}
			}
		}
		
		HitTracker activeOrders = store.loadActiveOrders(inReq.getUserName());
		for (Iterator<?> iterator = activeOrders.iterator(); iterator.hasNext();) {
			Data hit = (Data)iterator.next();
			Order order = store.getOrder(hit.getId());
			
			for (Iterator<CartItem> itemIterator = order.getNonZeroItems().iterator(); itemIterator.hasNext();) {
				CartItem item = itemIterator.next();
				if (item != null) {
					activeItems.add(item);
					item.setValue("submitteddate", order.getValue("orderdate"));
					item.setValue("shippingdate", order.get("shippingdate"));
					item.setValue("sourceorder", order);
					money = money.add(item.getTotalPrice());
				}
			}
		}
		
		final String sort = inReq.getRequestParameter("sort");
		final String order = inReq.getRequestParameter("order");
		// Without a sort parameter the list stays in gathering order: worksheet items first, then
		// active orders in hit order.
		if (sort != null && !sort.isEmpty()) {
			Collections.sort(activeItems, new Comparator<CartItem>() {
				@Override
				public int compare(CartItem inArg0, CartItem inArg1) {
					int result = 0;
					// id, name, the two dates and quantity have their own comparisons. Any other
					// key compares the item's value for that key as text, with missing values as
					// empty strings.
					switch (sort) {
					case "id":
						result = inArg0.getProduct().getId().compareTo(inArg1.getProduct().getId());
						break;
					case "name":
						result = inArg0.getProduct().getName().compareTo(inArg1.getProduct().getName());
						break;
					case "submitteddate":
					case "shippingdate":
						Date date0 = (Date)inArg0.getDate(sort);
						Date date1 = (Date)inArg1.getDate(sort);
						
						// An item lacking the date sorts before one that has it, and two missing
						// dates compare equal.
						if (date0 == null || date1 == null) {
							if (date0 != null)
								result = 1;
							else if (date1 != null)
								result = -1;
						} else {
							result = date0.compareTo(date1);
						}
						break;
					case "quantity":
						Double quantity0 = (Double)inArg0.getQuantity();
						Double quantity1 = (Double)inArg1.getQuantity();
						result = quantity0.compareTo(quantity1);
						break;
					default:
						String val0 = inArg0.get(sort) != null ? inArg0.get(sort).toString(): "";
						String val1 = inArg1.get(sort) != null ? inArg1.get(sort).toString(): "";
						result = val0.compareTo(val1);
						
					}
					
					//handle negation
					if ("Down".equalsIgnoreCase(order))
						result = -result;
					
					return result;
				}
			});
		}
		
		inReq.putPageValue("total", money);
		inReq.putPageValue("activeitems", activeItems);
		
		String output = exportActiveItemsToCSV(activeItems);
		inReq.putPageValue("csv", output);
	}
	
	/**
	 * Writes a header row and one row per item with these columns: product id, name, listedsize,
	 * quantity, product price, line total, submitted and shipping dates via Date.toString,
	 * leadtime, and itemstatus. Missing dates, leadtime and status become empty cells.
	 */
	public String exportActiveItemsToCSV(List<CartItem> activeItems) {
		StringWriter output = new StringWriter();
		CSVWriter writer = new CSVWriter(output);
		
		//write header record
		writer.writeNext(new String[] {"Product ID","Product Name", "Format", "Quantity", "Price", "Total Price", "Date Ordered", 
										"Ship Date", "Lead Time", "Status"});
		
		//write all CartItems to CSV
		for (Iterator<CartItem> iterator = activeItems.iterator(); iterator.hasNext();) {
			CartItem cartItem = iterator.next();
			
			String[] row = new String[] { cartItem.getProduct().getId(),
					cartItem.getProduct().getName(),
					cartItem.getProduct().get("listedsize"),
					String.valueOf(cartItem.getQuantity()),
					String.valueOf(cartItem.getProduct().getYourPrice()),
					String.valueOf(cartItem.getTotalPrice()),
					cartItem.getDate("submitteddate") != null ? cartItem.getDate("submitteddate").toString(): "",
					cartItem.getDate("shippingdate") != null ? cartItem.getDate("shippingdate").toString(): "",
					cartItem.get("leadtime") != null ? cartItem.get("leadtime") : "",
					cartItem.get("itemstatus") != null ? cartItem.get("itemstatus").toString() : ""	
			};
			
			writer.writeNext(row);
		
		}
		
		// The writer is closed before the buffer's text is read, and a failure on close is
		// rethrown as OpenEditException.
		try {
			writer.close();
		} catch (Exception e) {
			throw new OpenEditException(e);
		}
		
		String result = output.toString();
		return result;
	}
}
