/*
 * Boots a TestFixture web server on a copied webapp that holds one customer, alice, with a
 * shipping rule of 1000, an Ontario shipping address and a 13% HST rate. The tests then render
 * store pages in-process and check both their text output and the saved orders. The helpers create
 * products with inventory, build orders from "product:quantity" specs and render a page with
 * parameters into a string. @BeforeEach gives each test a fresh folder and server.
 */
package org.elneno.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;

import org.elneno.TestWebapp;
import org.elneno.store.orders.Order;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.TestFixture;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.RequestUtils;

/** The store pages reprice orders, offer shipping methods and expand catalog links. */
class StoreJobsTest
{
	/**
	 * Milliseconds in a day, used to place ship dates and price-change dates whole days from now.
	 */
	static final long DAY = 24L * 3600 * 1000;

	@TempDir
	Path folder;
	WebServer server;
	Store store;

	@BeforeEach
	void boot() throws Exception
	{
		// These data files are written before the fixture is created.
		Path data = TestWebapp.copy(folder).resolve("WEB-INF/data/elneno/system");
		Files.writeString(data.resolve("user.json"), "[{\"id\":\"alice\"}]");
		// The shipping rule 1000 is the figure used in the edit-order test's shipping formula.
		Files.writeString(data.resolve("userprofile.json"), "[{\"id\":\"alice\",\"shippingrule\":\"1000\"}]");
		Files.writeString(data.resolve("address.json"), "[{\"id\":\"a1\",\"name\":\"shipping\",\"userprofile\":\"alice\",\"city\":\"Ottawa\",\"state\":\"ON\"}]");
		// The rate's state ON matches alice's address, so HST applies to her taxed items.
		Files.writeString(data.resolve("taxrate.json"), "[{\"id\":\"hst\",\"name\":\"HST\",\"state\":\"ON\",\"rate\":\"0.13\"}]");
		TestFixture fixture = new TestFixture();
		fixture.setRootPath(folder.resolve("webapp").toString());
		server = fixture.getWebServer();
		store = (Store) server.getModuleManager().getBean("elneno/system", "store");
	}

	String get(String inPath, String... inParams)
	{
		// Builds the request through the requestUtils bean, sends its output to a StringWriter and
		// renders it with the engine. Parameters come in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		WebPageRequest req = ((RequestUtils) server.getModuleManager().getBean("requestUtils")).createPageRequest(inPath, null);
		for (int i = 0; i < inParams.length; i += 2)
		{
			req.setRequestParameter(inParams[i], inParams[i + 1]);
		}
		StringWriter out = new StringWriter();
		req.setWriter(out);
		server.getOpenEditEngine().beginRender(req);
		return out.toString();
	}

	Product product(String inId, String... inValues)
	{
		Product product = (Product) store.getProductSearcher().createNewData();
		product.setId(inId);
		product.setName(inId);
		for (int i = 0; i < inValues.length; i += 2)
		{
			product.setValue(inValues[i], inValues[i + 1]);
		}
		// Inventory items are created before the product is saved; values are name/value pairs as
		// in get.
		store.getProductUtil().createInventoryItems(product, true);
		store.getProductSearcher().saveData(product);
		return product;
	}

	/** Each item is "product:quantity", then any "key=value" of the item. */
	Order order(String inId, Date inShips, String... inItems)
	{
		Order order = (Order) store.getOrderSearcher().createNewData();
		order.setId(inId);
		order.setValue("customer", "alice");
		// Every order gets a shipping price ceiling of 20, which is the multiplier in the shipping
		// formula.
		order.setValue("shippingpricemax", "20");
		order.setValue("shippingdate", DateStorageUtil.getStorageUtil().formatForStorage(inShips));
		for (String spec : inItems)
		{
			// Splitting on ':' or '=' turns "cheddar:4:discount=20" into cheddar, 4, discount, 20.
			// A spec without a property gives two parts and sets no item property.
			String[] parts = spec.split("[:=]");
			CartItem item = new CartItem();
			item.setProduct(store.getProduct(parts[0]));
			item.setQuantity(Double.parseDouble(parts[1]));
			if (parts.length > 2)
			{
				item.setProperty(parts[2], parts[3]);
			}
			order.addItem(item);
		}
		store.saveOrder(order);
		return order;
	}

	@Test
	void editOrderRepricesAndSavesTheOrder()
	{
		product("cheddar", "price", "10.00", "purchaseprice", "6.00", "istaxed", "true", "shipweight", "0.5");
		product("brie", "price", "3.00", "purchaseprice", "2.00", "soldbyweight", "true");
		order("o1", new Date(), "cheddar:4:discount=20", "brie:1:weight=1.5");

		String page = get("/elneno/store/editorder.html", "orderid", "o1");
		// Brie is sold by weight, so 1.5 of weight at $3.00 gives 4.50 even though the quantity is
		// 1.
		assertTrue(page.contains("item brie quantity 1.0 quantityordered 1.000 shipweight 1.500 discount  price $3.00 subtotal 4.50"), page);
		// 20 off cheddar's $10.00 gives $8.00, and 4 × 8.00 = 32.00. The ship weight is 4 × 0.5 =
		// 2.000.
		assertTrue(page.contains("item cheddar quantity 4.0 quantityordered 4.000 shipweight 2.000 discount 20.00 price $8.00 subtotal 32.00"), page);
		// shipping (1000 - 36.50) / 1000 * 20; HST on the taxed cheddar only
		assertTrue(page.contains("shippingprice 19.27\nsubtotal $36.50\ntax HST $4.16\ntotaltax $4.16\nshipping $19.27\ntotal $59.93"), page);
		// 36.50 + 4.16 + 19.27 = 59.93, and the same total is stored on the saved order, not only
		// shown. The tax is 32.00 × 0.13.
		assertEquals("59.93", store.getOrder("o1").get("totalprice"));
	}

	@Test
	void changedProductsRepriceTheOrdersShippingAfterTomorrow()
	{
		// The future price starts four days from now.
		Date soon = new Date(System.currentTimeMillis() + 4 * DAY);
		product("gouda", "price", "10.00", "purchaseprice", "6.00", "futureprice", "12.00", "futurepurchaseprice", "7.00",
				"futurepricestart", DateStorageUtil.getStorageUtil().formatForStorage(soon));
		// This order ships nine days out, after the future price starts, so it takes 12.00 and the
		// wholesale price 7.00.
		order("later", new Date(System.currentTimeMillis() + 9 * DAY), "gouda:2");
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// This order ships at noon today, so it is not repriced and its subtotal stays 0.00.
		order("today", noon.getTime(), "gouda:2");

		String page = get("/elneno/store/updateorders.html", "productid", "gouda");
		// Only the "later" order is repriced and listed.
		assertTrue(page.startsWith("1 orders repriced\norder later"), page);
		// 2 × 12.00 = 24.00.
		assertTrue(page.contains("item gouda quantity 2.0 quantityordered 2.000 shipweight 0.000 discount  price $12.00 subtotal 24.00"), page);
		assertEquals("24.00", store.getOrder("later").get("subtotal"));
		assertEquals("7.00", store.getOrder("later").getItems().get(0).getWholesalePrice().toShortString());
		assertEquals("0.00", store.getOrder("today").get("subtotal"));
		// with no ship date, the price valid today
		order("unshipped", null, "gouda:1");
		// The future price is still four days away, so today's $10.00 applies.
		assertTrue(get("/elneno/store/editorder.html", "orderid", "unshipped").contains("item gouda quantity 1.0 quantityordered 1.000 shipweight 0.000 discount  price $10.00 subtotal 10.00"));
	}

	@Test
	void shippingMethodsApplyToTheCartAsTheirRulesSay() throws Exception
	{
		// Standard costs 10 plus a handling charge of 2 below an upper threshold of 70. Bulk needs
		// at least 80. Courier costs a fixed 25, and carrier has no class and is left out of the
		// page.
		Files.writeString(folder.resolve("webapp/WEB-INF/data/elneno/system/shippingmethod.json"), "["
				+ "{\"id\":\"standard\",\"class\":\"org.elneno.store.shipping.PriceBasedShippingMethod\",\"cost\":\"10\",\"handlingcharge\":\"2\",\"upperthreshold\":\"70\"},"
				+ "{\"id\":\"bulk\",\"class\":\"org.elneno.store.shipping.PriceBasedShippingMethod\",\"lowerthreshold\":\"80\"},"
				+ "{\"id\":\"courier\",\"class\":\"org.elneno.store.shipping.FixedCostShippingMethod\",\"cost\":\"25\"},{\"id\":\"carrier\"}]");
		product("wheel", "price", "60.00", "purchaseprice", "40.00");
		product("knife", "price", "30.00", "purchaseprice", "20.00", "shippingmethod", "courier");
		// The 60.00 left is under standard's 70, so standard applies at 10 + 2 = 12.00. It is
		// below bulk's 80, so bulk does not apply. Courier is reported as not applying but still
		// shows its 25.00.
		order("o2", new Date(), "wheel:1", "knife:1");

		// the knife ships by its own method, so only 60.00 of the 90.00 counts against the thresholds
		assertEquals("order o2 subtotal $90.00\nmethod standard  applies true cost $12.00\nmethod bulk  applies false cost $0.00\n"
				+ "method courier  applies false cost $25.00\n", get("/elneno/store/shipping.html", "orderid", "o2"));
	}

	@Test
	void aCategoryLinkGetsItsSubtreeAsChildLinks() throws Exception
	{
		// Cheese has a child, brie. Bread has no link.
		Files.writeString(folder.resolve("webapp/WEB-INF/data/elneno/system/storecategory.json"), "[{\"id\":\"catalog\",\"name\":\"Catalog\"},"
				+ "{\"id\":\"cheese\",\"name\":\"Cheese\",\"parentid\":\"catalog\",\"link\":\"/c/cheese.html\"},"
				+ "{\"id\":\"brie\",\"name\":\"Brie\",\"parentid\":\"cheese\",\"link\":\"/c/brie.html\"},"
				+ "{\"id\":\"bread\",\"name\":\"Bread\",\"parentid\":\"catalog\"}]");

		// The store root and catalog lead, then each level is indented two more spaces. Bread
		// comes before cheese, not in file order, and bread prints with an empty link.
		assertEquals("store Store /elneno/store/index.html\ncatalog Catalog /elneno/store/catalog.html\n  bread Bread \n  cheese Cheese /c/cheese.html\n"
				+ "    brie Brie /c/brie.html\n", get("/elneno/store/links.html"));
	}
}
