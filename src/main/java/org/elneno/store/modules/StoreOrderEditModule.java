/*
 * Reprices store orders by copying each order's customer, addresses and sorted items into its
 * cart, recomputing item subtotals, shipping and tax rates on that cart, then copying the cart's
 * totals back onto the order. editOrder does this for the single order on the page.
 * updateOrdersWithProducts does it in bulk for orders shipping after tomorrow: it first swaps in
 * each listed product's inventory item valid on the order's ship date. Both paths clear the stored
 * shipping method and price, then call updateCartItems, updateShipping, updateTaxes and
 * syncCartToOrder in that order.
 */
package org.elneno.store.modules;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.profile.UserProfile;
import org.openedit.util.DateStorageUtil;
import org.elneno.money.Money;
import org.elneno.store.Cart;
import org.elneno.store.CartItem;
import org.elneno.store.InventoryItem;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.TaxRate;
import org.elneno.store.customer.Customer;
import org.elneno.store.orders.Order;
import org.elneno.store.shipping.FixedCostShippingMethod;
import org.elneno.testbench.modules.BaseTestingModule;

public class StoreOrderEditModule extends BaseTestingModule {
	
	private static final Log log = LogFactory.getLog(StoreOrderEditModule.class);
	
	public void editOrder(WebPageRequest req) throws OpenEditException {
		MediaArchive archive = getMediaArchive(req);
		Store store = getStore(req);
		Order order = (Order) req.getPageValue("order");
		
		editOrder(archive, store, order);
	}
	
	public void editOrder(MediaArchive inArchive, Store inStore, Order inOrder) throws OpenEditException {
		
		Money originaltotal = inOrder.getTotalPrice();
		Customer customer = inOrder.getCustomer();
		
		Cart cart = inOrder.getCart();
		cart.setCustomer(customer);
		cart.setBillingAddress(customer.getBillingAddress());
		cart.setShippingAddress(customer.getShippingAddress());
		List sortitems = inOrder.getItemsSorted();
		cart.setItems(sortitems);
		
		// Clearing the stored shipping price means updateShipping ignores any earlier override and
		// recomputes from shippingpricemax.
		inOrder.setShippingMethod(null);
		inOrder.setProperty("shippingprice", null);
		
		updateCartItems(inArchive, cart, inOrder);
		updateShipping(inArchive, cart, inOrder);
		updateTaxes(inStore, cart, inOrder);
		
		syncCartToOrder(cart, inOrder);
		
		Money total = inOrder.getTotalPrice();
		Money delta = total.subtract(originaltotal);
		log.info("@@@@@@@@@@ " + inOrder + ": total difference after product updates = " + delta);
	}
	
	public void updateOrdersWithProducts(WebPageRequest req) throws OpenEditException {
		
		// Only orders containing at least one of these products are changed.
		List<Product> products = (List) req.getPageValue("products");
		
		if (products == null) {
			log.info("@@@ no product list, aborting");
			return;
		}
		
		Store store = getStore(req);
		MediaArchive archive = getMediaArchive(req);
		archive.getSearcher("producthistory");
		
		Searcher searcher = archive.getSearcher("product");
		
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.HOUR, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.HOUR_OF_DAY, 0);
		Date today = c.getTime();
		// Midnight at the start of today plus one day gives midnight at the start of tomorrow.
		today = DateUtils.addDays(today, 1);
		
		List<Order> orders = new ArrayList();
		
		searcher = archive.getSearcher("storeOrder");
		
		SearchQuery query = searcher.createSearchQuery();
		// Only orders shipping after tomorrow's midnight are considered for repricing.
		query.addAfter("shippingdate", today);
		HitTracker hits = searcher.search(query);
		
		for (Iterator iterator = hits.iterator(); iterator.hasNext();) {
			
			Data data = (Data) iterator.next();
			Order order = (Order) searcher.searchById(data.getId());
			// Orders without a customer or either address are logged and skipped.
			if (order == null || order.getCustomer() == null 
					|| order.getCustomer().getBillingAddress() == null 
					|| order.getCustomer().getShippingAddress() == null) {
				log.info("@@@ cannot process " + order + ", malformed");
				continue;
			}
			
			boolean update = false;
			
			// The order's own ship date selects which inventory item, and so which price, applies.
			Date shipdate = DateStorageUtil.getStorageUtil().parseFromStorage(data.get("shippingdate"));
			
			for (int i = 0; i < products.size(); i++) {	// loop through each Product
				
				Product product = (Product)products.get(i);
				CartItem cartitem = order.getCartItemByProductID(product.getId());
				if (cartitem != null) {	// match found
				
					InventoryItem inventory = getInventoryItemByDate(product, shipdate);
					if (inventory != null) {
						cartitem.setInventoryItem(inventory);
						
						// update cartitem's retail and wholesale prices
						Money price = inventory.getYourPrice();
						cartitem.setYourPrice(price);
						// Wholesale price is taken at a quantity of one, whatever the ordered
						// quantity.
						Money wholesale = inventory.getWholesalePriceByQuantity((double)1);
						cartitem.setWholesalePrice(wholesale);
						
						update = true;
					}
				}
			}
			// Orders where no product matched, or no inventory item covered the ship date, are
			// neither recomputed nor saved.
			if (!update) {
				continue;
			}
			
			Money originaltotal = order.getTotalPrice();
			Customer customer = order.getCustomer();
			
			Cart cart = order.getCart();
			cart.setCustomer(customer);
			cart.setBillingAddress(customer.getBillingAddress());
			cart.setShippingAddress(customer.getShippingAddress());
			List sortitems = order.getItemsSorted();
			cart.setItems(sortitems);
			
			order.setShippingMethod(null);
			order.setProperty("shippingprice", null);
			
			updateCartItems(archive, cart, order);
			updateShipping(archive, cart, order);
			updateTaxes(store, cart, order);
			
			syncCartToOrder(cart, order);
			
			Money total = order.getTotalPrice();
			Money delta = total.subtract(originaltotal);
			log.info("@@@@@@@@@@ " + order + ": total difference after product updates = " + delta);
			
			// Each order is collected once, so it is saved once.
			if (!orders.contains(order)) {
				orders.add(order);
			}
		}
			
		log.info("@@@ orders updated: $orders");
			
		// Saving waits until all orders have been recomputed; searcher here is the storeOrder
		// searcher.
		for (Order order : orders) {
			searcher.saveData(order, null);
		}
		req.putPageValue("orders", orders);
		log.info("@@@ finished updating product inventory @@@");
	}
	
	public void updateCartItems(MediaArchive archive, Cart cart, Order order)
	{
		for (Iterator itr = cart.getItems().iterator(); itr.hasNext();)
		{
			CartItem item = (CartItem) itr.next();
			double quantity = item.getQuantity();
			// A missing, unparsable or negative quantityordered is replaced once by the current
			// quantity, formatted to three decimals.
			double quantityordered = toDouble(item.get("quantityordered"), -1.0);
			if (quantityordered < 0.0)
			{
				item.setProperty("quantityordered", String.format("%.3f", quantity));
			}
			
			double weight = toDouble(item.get("weight"), 1.0);
			double shipweight = toDouble(item.getProduct().get("shipweight"), 0.0);
			
			// Items sold by weight use the item's own weight (default 1.0) as the ship weight.
			// Other items multiply the product's per-unit shipweight by quantity, e.g. 2.5 × 4
			// gives "10.000".
			if (item.getProduct().getBoolean("soldbyweight"))
			{
				shipweight = weight;
				item.setProperty("shipweight", String.format("%.3f", shipweight));
			}
			else
			{
				shipweight *= quantity;
				item.setProperty("shipweight", String.format("%.3f", shipweight));
			}
			
			// a negative discount means none was given
			double discount = toDouble(item.get("discount"), -1.0);
			// The product's price is recorded as originalprice. A discount strictly between 0 and
			// 100 reduces it by that percentage, e.g. 10.00 with 15 gives 10.00 × 0.85 = 8.50. A
			// discount of 0 restores the full price. A discount of 100 or more leaves the item
			// price and discount property as they were.
			if (discount >= 0.0)
			{
				String op = item.getProduct().getYourPrice().toShortString().replace(",", "");
				item.setProperty("originalprice", op);
				double originalprice = item.getProduct().getYourPrice().doubleValue();
				Money mp = new Money(originalprice);
				if (discount > 0.0 && discount < 100.0)
				{
					double percentage = discount * 0.01;
					mp = mp.multiply(1.0 - percentage);
					item.setYourPrice(mp);
					item.setProperty("discount", String.format("%.2f", discount));
				}
				else if (discount == 0.0)
				{
					item.setYourPrice(mp);
					item.setProperty("discount", null);
				}
			}
			else
			{
				item.setProperty("discount", null);
			}
			
			// The subtotal multiplies the unit price by weight for sold-by-weight items and by
			// quantity otherwise, with thousands separators stripped.
			Money price = item.getYourPrice();
			if (item.getProduct().getBoolean("soldbyweight"))
			{
				price = price.multiply(weight);
			}
			else
			{
				price = price.multiply(quantity);
			}
			item.setProperty("pricesubtotal", price.toShortString().replace(",", ""));
		}
	}
	
	public void updateShipping(MediaArchive archive, Cart cart, Order order)
	{
		Customer customer = cart.getCustomer();
		// The customer's profile supplies both the default shipping method and the free-shipping
		// cutoff.
		UserProfile userprofile = loadUserProfile(archive, customer);
		String shippingmethod = (userprofile != null) ? (String)userprofile.get("shippingmethod") : null;
		order.setProperty("defaultshippingmethod", shippingmethod);
		
		shippingmethod = (String)order.get("shippingmethod");
		String maxshippingprice = (String)order.get("shippingpricemax");
		// With no shippingpricemax on the order, shipping is 0.00.
		Money price = new Money("0.00");
		if (maxshippingprice != null && order != null)
		{
			String overriddenprice = (String)order.get("shippingprice");
			if (overriddenprice != null)
			{
				price = new Money(toDouble(overriddenprice, 0.0));
			}
			else
			{
				Money pricefactor = new Money(toDouble(maxshippingprice, -1.0));
				if (pricefactor.isNegative()) 
				{
					log.info("price factor couldn't be parsed, " + maxshippingprice + ", aborting");
					return;
				}
				// The cutoff comes from the profile's shippingrule, defaulting to 1000. E.g.
				// factor 20, cutoff 1000, subtotal 250 gives (1000 − 250) / 1000 × 20 = 15.00. A
				// subtotal at or above the cutoff keeps 0.00.
				Money cutoff = new Money(toDouble((userprofile != null) ? (String)userprofile.get("shippingrule") : null, 1000.0));
				Money subtotal = (Money) cart.getSubTotal();
				Money delta = subtotal.subtract(cutoff);
				if (delta.isNegative())
				{
					// shipping shrinks linearly as the subtotal approaches the cutoff
					double d = (cutoff.doubleValue() - subtotal.doubleValue()) / cutoff.doubleValue() * pricefactor.doubleValue();
					price = new Money(d);
				}
			}
		}
		// The same fixed-cost method goes on both cart and order, so the cart's totals include it
		// when they are copied back.
		FixedCostShippingMethod method = new FixedCostShippingMethod();
		method.setCost(price);
		cart.setShippingMethod(method);
		order.setShippingMethod(method);
		order.setProperty("shippingprice", price.toShortString().replace(",", ""));
	}
	
	public void updateTaxes(Store store, Cart cart, Order order)
	{
		// Without a shipping state the customer's existing tax rates are kept.
		String state = (order.getShippingAddress() != null) ? order.getShippingAddress().getState() : null;
		
		if (state != null)
		{
			// Tax rates go on the cart's customer before syncCartToOrder reads the cart's tax
			// figures.
			List<TaxRate> taxerates = store.getTaxRatesFor(state);
			cart.getCustomer().setTaxRates(taxerates);
		}
	}
	
	/**
	 * Must run after the item, shipping and tax updates so the order receives the recomputed
	 * values.
	 */
	public void syncCartToOrder(Cart cart, Order order)
	{
		order.setItems(cart.getItems());
		order.setSubTotal(cart.getSubTotal());
		order.setTaxes(cart.getTaxes());
		order.setTotalTax(cart.getTotalTax());
		order.setTotalShipping(cart.getTotalShipping());
		order.setTotalPrice(cart.getTotalPrice());
	}
	
	public UserProfile loadUserProfile(MediaArchive archive, Customer customer)
	{
		// The profile is looked up first by record id, then by the userid field; the result is
		// null if neither matches.
		String username = customer.getId();
		Searcher searcher = archive.getSearcher("userprofile");
		UserProfile userprofile = (UserProfile)searcher.searchById(username);
		if (userprofile == null)
		{
			userprofile = (UserProfile)searcher.searchByField("userid", username);
		}
		return userprofile;
	}
	
	/**
	 * Returns the first inventory item, in the product's order, whose window contains the date.
	 * Start is midnight of startdate, inclusive. Stop is one second before midnight after
	 * stopdate, so stopdate 5 runs through 23:59:59 that day. A missing stopdate leaves the window
	 * open-ended. Items without a startdate and a null date never match.
	 */
	public InventoryItem getInventoryItemByDate(Product inProduct, Date inDate) {
        if (inDate != null)
        {
            for(Iterator iter = inProduct.getInventoryItems().iterator(); iter.hasNext();)
            {
                InventoryItem element = (InventoryItem)iter.next();
                Date datestart = DateStorageUtil.getStorageUtil().parseFromStorage(element.getProperty("startdate"));
                Date datestop = DateStorageUtil.getStorageUtil().parseFromStorage(element.getProperty("stopdate"));
                if (datestart != null) {
                	Calendar c = Calendar.getInstance();
            		c.setTime(datestart);
            		c.set(Calendar.HOUR, 0);
            		c.set(Calendar.MINUTE, 0);
            		c.set(Calendar.SECOND, 0);
            		c.set(Calendar.HOUR_OF_DAY, 0);
                    datestart = c.getTime();
            	}
                if (datestop != null) {
                	Calendar c = Calendar.getInstance();
            		c.setTime(datestop);
            		c.set(Calendar.HOUR, 0);
            		c.set(Calendar.MINUTE, 0);
            		c.set(Calendar.SECOND, 0);
            		c.set(Calendar.HOUR_OF_DAY, 0);
                    datestop = c.getTime();
                    datestop = DateUtils.addDays(datestop, 1);
                    datestop = DateUtils.addSeconds(datestop, -1);
                }
                if ((datestart != null && (inDate.after(datestart) || inDate.equals(datestart)))
                		&& (datestop == null || inDate.before(datestop)) )
                {
                	return element;
                }
            }
        }
        return null;
    }
	
	/**
	 * Any parse failure, including a null input, yields the default instead of an exception.
	 */
	protected double toDouble(String inValue, double inDefault)
	{
		try
		{
			return Double.parseDouble(inValue);
		}
		catch (Exception e)
		{
			return inDefault;
		}
	}
	
}
