/*
 * Keeps an order as a storeOrder record whose values are the stored form, with typed fields
 * (items, totals, taxes, addresses, state, customer) acting as caches over them. Each getter fills
 * its field from the values the first time it is asked, and setters replace the field. storeValues
 * writes every field back into the values, so changes made through setters reach the record only
 * once it has run before saving. The store must be set before items, customer or taxes are first
 * read, because products, customers and tax rates are looked up through it; without it, items get
 * bare products and the customer stays null.
 */
package org.elneno.store.orders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.elneno.money.Money;
import org.elneno.store.Cart;
import org.elneno.store.CartItem;
import org.elneno.store.PaymentMethod;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.TaxRate;
import org.elneno.store.customer.Address;
import org.elneno.store.customer.Customer;
import org.elneno.store.shipping.ShippingMethod;
import org.openedit.data.BaseData;

/**
 * An order: the items a customer bought, its totals and its state. As a record of the storeOrder
 * searcher it keeps these in its values (see storeValues), and reads them back from there when
 * first asked.
 */
public class Order extends BaseData
{
	protected Store fieldStore;
	protected List<CartItem> fieldItems;
	protected Money fieldSubTotal;
	protected Money fieldTotalPrice;
	protected Money fieldTotalTax;
	protected Money fieldTotalShipping;
	protected Map<TaxRate, Money> fieldTaxes;
	protected OrderState fieldOrderState;
	protected Customer fieldCustomer;
	protected Cart fieldCart;
	protected Address fieldShippingAddress;
	protected Address fieldBillingAddress;
	protected ShippingMethod fieldShippingMethod;

	public Store getStore()
	{
		return fieldStore;
	}

	public void setStore(Store inStore)
	{
		fieldStore = inStore;
	}

	public List<CartItem> getItems()
	{
		// Read from the stored items once; later changes to the items value are not seen, and a
		// value that is not a collection gives an empty list.
		if (fieldItems == null)
		{
			fieldItems = new ArrayList<CartItem>();
			Object stored = getValue("items");
			if (stored instanceof Collection)
			{
				for (Object one : (Collection) stored)
				{
					fieldItems.add(toItem((Map) one));
				}
			}
		}
		return fieldItems;
	}

	public void setItems(List inItems)
	{
		fieldItems = inItems == null ? new ArrayList<CartItem>() : inItems;
	}

	/** The items by product name, then product id. */
	public List<CartItem> getItemsSorted()
	{
		List<CartItem> sorted = new ArrayList<CartItem>(getItems());
		// A missing product or name sorts as the empty text, so such items come first; equal names
		// are ordered by product id.
		sorted.sort(Comparator.comparing((CartItem item) -> item.getProduct() == null || item.getProduct().getName() == null ? "" : item.getProduct().getName())
				.thenComparing(item -> item.getProduct() == null || item.getProduct().getId() == null ? "" : item.getProduct().getId()));
		return sorted;
	}

	public Collection<CartItem> getNonZeroItems()
	{
		List<CartItem> items = new ArrayList<CartItem>();
		for (CartItem item : getItems())
		{
			// Quantity is a double, so only exactly zero is dropped and negative quantities stay.
			if (item.getQuantity() != 0)
			{
				items.add(item);
			}
		}
		return items;
	}

	public void addItem(CartItem inItem)
	{
		getItems().add(inItem);
	}

	public void removeItem(CartItem inItem)
	{
		getItems().remove(inItem);
	}

	public CartItem getCartItemByProductID(String inProductId)
	{
		for (CartItem item : getItems())
		{
			// The first matching item wins, and a null id never matches.
			if (item.getProduct() != null && inProductId != null && inProductId.equals(item.getProduct().getId()))
			{
				return item;
			}
		}
		return null;
	}

	public boolean containsProduct(String inProductId)
	{
		return getCartItemByProductID(inProductId) != null;
	}

	/** A cart of this order's customer and items, made when first asked for. */
	public Cart getCart()
	{
		if (fieldCart == null)
		{
			// Made once from the customer, items and shipping method held at that moment, then
			// cached until setCart replaces it.
			fieldCart = new Cart();
			fieldCart.setCurrentOrder(this);
			fieldCart.setCustomer(getCustomer());
			fieldCart.setItems(getItems());
			fieldCart.setShippingMethod(getShippingMethod());
		}
		return fieldCart;
	}

	public void setCart(Cart inCart)
	{
		fieldCart = inCart;
	}

	public Customer getCustomer()
	{
		// A failed lookup is not cached, so each call retries it while the customer value and the
		// store are set.
		if (fieldCustomer == null && get("customer") != null && getStore() != null)
		{
			fieldCustomer = getStore().getCustomerArchive().getCustomer(get("customer"));
		}
		return fieldCustomer;
	}

	public void setCustomer(Customer inCustomer)
	{
		fieldCustomer = inCustomer;
	}

	/** The order's own shipping address, else its customer's. */
	public Address getShippingAddress()
	{
		if (fieldShippingAddress == null)
		{
			// readAddress gives null when no shipping- values are stored, so the read is retried
			// on each call.
			fieldShippingAddress = readAddress("shipping-");
		}
		if (fieldShippingAddress == null && getCustomer() != null)
		{
			// The customer's address is returned but not put into the field; storeValues later
			// writes it into this order's values.
			return getCustomer().getShippingAddress();
		}
		return fieldShippingAddress;
	}

	public void setShippingAddress(Address inAddress)
	{
		fieldShippingAddress = inAddress;
	}

	/** The order's own billing address, else its customer's. */
	public Address getBillingAddress()
	{
		if (fieldBillingAddress == null)
		{
			fieldBillingAddress = readAddress("billing-");
		}
		if (fieldBillingAddress == null && getCustomer() != null)
		{
			return getCustomer().getBillingAddress();
		}
		return fieldBillingAddress;
	}

	public void setBillingAddress(Address inAddress)
	{
		fieldBillingAddress = inAddress;
	}

	public ShippingMethod getShippingMethod()
	{
		return fieldShippingMethod;
	}

	public void setShippingMethod(ShippingMethod inMethod)
	{
		fieldShippingMethod = inMethod;
	}

	public OrderState getOrderState()
	{
		if (fieldOrderState == null && get("orderstatus") != null)
		{
			// Built once from the stored orderstatus id until setOrderState replaces it.
			fieldOrderState = new OrderState(get("orderstatus"));
		}
		return fieldOrderState;
	}

	public void setOrderState(OrderState inState)
	{
		fieldOrderState = inState;
	}

	public PaymentMethod getPaymentMethod()
	{
		// Creates a new object on each call from the stored paymentmethod, which may be null.
		return new PaymentMethod(get("paymentmethod"));
	}

	public void setDate(Date inDate)
	{
		setValue("orderdate", inDate);
	}

	public Money getSubTotal()
	{
		if (fieldSubTotal == null)
		{
			// readMoney gives zero when nothing is stored, so this getter and the other total
			// getters never return null.
			fieldSubTotal = readMoney("subtotal");
		}
		return fieldSubTotal;
	}

	public void setSubTotal(Money inMoney)
	{
		fieldSubTotal = inMoney;
	}

	public Money getTotalPrice()
	{
		if (fieldTotalPrice == null)
		{
			fieldTotalPrice = readMoney("totalprice");
		}
		return fieldTotalPrice;
	}

	public void setTotalPrice(Money inMoney)
	{
		fieldTotalPrice = inMoney;
	}

	public Money getTotalTax()
	{
		if (fieldTotalTax == null)
		{
			fieldTotalTax = readMoney("totaltax");
		}
		return fieldTotalTax;
	}

	public void setTotalTax(Money inMoney)
	{
		fieldTotalTax = inMoney;
	}

	public Money getTax()
	{
		return getTotalTax();
	}

	public Money getTotalShipping()
	{
		if (fieldTotalShipping == null)
		{
			fieldTotalShipping = readMoney("totalshipping");
		}
		return fieldTotalShipping;
	}

	public void setTotalShipping(Money inMoney)
	{
		fieldTotalShipping = inMoney;
	}

	/** The insurance in the shipping ("insuranceamount"), else zero. */
	public Money getInsurance()
	{
		// Read from the values on each call, not cached.
		return readMoney("insuranceamount");
	}

	public Money getShippingWithoutInsurance()
	{
		// Shipping of 12.00 with insurance of 2.00 gives 10.00.
		return getTotalShipping().subtract(getInsurance());
	}

	/** The surcharge of the payment terms ("percentsurchargesubtotal" of the subtotal), or null when there is none. */
	public Money getSurcharge()
	{
		Double percent = getDouble("percentsurchargesubtotal");
		// A subtotal of 100.00 and a stored 0.03 give 3.00.
		return percent == null ? null : getSubTotal().multiply(percent);
	}

	public Map<TaxRate, Money> getTaxes()
	{
		if (fieldTaxes == null)
		{
			fieldTaxes = new LinkedHashMap<TaxRate, Money>();
			Object stored = getValue("taxes");
			if (stored instanceof Map)
			{
				for (Iterator iterator = ((Map) stored).entrySet().iterator(); iterator.hasNext();)
				{
					Map.Entry entry = (Map.Entry) iterator.next();
					// Stored keys are tax rate ids and the values are amounts as text. The linked
					// map keeps their stored order, and since rates compare by id, equal ids
					// collapse to one entry.
					fieldTaxes.put(toTaxRate(String.valueOf(entry.getKey())), new Money(String.valueOf(entry.getValue())));
				}
			}
		}
		return fieldTaxes;
	}

	public void setTaxes(Map<TaxRate, Money> inTaxes)
	{
		fieldTaxes = inTaxes;
	}

	/**
	 * Writes what the order holds into its values, as the storeOrder searcher keeps them: "items"
	 * (product, sku, quantity, yourprice, wholesaleprice and the item's values), "product" (the
	 * product ids), "customer", "orderstatus", the totals, "taxes" (rate id to amount) and the
	 * addresses as "shipping-<value>" and "billing-<value>".
	 */
	public void storeValues()
	{
		List<Map> items = new ArrayList<Map>();
		List<String> products = new ArrayList<String>();
		// Each item becomes a plain map that toItem can read back.
		for (CartItem item : getItems())
		{
			Map map = new HashMap();
			map.put("product", item.getProduct() == null ? null : item.getProduct().getId());
			map.put("sku", item.getSku());
			map.put("quantity", item.getQuantity());
			map.put("yourprice", text(item.getYourPrice()));
			map.put("wholesaleprice", text(item.getWholesalePrice()));
			map.put("values", new HashMap(item.getProperties()));
			items.add(map);
			// Product ids are kept once in first-seen order, so items for a, b, a give [a, b].
			if (item.getProduct() != null && !products.contains(item.getProduct().getId()))
			{
				products.add(item.getProduct().getId());
			}
		}
		setValue("items", items);
		setValue("product", products);
		// Customer and status are written only when known, so absent ones leave any stored value
		// in place.
		if (getCustomer() != null)
		{
			setValue("customer", getCustomer().getId());
		}
		if (getOrderState() != null)
		{
			setValue("orderstatus", getOrderState().getId());
		}
		// Calling the getters here loads any total not set yet from the values, or as zero, before
		// writing it back.
		setValue("subtotal", text(getSubTotal()));
		setValue("totalprice", text(getTotalPrice()));
		setValue("totaltax", text(getTotalTax()));
		setValue("totalshipping", text(getTotalShipping()));
		Map<String, String> taxes = new LinkedHashMap<String, String>();
		for (Map.Entry<TaxRate, Money> tax : getTaxes().entrySet())
		{
			taxes.put(tax.getKey().getId(), text(tax.getValue()));
		}
		setValue("taxes", taxes);
		// When the order has no address of its own the customer's is used, so the customer's
		// address gets copied into the order's values.
		writeAddress("shipping-", getShippingAddress());
		writeAddress("billing-", getBillingAddress());
	}

	protected CartItem toItem(Map inMap)
	{
		CartItem item = new CartItem();
		String productid = (String) inMap.get("product");
		// Without a store or a found product, a bare Product holding only the id is used, so each
		// item has a product.
		Product product = getStore() == null || productid == null ? null : getStore().getProduct(productid);
		if (product == null)
		{
			product = new Product();
			product.setId(productid);
		}
		item.setProduct(product);
		if (inMap.get("sku") != null)
		{
			item.setInventoryItem(product.getInventoryItemBySku((String) inMap.get("sku")));
			item.setProperty("sku", (String) inMap.get("sku"));
		}
		Map values = (Map) inMap.get("values");
		if (values != null)
		{
			item.setProperties(values);
		}
		// Quantity is stored as a Number, and a missing one reads as 0.
		item.setQuantity(inMap.get("quantity") == null ? 0 : ((Number) inMap.get("quantity")).doubleValue());
		if (inMap.get("yourprice") != null)
		{
			item.setYourPrice(new Money((String) inMap.get("yourprice")));
		}
		if (inMap.get("wholesaleprice") != null)
		{
			item.setWholesalePrice(new Money((String) inMap.get("wholesaleprice")));
		}
		return item;
	}

	protected TaxRate toTaxRate(String inId)
	{
		TaxRate rate = new TaxRate();
		// An id with no taxrate row gives a rate with only its id; the id is set last, so it is
		// always the stored key.
		if (getStore() != null && getStore().getData("taxrate", inId) != null)
		{
			rate.setProperties(getStore().getData("taxrate", inId).getProperties());
		}
		rate.setId(inId);
		return rate;
	}

	protected Address readAddress(String inPrefix)
	{
		Address address = null;
		for (Object key : new ArrayList(getProperties().keySet()))
		{
			// Each key with the prefix is stripped into the address, so shipping-city becomes
			// city; with no such keys the result is null.
			if (String.valueOf(key).startsWith(inPrefix))
			{
				address = address == null ? new Address() : address;
				address.setValue(String.valueOf(key).substring(inPrefix.length()), getValue(String.valueOf(key)));
			}
		}
		return address;
	}

	protected void writeAddress(String inPrefix, Address inAddress)
	{
		if (inAddress == null)
		{
			return;
		}
		for (Object key : inAddress.getProperties().keySet())
		{
			// Works as the reverse of readAddress, so city is written as shipping-city. Prefixed
			// values whose keys are no longer in the address stay as they were.
			setValue(inPrefix + key, inAddress.getValue(String.valueOf(key)));
		}
	}

	protected Money readMoney(String inKey)
	{
		String value = get(inKey);
		return value == null ? Money.ZERO : new Money(value);
	}

	protected String text(Money inMoney)
	{
		// Grouping commas are dropped from the text, so 1,234.50 would be stored as 1234.50.
		return inMoney == null ? null : inMoney.toShortString().replace(",", "");
	}
}
