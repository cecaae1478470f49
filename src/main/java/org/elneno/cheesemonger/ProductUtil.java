package org.elneno.cheesemonger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.scripts.Script;
import org.entermediadb.scripts.ScriptManager;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.RequestUtils;
import org.elneno.money.Money;
import org.elneno.store.Cart;
import org.elneno.store.CartItem;
import org.elneno.store.InventoryItem;
import org.elneno.store.Price;
import org.elneno.store.PriceSupport;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.TaxRate;
import org.elneno.store.customer.Address;
import org.elneno.store.customer.Customer;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderSearcher;
import org.elneno.store.orders.OrderState;
import org.elneno.store.shipping.FixedCostShippingMethod;

public class ProductUtil {

	private static final Log log = LogFactory.getLog(ProductUtil.class);

	/**
	 * Wraps the order in a fresh Cart with the order's customer and items, and publishes both as
	 * the page values "cart" and "order". It then runs the catalog's updatependingorder.groovy
	 * script with the request's page map, plus a new "context" request made for the order's
	 * customer user that carries the order id as "orderid".
	 */
	public void refreshOrder(Store inStore, WebPageRequest inReq, Order inOrder) {
		ScriptManager scripts = (ScriptManager) inStore.getModuleManager().getBean("scriptManager");
		Page page = inStore.getPageManager().getPage("/" + inStore.getCatalogId() + "/events/scripts/orders/updatependingorder.groovy");
		RequestUtils utils = (RequestUtils) inStore.getModuleManager().getBean("requestUtils");
		Cart cart = new Cart();
		cart.setCurrentOrder(inOrder);
		cart.setCustomer(inOrder.getCustomer());
		cart.setItems(inOrder.getItems());
		Script reportscript = scripts.loadScript(page.getPath());
		inReq.putPageValue("cart", cart);
		inReq.putPageValue("order", inOrder);
		// The page values put above are read into the script's variables here, so they must be set
		// before this line.
		Map variableMap = inReq.getPageMap();
		WebPageRequest context = utils.createPageRequest("/" + inStore.getCatalogId() + "/events/scripts/orders/updatependingorder.groovy", inOrder.getCustomer().getUser());
		context.setRequestParameter("orderid", inOrder.getId());
		variableMap.put("context", context);
		scripts.execScript(variableMap, reportscript);
	}

	/**
	 * Returns true when the product is null or has no "price" field. Otherwise it returns whether
	 * Money parsed from the price text equals getYourPrice, as judged by Money.equals. For
	 * example, a price of "12.50" matches only when your price is also 12.50.
	 */
	public boolean validatePriceMatch(Product p) {

		if (p == null) {
			return true;
		}
		String price = p.get("price");
		if (price != null) {
			Money money = new Money(price);
			if (money.equals(p.getYourPrice())) {
				return true;
			}
			return false;
		}
		return true;
	}

	public void setWeightPricing(CartItem item) {

		// this method does full weight based pricing, not tier based pricing or any
		// other fancy kind of pricing.
		// so it assumes a base price for/of the product and then sets price and
		// related weight for the quantity ordered.

		double quantityordered = item.getQuantity();
		// "%.3f" rounds to three decimals, so 1.23456 is stored as "1.235".
		item.setProperty("quantityordered", String.format("%.3f", quantityordered));
		item.setQuantity(quantityordered);

		// todo: set the weight based on product weight
		double weight = toDouble(item.get("weight"), -1d);
		// Only the product's weight counts here, with 1 used when it is absent or unparsable. With
		// no product weight, an item of quantity 3 therefore gets weight "3.000".
		weight = toDouble(item.getProduct().get("weight"), 1d);

		weight *= quantityordered;
		item.setProperty("weight", String.format("%.3f", weight));

		double shipweight = toDouble(item.getProduct().get("shipweight"), 0d);
		// Items sold by weight ship at their computed weight. For other items the per-unit
		// shipweight (0 if absent) is multiplied by quantity, so 0.8 at quantity 2 gives "1.600".
		if (item.getProduct().getBoolean("soldbyweight")) {
			shipweight = weight;
			item.setProperty("shipweight", String.format("%.3f", shipweight));
		} else {
			shipweight *= quantityordered;
			item.setProperty("shipweight", String.format("%.3f", shipweight));
		}

		// Prices are set only when the item's SKU maps to an inventory item with a retail price;
		// otherwise your price and pricesubtotal are left as they were.
		String sku = item.getSku();
		if (sku != null) {
			InventoryItem inventory = item.getProduct().getInventoryItemBySku(sku);
			if (inventory != null) {
				Money price = inventory.getPriceSupport() != null ? inventory.getPriceSupport().getRetailPrice() : null;
				if (price != null) {
					item.setYourPrice(price);

					// Any earlier discount is dropped, since the subtotal below is the plain
					// retail price times weight or quantity. For example, 10.00 by weight 3 gives
					// 30.00.
					item.setProperty("discount", null);
					Money pricesubtotal = null;
					if (item.getProduct().getBoolean("soldbyweight")) {
						pricesubtotal = price.multiply(weight);
					} else {
						pricesubtotal = price.multiply(quantityordered);
					}

					// Grouping commas are removed so the stored subtotal stays parseable as a
					// number; "1,234.50" is stored as "1234.50".
					item.setProperty("pricesubtotal", pricesubtotal.toShortString().replace(",", ""));
				}
			}
		}
	}

	/**
	 * Uses the given id, or a draft id from the store when it is null. The order is set to pending
	 * with its state marked ok and dated now. Profile defaults are filled in before saveOrder, so
	 * the saved record already carries them. The "neworder" page value tells the page that an
	 * order was created.
	 */
	public Order createNewOrder(WebPageRequest inReq, Store inStore, OrderSearcher inSearcher, Customer inCustomer, String orderid) {

		Order target = (Order) inSearcher.createNewData();
		if (orderid != null) {
			target.setId(orderid);
		} else {
			target.setId(inStore.getUniqueDraftId());
		}
		target.setCustomer(inCustomer);
		OrderState state = inStore.getOrderState("pending");
		state.setOk(true);
		target.setOrderState(state);

		inReq.putPageValue("neworder", true);

		target.setDate(new Date());
		setDefaultOrderProperties(inStore, target);
		inStore.saveOrder(target);
		return target;
	}

	/**
	 * Returns false only when the product's supplier is found in the cached supplier data, has a
	 * christmasdeadline, and the current time is after it. An unknown supplier or a missing
	 * deadline counts as before the deadline. Date.after is strict, so the exact deadline moment
	 * still returns true.
	 */
	public boolean isBeforeDeadline(Store inStore, Product inProduct) {

		String supid = inProduct.get("suppliername");

		BaseData supplier = (BaseData) inStore.getSearcherManager().getCachedData(inStore.getCatalogId(), "supplier", supid);

		if (supplier != null) {
			Date deadline = supplier.getDate("christmasdeadline");
			if (deadline == null) {
				return true;
			}
			Date now = new Date();
			if (now.after(deadline)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks run in this order: a null product returns false; the product's alwaysopen set to true
	 * returns true; the product's openuntildate keeps it open up to and including that moment;
	 * otherwise the supplier decides. A product alwaysopen of "false" does not close the product,
	 * it only falls through to the next check. Unlike isBeforeDeadline, a missing supplier or
	 * supplier date means closed.
	 */
	public boolean canOrder(Store inStore, Product inProduct) {
		Date now = new Date();

		if (inProduct == null) {
			return false;
		}

		Object o = inProduct.getValue("alwaysopen");
		Boolean alwaysopen = o != null ? Boolean.parseBoolean(o.toString()) : null;

		o = inProduct.getValue("openuntildate");
		Date openuntildate = o != null ? (Date) o : null;

		if (alwaysopen != null && alwaysopen) {
			// alwaysopen is known to be true at this point.
			return alwaysopen;
		}

		if (openuntildate != null) {
			return !now.after(openuntildate);
		}

		// same logic as before deadline, but should probably be put into a different
		// method
		String supid = inProduct.get("suppliername");

		BaseData supplier = (BaseData) inStore.getSearcherManager().getCachedData(inStore.getCatalogId(), "supplier", supid);

		if (supplier == null) {
			return false;
		}

		o = supplier.getValue("alwaysopen");
		boolean alwaysopensup = o != null ? Boolean.parseBoolean(o.toString()) : false;
		if (alwaysopensup) {
			return true;
		}

		o = supplier.getValue("openuntildate");
		// A supplier date stored as text is treated as absent, so only a real Date value can keep
		// the supplier open.
		o = o instanceof String ? null : o;
		Date openuntildatesup = o != null ? (Date) o : null;
		if (openuntildatesup == null) {
			return false;
		} else if (!now.after(openuntildatesup)) {
			return true;
		}
		return false;
	}

	/**
	 * Same as calling the two-argument form with checkoverride false, so overridesplit is ignored.
	 */
	public ArrayList<Integer> getQuantityOptions(Product inProduct) {
		return getQuantityOptions(inProduct, false);
	}

	/**
	 * A null product gets 0 to 100. A product that is not split and has a positive unitspercase
	 * gets 81 case multiples, so 6 per case gives 0, 6, ... 480. A split product, or one with
	 * unitspercase of 0 or less, gets 0 to 100. A missing unitspercase counts as 1, giving 0 to
	 * 80.
	 */
	public ArrayList<Integer> getQuantityOptions(Product inProduct, boolean checkoverride) {
		ArrayList<Integer> quantityOptions = new ArrayList<Integer>();

		if (inProduct == null) {
			for (int i = 0; i <= 100; i++) {
				quantityOptions.add(i);
			}
			return quantityOptions;
		}

		boolean splittable = inProduct.getBoolean("split");

		// overridesplit can only turn splitting off, and only when the caller asks for it.
		if (splittable && checkoverride) {

			// if override split is true, then it is NOT splittable
			boolean overridesplit = inProduct.getBoolean("overridesplit");

			splittable = !overridesplit;
		}

		String unitsper = inProduct.get("unitspercase");// units per case
		if (unitsper != null) {
			unitsper = unitsper.trim();
		}
		// unitspercase must be a whole number; Integer.parseInt throws on any other text, such as
		// "6.0".
		int unitsPerCase = unitsper == null ? 1 : Integer.parseInt(unitsper);

		if (!splittable && unitsPerCase > 0) {

			for (int i = 0; i <= 80; i++) {
				quantityOptions.add((i * unitsPerCase));
			}
		} else {

			for (int i = 0; i <= 100; i++) {
				quantityOptions.add(i);
			}
		}
		return quantityOptions;
	}

	public int toInt(String inString, int inDefault) {
		if (inString != null && inString.indexOf(".") > -1) {
			double val = toDouble(inString, inDefault);
			return (int) val;
		}
		try {
			return Integer.parseInt(inString);
		} catch (Exception e) {
			return inDefault;
		}
	}

	public double toDouble(String inString, double inDefault) {
		if (inString != null && inString.indexOf(".") == -1) {

			int val = toInt(inString, (int) inDefault);
			return val;
		}
		try {
			return Double.parseDouble(inString);
		} catch (Exception e) {
			return inDefault;
		}
	}

	/**
	 * Stores the profile's default method on the order, and lets the order's own shippingmethod
	 * replace it. The method's price for the shipping city becomes the maximum. That maximum is
	 * scaled down as the subtotal nears the profile's cutoff, and optional insurance is added. The
	 * resulting FixedCostShippingMethod is set on the order, and on the cart when one is given.
	 */
	public void updateShipping(Store inStore, Cart cart, Order inOrder) {
		
		Customer customer = inOrder.getCustomer();

		UserProfile userprofile = inStore.getUserProfile(customer.getUserName());

		String shippingmethod = userprofile.get("shippingmethod");// full text of
																															// what we
																															// expect it
																															// to be,
																															// empty for
																															// default if more
																															// than one

		inOrder.setProperty("defaultshippingmethod", shippingmethod);

		String maxshippingprice = null;

		String selectedshippingmethod = inOrder.get("shippingmethod");// full text of
																																	// what they
																																	// chose
		if (selectedshippingmethod != null) {
			shippingmethod = selectedshippingmethod;
		}
		// get full text settings for shipping method if they exist
		Searcher shippingcharges = inStore.getSearcher("shippingcharge");

		SearchQuery query = shippingcharges.createSearchQuery();
		Address address = inOrder.getShippingAddress();
		// Without a shipping address only defaultshippingmethod has been written; the order's
		// shipping method and price stay as they were.
		if (address == null) {
			log.info("Shipping address not specified, aborting");
			return;
		}
		String city = address.getCity();
		query.addMatches("city", city);

		Iterator itr = shippingcharges.search(query).iterator();

		StringBuilder buf = new StringBuilder();
		while (itr.hasNext()) {
			Data d = (Data) itr.next();
			// When several rows match the chosen method, the last one found sets the maximum
			// price. Every row's method is still listed in shippingmethodsquery.
			if (shippingmethod != null && d.get("method").equals(shippingmethod)) {
				// found the right one
				maxshippingprice = d.get("price");
			}
			buf.append(d.get("method")).append(" ");
		}

		inOrder.setProperty("shippingmethodsquery", buf.toString());
		inOrder.setProperty("shippingpricemax", maxshippingprice);

		// shipping price orig configured below

		Money price = new Money("0.00");
		// Cost stays 0.00 when no charge row matches the chosen method.
		if (maxshippingprice != null) {
			String overriddenprice = inOrder.get("shippingprice");

			if (overriddenprice != null) {
				// A stored shippingprice wins over the computed price. This method writes
				// shippingprice at its end, so a second call reuses the first result unless
				// setDefaultOrderProperties has cleared it in between.
				price = new Money(toDouble(overriddenprice, 0));
			} else {
				Money pricefactor = new Money(toDouble(maxshippingprice, -1d));
				if (pricefactor.isNegative()) {
					// This return leaves shippingmethodsquery and shippingpricemax already
					// written, but the shipping method itself is not updated.
					log.info("Price factor couldn't be parsed: " + maxshippingprice + ", aborting");
					return;
				}
				// The cutoff is the profile's shippingrule, or 1000 when that is absent.
				Money cutoff = new Money(toDouble(userprofile.get("shippingrule"), 1000d));
				Money subtotal = inOrder.getSubTotal();
				if (subtotal == null) {
					subtotal = Money.ZERO;
				}
				Money delta = subtotal.subtract(cutoff);
				// At or above the cutoff the delta is not negative, so shipping stays 0.00.
				if (delta.isNegative()) {
					// shipping price override not set

					// relative factor
					double d = ((cutoff.doubleValue() - subtotal.doubleValue()) / cutoff.doubleValue()) * pricefactor.doubleValue();
					price = new Money(d);
				}

			}
		}

		FixedCostShippingMethod method = new FixedCostShippingMethod();

		boolean hasInsurance=false;
		
		// Insurance applies only when the test bench defines shippinginsurancepercent. The value
		// is multiplied directly, so 0.02 on a subtotal of 500 adds 10.00.
		if(inStore.getTestBench().get("shippinginsurancepercent") != null) {
			double insuranceRate = inStore.getTestBench().getDouble("shippinginsurancepercent");
			hasInsurance=Boolean.parseBoolean(userprofile.get("shippinginsurance"));
			
			if(hasInsurance && inOrder.getSubTotal() != null) {
				Money insuranceAmount = inOrder.getSubTotal().multiply(insuranceRate);
				price = price.add(insuranceAmount);
				inOrder.setProperty("insuranceamount", insuranceAmount.toShortString().replace(",",""));
			} else {
				// A stale insurance amount is cleared whenever insurance does not apply.
				inOrder.setProperty("insuranceamount", null);
			}
		}
		
		method.setCost(price);
		if (cart != null) {
			cart.setShippingMethod(method);
		}
		inOrder.setShippingMethod(method);
		inOrder.setProperty("shippingprice", price.toShortString().replace(",", ""));
	}

	/**
	 * Finds the address rows whose userprofile matches the customer id, and keeps the first
	 * "billing" and first "shipping" row, each reloaded by id. Missing rows are created. Both rows
	 * are overwritten from the profile and saved. Their properties are then copied into the
	 * customer's address objects, which are set on the order.
	 */
	public void updateCustomerAddress(Store inStore, Order order) {

		Customer customer = order.getCustomer();
		UserProfile userprofile = inStore.getUserProfile(customer.getUserName());

		// get the address for the order from the address table
		// get the addresses they have from the user profile
		// create new addresses if need be

		Searcher searcher = inStore.getSearcher("address");

		SearchQuery query = searcher.createSearchQuery();
		query.addExact("userprofile", customer.getId());

		Iterator itr = searcher.search(query).iterator();

		Data shipping = null;
		Data billing = null;

		while (itr.hasNext()) {
			Data data = (Data) itr.next();
			if ("billing".equals(data.get("name")) && billing == null) {
				billing = (Data) searcher.searchById(data.getId());
			} else if ("shipping".equals(data.get("name")) && shipping == null) {
				shipping = (Data) searcher.searchById(data.getId());
			}
		}

		if (shipping == null) {
			shipping = (Data) searcher.createNewData();
		}
		if (billing == null) {
			billing = (Data) searcher.createNewData();
		}

		shipping.setProperty("name", "shipping");
		shipping.setProperty("business", userprofile.get("business"));
		shipping.setProperty("address1", userprofile.get("address1"));
		shipping.setProperty("address2", userprofile.get("address2"));
		shipping.setProperty("city", userprofile.get("city"));
		shipping.setProperty("state", userprofile.get("state_province"));
		shipping.setProperty("zip", userprofile.get("postal_code"));
		shipping.setProperty("country", userprofile.get("country"));
		shipping.setProperty("userprofile", userprofile.getId());

		searcher.saveData(shipping, null);

		// Billing uses the profile's mailing fields when mailaddr1 is non-empty; country always
		// comes from the main country field.
		boolean usemailing = userprofile.get("mailaddr1") != null && !userprofile.get("mailaddr1").isEmpty();

		billing.setProperty("name", "billing");
		billing.setProperty("business", userprofile.get("business"));
		billing.setProperty("address1", userprofile.get(usemailing ? "mailaddr1" : "address1"));
		billing.setProperty("address2", userprofile.get(usemailing ? "mailaddr2" : "address2"));
		billing.setProperty("city", userprofile.get(usemailing ? "mailcity" : "city"));
		billing.setProperty("state", userprofile.get(usemailing ? "mailprovince" : "state_province"));
		billing.setProperty("zip", userprofile.get(usemailing ? "mailpostalcode" : "postal_code"));
		billing.setProperty("country", userprofile.get("country"));
		billing.setProperty("userprofile", userprofile.getId());

		searcher.saveData(billing, null);

		// set it
		customer.getBillingAddress().setProperties(billing.getProperties());
		customer.getShippingAddress().setProperties(shipping.getProperties());

		// updateTaxes and updateShipping later read the shipping address set here.
		order.setBillingAddress(customer.getBillingAddress());
		order.setShippingAddress(customer.getShippingAddress());

	}

	/**
	 * Addresses come first because taxes read the shipping state and shipping searches by the
	 * shipping city. setDefaultOrderProperties clears shippingprice, so updateShipping recomputes
	 * it instead of reusing an old override. The cart is null here, so only the order gets the
	 * shipping method.
	 */
	public void updateDefaults(Store inStore, Order target) {
		updateCustomerAddress(inStore, target);
		setDefaultOrderProperties(inStore, target);
		applySpecialRules(inStore, target);
		updateTaxes(inStore, target);
		updateShipping(inStore, null, target);
	}

	/**
	 * When the order names a christmasweek and the test bench has data for it, that week's
	 * shippingdate is copied onto the order, but only if the order has no shipping date yet.
	 */
	public void applySpecialRules(Store inStore, Order target) {
		// check for special order conditions
		String week = target.get("christmasweek");
		if (week != null) {
			Data weekinfo = inStore.getTestBench().getData("christmasweek", week);
			if (weekinfo != null) {
				// shipping date
				if (target.getDate("shippingdate") == null) {
					target.setValue("shippingdate", weekinfo.getValue("shippingdate"));
				}
			}
		}
	}

	/**
	 * Loads the tax rates for the shipping address's state onto the customer. With no address or
	 * no state, the customer's current rates stay unchanged.
	 */
	public void updateTaxes(Store inStore, Order target) {

		String state = target.getShippingAddress() != null ? target.getShippingAddress().getState() : null;
		if (state != null) {
			List<TaxRate> taxerates = inStore.getTaxRatesFor(state);
			target.getCustomer().setTaxRates(taxerates);
		}
	}

	/**
	 * Saves one storeorderhistory row per call, stamped with the current date. The source, product
	 * and user must not be null, since their ids are read; destination is set only when a target
	 * is given. addEmptyItems and moveOrderHistory read these rows.
	 */
	public void addOrderHistory(Store inStore, Order inSource, Order inTarget, Product inProduct, User inUser, String inAction, double inQuantity) {
		Searcher orderhistory = inStore.getSearcher("storeorderhistory");
		Data entry = (Data) orderhistory.createNewData();
		entry.setValue("source", inSource.getId());
		if (inTarget != null) {
			entry.setValue("destination", inTarget.getId());
		}
		entry.setValue("date", new Date());
		entry.setValue("product", inProduct.getId());
		entry.setValue("user", inUser.getId());
		entry.setValue("quantity", inQuantity);
		entry.setValue("action", inAction);

		orderhistory.saveData(entry);

	}

	/**
	 * For every history row whose source is this order, makes sure the product appears in the cart
	 * and in the order, adding a zero-quantity line tagged with the row's action and zero weight.
	 * If a history product cannot be found, the method returns at once, skipping the remaining
	 * rows and the cart weight reset below.
	 */
	public void addEmptyItems(Store inStore, Cart inCart, Order inOrder) {

		// make sure there are always 0 quantity items for what was recently purchased
		// get whole order history table
		// if need be, then same for cart

		HitTracker<Data> history = inStore.getSearcher("storeorderhistory").query().match("source", inOrder.getId()).search();

		for (Iterator iterator = history.iterator(); iterator.hasNext();) {
			Data item = (Data) iterator.next();
			String productid = (String) item.get("product");
			Product product = inStore.getProduct(productid);
			if (product == null) {
				return;
			}

			if (inCart != null && !inCart.containsProduct(productid)) {
				CartItem empty = new CartItem();
				empty.setProduct(product);
				empty.setQuantity(0);
				inCart.addItem(empty);
				empty.setValue("weight", 0);
				empty.setValue("action", item.getValue("action"));

			}
			if (!inOrder.containsProduct(productid)) {
				CartItem empty = new CartItem();
				empty.setProduct(product);
				empty.setQuantity(0);
				inOrder.addItem(empty);
				empty.setValue("action", item.getValue("action"));
				empty.setValue("weight", 0);
			}
		}

		if (inCart != null) {
			for (Iterator iterator = inCart.getItems().iterator(); iterator.hasNext();) {
				CartItem item = (CartItem) iterator.next();
				// Zero-quantity cart lines have their weight and shipweight set to 0.
				if (item.getQuantity() == 0) {
					item.setValue("weight", 0);
					item.setValue("shipweight", 0);
				}
			}
		}

		return;
	}

	/**
	 * Sets percent surcharging for a paymentterm
	 *
	 * @param archive
	 * @param order
	 * @param field
	 * @param value
	 */
	public void updateTerms(MediaArchive archive, Order order, String field, String value) {
		order.setProperty("paymentterms", value);

		double surcharge = -1;

		if (value != null) {
			Data terms = archive.getData("paymentterm", value);
			if (terms != null && terms.getName().toLowerCase().contains("surcharge")) {

				String termsname = terms.getName().toLowerCase();
				int last = termsname.indexOf("surcharge");
				String substring = termsname.substring(0, last);
				String[] toks = substring.split(" ");
				for (String tok : toks) {
					if (tok.contains("%")) {
						String number = tok.replace("%", "").trim();
						double d = toDouble(number, -1d);
						if (d > 0) {
							surcharge = d / 100;
							break;
						}
					}
				}
			}
		}

		if (surcharge > 0) {
			order.setProperty("percentsurchargesubtotal", String.format("%.3f", surcharge));
		} else {
			order.setProperty("percentsurchargesubtotal", null);
		}
	}

	/**
	 * When the order has no customer, one is built from the user named in the order's customer
	 * field. The profile is looked up by id and then by its userid field; if neither is found, the
	 * method logs and returns without changing the order further. Otherwise the profile's shipping
	 * method, terms and shipping rule overwrite the order's values, even with null. The surcharge
	 * is recomputed, any shipping price override is cleared, and the customer's contact fields are
	 * filled in.
	 */
	public void setDefaultOrderProperties(Store inStore, Order order) {

		// set the default order properties from the user profile settings - also set
		// the customer details from the profile

		Customer customer = order.getCustomer();

		// Check if customer set customer details
		if (customer == null) {
			customer = new Customer(inStore.getUserManager().getUser(order.get("customer")));
			order.setCustomer(customer);
		}

		String username = customer.getId();

		Searcher searcher = inStore.getSearcher("userprofile");
		UserProfile userprofile = (UserProfile) searcher.searchById(username);

		if (userprofile == null) {
			userprofile = (UserProfile) searcher.searchByField("userid", username);
		}
		if (userprofile == null) {
			log.info("userprofile cannot be found for " + username + ", aborting");
			return;
		}
		String defaultshippingmethod = userprofile.get("shippingmethod");// full text
																																			// of
																																			// what
																																			// we
																																			// expect
																																			// it to
																																			// be,
																																			// empty
																																			// for
																																			// default
																																			// if
																																			// more
																																			// than
																																			// one

		String defaultterms = userprofile.get("paymentterms");

		String shippingrule = userprofile.get("shippingrule");

		// Any shipping method chosen on the order is replaced by the profile's method, which is
		// what updateShipping later reads.
		order.setProperty("shippingmethod", defaultshippingmethod);
		order.setProperty("paymentterms", defaultterms);
		order.setProperty("shippingrule", shippingrule);

		double surcharge = -1;

		// Parses the surcharge the same way as updateTerms, but looks up the term through the
		// store.
		if (defaultterms != null) {
			Data terms = inStore.getData("paymentterm", defaultterms);
			if (terms != null && terms.getName().toLowerCase().contains("surcharge")) {

				String termsname = terms.getName().toLowerCase();
				int last = termsname.indexOf("surcharge");
				String substring = termsname.substring(0, last);
				String[] toks = substring.split(" ");
				for (String tok : toks) {
					if (tok.contains("%")) {
						String number = tok.replace("%", "").trim();
						double d = toDouble(number, -1d);
						if (d > 0) {
							surcharge = d / 100;
							break;
						}
					}
				}
			}
		}

		if (surcharge > 0) {
			order.setProperty("percentsurchargesubtotal", String.format("%.3f", surcharge));
		} else {
			order.setProperty("percentsurchargesubtotal", null);
		}

		// Clearing this makes the next updateShipping compute the price from the charge table
		// instead of treating an old value as an override.
		order.setProperty("shippingprice", null);

		customer.setCompany(userprofile.get("business"));
		customer.setPhone1(userprofile.get("phone"));
		customer.setEmail(userprofile.get("email"));
		customer.setFirstName(userprofile.get("firstName"));
		customer.setLastName(userprofile.get("lastName"));
		customer.setFax(userprofile.get("fax"));
		customer.setName(userprofile.get("screenname"));

		order.setProperty("emailaccountspayable", userprofile.get("emailaccountspayable"));
	}

	/**
	 * Rewrites every history row that has oldId as its source or as its destination to point at
	 * newId, and saves them in one call. Any exception is printed and swallowed, so the caller is
	 * not told when the move fails.
	 */
	public void moveOrderHistory(Store inStore, String oldId, String newId) {
		try {
			Searcher orderHistorySearcher = inStore.getSearcher("storeorderhistory");
			ArrayList updates = new ArrayList();
			SearchQuery sourceQuery = orderHistorySearcher.createSearchQuery();
			sourceQuery.addExact("source", oldId);
			HitTracker sourceResults = orderHistorySearcher.search(sourceQuery);
			Iterator iterator = sourceResults.iterator();

			while(iterator.hasNext()) {
				Data record = (Data)iterator.next();
				record.setValue("source", newId);
				updates.add(record);
			}

			SearchQuery destinationQuery = orderHistorySearcher.createSearchQuery();
			destinationQuery.addExact("destination", oldId);
			HitTracker destinationResults = orderHistorySearcher.search(destinationQuery);
			Iterator iterator1 = destinationResults.iterator();

			while(iterator1.hasNext()) {
				Data record = (Data)iterator1.next();
				record.setValue("destination", newId);
				updates.add(record);
			}

			orderHistorySearcher.saveAllData(updates, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Builds up to three dated price items: a holiday price with its window, a future price
	 * open-ended from its start date, and the retail price from createdon (or now) until the
	 * future start. SKUs follow list position, so a product "p1" with holiday and retail prices
	 * gets "p1-01" and "p1-02". Each item has one tier at quantity 1, stock 1000, and the
	 * product's weight and listed size.
	 */
	public List<InventoryItem> createInventoryItems(
			Product product,
			boolean replace
			) {
		
		if(product == null) {
			return new ArrayList<InventoryItem>();
		}

		if(replace) {
			product.clearItems();
		}
	
		List<InventoryItem> list = new ArrayList<InventoryItem>();
		Money wholesale = new Money(toDouble(product.get("purchaseprice"), -1));
		Money xwholesale = new Money(toDouble(product.get("xpurchaseprice"), -1));
		Money fwholesale = new Money(toDouble(product.get("futurepurchaseprice"), -1));

		// When replace is true, clearItems has already run before this early return, and
		// setInventoryItems is not reached.
		if(wholesale.isNegative()) {
			// product must be entered properly!!
			return list;
		}
		// The holiday and future purchase prices fall back to purchaseprice when they are absent
		// or unparsable.
		if(xwholesale.isNegative()) {
			xwholesale = wholesale;
		}
		if(fwholesale.isNegative()) {
			fwholesale = wholesale;
		}
		
		Money retail = new Money(toDouble(product.get("price"), -1));
		Money future = new Money(toDouble(product.get("futureprice"), -1));
		Money xmas = new Money(toDouble(product.get("xmasprice"), -1));
		
		
		Date current = DateStorageUtil.getStorageUtil().parseFromStorage(product.get("createdon"));
		if(current == null) {
			current = new Date();
		}
		Date futuredate = DateStorageUtil.getStorageUtil().parseFromStorage(product.get("futurepricestart"));
		Date xmasstart = DateStorageUtil.getStorageUtil().parseFromStorage(product.get("xmaspricestart"));
		Date xmasstop = DateStorageUtil.getStorageUtil().parseFromStorage(product.get("xmaspricestop"));
		
		if(xmasstart == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Calendar.set leaves milliseconds unchanged, so the default window start of 1
			// November this year keeps the current time's milliseconds.
			cal.set(cal.get(Calendar.YEAR), Calendar.NOVEMBER, 1, 0, 0, 0);
			xmasstart = cal.getTime();
		}

		if(xmasstop == null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Month 0 is January, so the default window ends on 1 January of next year.
			cal.set(cal.get(Calendar.YEAR) + 1, 0, 1, 0, 0, 0);
			xmasstop = cal.getTime();
		}

		
		// Both window dates are non-null by this point, so only the holiday price decides whether
		// this item is added.
		if(!xmas.isNegative() && xmasstart != null && xmasstop != null) {
			int inx = list.size() +1;
			String sku = product.getId() + "-0" + inx;
			InventoryItem item = new InventoryItem(sku);
			Price price = new Price(xmas);
			price.setWholesalePrice(xwholesale);
			PriceSupport pricing = new PriceSupport();
			pricing.addTierPrice(1, price);
			item.setPriceSupport(pricing);
			item.setQuantityInStock(1000);
			item.setWeight(toDouble(product.get("weight"), 0));
			item.setSize(product.get("listedsize"));
			item.addProperty("startdate", DateStorageUtil.getStorageUtil().formatForStorage(xmasstart));
			item.addProperty("stopdate", DateStorageUtil.getStorageUtil().formatForStorage(xmasstop));
			list.add(item);
		}

		if(!future.isNegative() && futuredate != null) {
			// add the future price starting at the future date
			int inx = list.size() +1;
			String sku = product.getId() + "-0" + inx;
			InventoryItem item = new InventoryItem(sku);
			Price price = new Price(future);
			price.setWholesalePrice(fwholesale);
			PriceSupport pricing = new PriceSupport();
			pricing.addTierPrice(1, price);
			item.setPriceSupport(pricing);
			item.setQuantityInStock(1000);
			item.setWeight(toDouble(product.get("weight"), 0));
			item.setSize(product.get("listedsize"));
			item.addProperty("startdate", DateStorageUtil.getStorageUtil().formatForStorage(futuredate));
			item.addProperty("stopdate", null);
			list.add(item);
		}

		
		// I can set the price tiers etc here too if need be
		
		if(!retail.isNegative()) {
			// Add the retail price for right now
			int inx = list.size() +1;
			String sku = product.getId() + "-0" + inx;
			InventoryItem item = new InventoryItem(sku);
			Price price = new Price(retail);
			price.setWholesalePrice(wholesale);
			PriceSupport pricing = new PriceSupport();
			pricing.addTierPrice(1, price);
			item.setPriceSupport(pricing);
			item.setQuantityInStock(1000);
			item.setWeight(toDouble(product.get("weight"), 0));
			item.setSize(product.get("listedsize"));
			item.addProperty("startdate", DateStorageUtil.getStorageUtil().formatForStorage(current));
			// The retail item stops when the future price starts, so the two never overlap.
			if(futuredate != null) {
				item.addProperty("stopdate", DateStorageUtil.getStorageUtil().formatForStorage(futuredate));
			} else {
				item.addProperty("stopdate", null);
			}
			list.add(item);
	
		}
		product.setInventoryItems(list);

		return list;
	}

}
