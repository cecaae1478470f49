/*
 * Keeps its inventory items in two forms: the stored value "inventoryitems", a list of plain maps,
 * and a list of InventoryItem objects built from it on the first getInventoryItems call.
 * toInventoryItem and toMap convert between the two forms, and setInventoryItems writes both at
 * once. Changes made to items got from getInventoryItems stay in the objects only, until
 * setInventoryItems stores them again.
 */
package org.elneno.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elneno.money.Money;
import org.openedit.data.BaseData;
import org.openedit.util.DateStorageUtil;

/**
 * A product of the store; class products list their classes in "classlist". Its inventory items
 * are kept in its value "inventoryitems", one map each (sku, instock, weight, size, properties,
 * and prices: quantity, retail, wholesale).
 */
public class Product extends BaseData
{
	protected List<InventoryItem> fieldInventoryItems;

	public List<InventoryItem> getInventoryItems()
	{
		// The list is read once and then kept; a stored value that is not a collection gives an
		// empty list, which is kept as well.
		if (fieldInventoryItems == null)
		{
			fieldInventoryItems = new ArrayList<InventoryItem>();
			Object stored = getValue("inventoryitems");
			if (stored instanceof Collection)
			{
				for (Object one : (Collection) stored)
				{
					fieldInventoryItems.add(toInventoryItem((Map) one));
				}
			}
		}
		return fieldInventoryItems;
	}

	public void setInventoryItems(List<InventoryItem> inItems)
	{
		// Copies the given list and points each item back at this product before storing its map.
		fieldInventoryItems = new ArrayList<InventoryItem>(inItems);
		List<Map> stored = new ArrayList<Map>();
		for (InventoryItem item : fieldInventoryItems)
		{
			item.setProduct(this);
			stored.add(toMap(item));
		}
		setValue("inventoryitems", stored);
	}

	public void clearItems()
	{
		setInventoryItems(new ArrayList<InventoryItem>());
	}

	public InventoryItem getInventoryItemBySku(String inSku)
	{
		for (InventoryItem item : getInventoryItems())
		{
			if (inSku != null && inSku.equals(item.getSku()))
			{
				return item;
			}
		}
		return null;
	}

	/**
	 * The price of the first inventory item that has one and is valid today (from its "startdate" to its
	 * "stopdate", where set), else the value "price"; -1 (missing) when it has none.
	 */
	public Money getYourPrice()
	{
		Date now = new Date();
		for (InventoryItem item : getInventoryItems())
		{
			// An item counts from its startdate on, up to just before its stopdate: a start of
			// yesterday and a stop of tomorrow qualify, while a stop equal to now does not.
			Date start = DateStorageUtil.getStorageUtil().parseFromStorage(item.getProperty("startdate"));
			Date stop = DateStorageUtil.getStorageUtil().parseFromStorage(item.getProperty("stopdate"));
			// item.getYourPrice is the retail price of the tier that quantity one reaches, else of
			// the lowest tier; items without price tiers are skipped.
			if (item.getYourPrice() != null && (start == null || !start.after(now)) && (stop == null || stop.after(now)))
			{
				return item.getYourPrice();
			}
		}
		String price = get("price");
		// A missing "price" gives -1.00; one that is not a number throws NumberFormatException.
		return new Money(price == null ? -1 : Double.parseDouble(price));
	}

	/** The shipping method this product ships by on its own, if any. */
	public String getShippingMethodId()
	{
		return get("shippingmethod");
	}

	public boolean isCoupon()
	{
		return getBoolean("coupon");
	}

	protected Map toMap(InventoryItem inItem)
	{
		Map map = new HashMap();
		map.put("sku", inItem.getSku());
		map.put("instock", inItem.getQuantityInStock());
		map.put("weight", inItem.getWeight());
		map.put("size", inItem.getSize());
		// The properties are copied, so the stored map doesn't follow later changes to the item.
		map.put("properties", new HashMap(inItem.getProperties()));
		List prices = new ArrayList();
		if (inItem.getPriceSupport() != null)
		{
			for (Map.Entry<Integer, Price> tier : inItem.getPriceSupport().getTiers().entrySet())
			{
				Map price = new HashMap();
				price.put("quantity", tier.getKey());
				// Prices are stored as text without separators, e.g. 1234.5 as "1234.50"; a
				// missing wholesale price is stored as null.
				price.put("retail", text(tier.getValue().getRetailPrice()));
				price.put("wholesale", text(tier.getValue().getWholesalePrice()));
				prices.add(price);
			}
		}
		map.put("prices", prices);
		return map;
	}

	protected InventoryItem toInventoryItem(Map inMap)
	{
		InventoryItem item = new InventoryItem((String) inMap.get("sku"));
		item.setProduct(this);
		// A missing instock or weight reads as 0, and any Number type is accepted.
		item.setQuantityInStock(inMap.get("instock") == null ? 0 : ((Number) inMap.get("instock")).intValue());
		item.setWeight(inMap.get("weight") == null ? 0 : ((Number) inMap.get("weight")).doubleValue());
		item.setSize((String) inMap.get("size"));
		Map properties = (Map) inMap.get("properties");
		if (properties != null)
		{
			for (Iterator iterator = properties.entrySet().iterator(); iterator.hasNext();)
			{
				Map.Entry entry = (Map.Entry) iterator.next();
				// Values become text, and null values are dropped by addProperty.
				item.addProperty(String.valueOf(entry.getKey()), entry.getValue() == null ? null : String.valueOf(entry.getValue()));
			}
		}
		Collection prices = (Collection) inMap.get("prices");
		if (prices != null && !prices.isEmpty())
		{
			PriceSupport support = new PriceSupport();
			for (Object one : prices)
			{
				Map tier = (Map) one;
				// A missing retail text reads as 0.00 through Money's empty-text rule; each price
				// map needs a number under "quantity".
				Price price = new Price(new Money((String) tier.get("retail")));
				if (tier.get("wholesale") != null)
				{
					price.setWholesalePrice(new Money((String) tier.get("wholesale")));
				}
				support.addTierPrice(((Number) tier.get("quantity")).intValue(), price);
			}
			item.setPriceSupport(support);
		}
		return item;
	}

	protected String text(Money inMoney)
	{
		// Null stays null, so a missing wholesale price is still missing when read back.
		return inMoney == null ? null : inMoney.toShortString().replace(",", "");
	}
}
