package org.elneno.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elneno.store.orders.Order;
import org.elneno.testbench.BenchSite;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.users.User;

import stubs.stripe.StripeStandInServer;

/** The checkout pages turn a paid Stripe checkout session into an order, and keep a user's customer, cards and subscriptions. */
class StripeJobsTest
{
	@TempDir
	Path folder;
	BenchSite site;
	StripeStandInServer stripe;

	@BeforeEach
	void boot() throws Exception
	{
		stripe = StripeStandInServer.start(0);
		site = BenchSite.start(folder);
		site.bench().saveSetting("stripe-url", stripe.getUrl());
	}

	@AfterEach
	void stop()
	{
		site.close();
		stripe.close();
	}

	/** The test's own call to the stand-in (fields already form-encoded); not a Stripe API. */
	JSONObject control(String inPath, String... inFields) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create(stripe.getUrl() + "/__control/" + inPath))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(String.join("&", inFields))).build();
		return (JSONObject) new JSONParser().parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
	}

	/** A Stripe product with its price ("unit_amount=<cents>", "&interval=month" for a plan), sold as the store's product of that id. */
	String price(String inProductId, String inPrice) throws Exception
	{
		// A store product with the same id is saved first, so the Stripe product's metadata
		// productid refers to it.
		Data product = site.searcher("product").createNewData();
		product.setId(inProductId);
		site.searcher("product").saveData(product);
		// inPrice is a raw form fragment, so "unit_amount=999&interval=month" adds two fields. The
		// id of the created price comes back.
		return (String) control("products", "name=" + inProductId, "metadata[productid]=" + inProductId, inPrice).get("default_price");
	}

	/** The word after "inKey " at the start of a line of the page. */
	static String after(String inPage, String inKey)
	{
		Matcher found = Pattern.compile("(?m)^" + inKey + " (\\S+)").matcher(inPage);
		return found.find() ? found.group(1) : null;
	}

	@Test
	void aOneTimePaymentBecomesAnOrderOnlyOnceItIsPaid() throws Exception
	{
		String price = price("cheddar", "unit_amount=1234");
		String brie = price("brie", "unit_amount=900");
		String page = "/elneno/store/checkout/return.html?session_id=cs_test_a1";
		assertEquals("checkout session cs_test_a1 is not paid", site.get(page).trim());
		assertEquals(0, site.searcher("storeOrder").getAllHits().size());

		// The second line item has no quantity and is shown as 1.0. Tax 321 and shipping 500 are
		// in cents.
		control("checkout/sessions/cs_test_a1/paid", "customer_details[email]=carol@example.com", "customer_details[name]=Carol", "line_items[0][price]=" + price,
				"line_items[0][quantity]=2", "line_items[1][price]=" + brie, "total_details[amount_tax]=321", "total_details[amount_shipping]=500");
		String shown = site.get(page);
		// 2 × 12.34 + 9.00 = 33.68, and 33.68 + 3.21 + 5.00 = 41.89.
		Matcher order = Pattern.compile("order (\\S+) status authorized customer (\\S+) carol@example.com\nitem cheddar sku cheddar-1 quantity 2.0 price \\$12.34\n"
				+ "item brie sku brie-1 quantity 1.0 price \\$9.00\nsubtotal \\$33.68 tax \\$3.21 shipping \\$5.00 total \\$41.89\n").matcher(shown);
		assertTrue(order.find(), shown);
		// A user now exists for carol's email, and its id is the customer printed on the order
		// line.
		User carol = site.bench().getUserManager().getUserByEmail("carol@example.com");
		assertEquals(carol.getId(), order.group(2));
		Order saved = (Order) site.searcher("storeOrder").searchById(order.group(1));
		assertEquals("41.89", saved.get("totalprice"));
		assertEquals(2, saved.getItems().size());
		assertEquals("cs_test_a1", saved.get("stripecheckoutsession"));
		// Revisiting the return page finds the stored order by its session and records nothing
		// new.
		assertEquals("order " + order.group(1) + " was already recorded", site.get(page).trim());
	}

	@Test
	void aPaidSubscriptionIsRecordedForItsUser() throws Exception
	{
		// The month interval makes this price a recurring plan, so a paid session produces a
		// subscription.
		String plan = price("monthly", "unit_amount=999&interval=month");
		control("checkout/sessions/cs_test_s1/paid", "customer_details[email]=ann@example.com", "line_items[0][price]=" + plan);

		String shown = site.get("/elneno/store/checkout/return.html?session_id=cs_test_s1");
		assertTrue(shown.contains(" customer ann ann@example.com\nitem monthly sku monthly-1 quantity 1.0 price $9.99\n"), shown);
		Matcher subscription = Pattern.compile("subscription (\\S+) active").matcher(shown);
		assertTrue(subscription.find(), shown);
		Data row = site.searcher("usersubscription").query().exact("subscriptionid", subscription.group(1)).searchOne();
		// The usersubscription row ties the user, the store product and the subscription's status
		// together.
		assertEquals("ann monthly active", row.get("userid") + " " + row.get("productid") + " " + row.get("subscriptionstatus"));
	}

	@Test
	void aUserKeepsOneCustomerWithCardsAndSubscriptions() throws Exception
	{
		String monthly = price("monthly", "unit_amount=999&interval=month");
		String yearly = price("yearly", "unit_amount=9900&interval=year");
		site.login("bob", "b2");
		// The first visit creates a Stripe customer and stores its id on bob as stripeid.
		String customer = after(site.get("/elneno/store/checkout/customer.html"), "customer");
		assertEquals(customer, site.bench().getUserManager().getUser("bob").get("stripeid"));
		User bob = site.bench().getUserManager().getUser("bob");
		bob.setValue("stripeid", "cus_gone");
		site.bench().getUserManager().saveUser(bob);
		assertTrue(site.get("/elneno/store/checkout/customer.html").startsWith("customer " + customer + " bob@example.com"));

		String intent = site.get("/elneno/store/checkout/card.html");
		// The card page opens a setup intent for bob's customer, and it waits for a payment
		// method.
		assertTrue(intent.contains(" requires_payment_method customer " + customer), intent);
		assertEquals("no saved card", site.get("/elneno/store/checkout/savedcard.html").trim());
		// Marks the setup intent succeeded with a card, after which the saved-card page shows it.
		control("setup_intents/" + after(intent, "setupintent") + "/succeeded", "card[brand]=visa", "card[last4]=4242");
		assertTrue(site.get("/elneno/store/checkout/savedcard.html").endsWith(" visa 4242\n"));

		String subscribed = site.get("/elneno/store/checkout/subscribe.html?plan=" + monthly);
		String subscription = after(subscribed, "subscription");
		// A new subscription starts incomplete on the monthly plan, and its id is kept on bob as
		// subscription_id.
		assertTrue(subscribed.contains(subscription + " incomplete plan " + monthly), subscribed);
		assertEquals(subscription, site.bench().getUserManager().getUser("bob").get("subscription_id"));
		// Changing the plan keeps the same subscription id and moves it to the yearly price.
		assertEquals("subscription " + subscription + " incomplete plan " + yearly,
				site.get("/elneno/store/checkout/changeplan.html?subscriptionid=" + subscription + "&plan=" + yearly).trim());
		assertTrue(site.get("/elneno/store/checkout/product.html?productid=yearly").contains(" yearly productid yearly price " + yearly));
		// This intent id was not created by the test. The page still prints a status and an empty
		// amount.
		assertEquals("paymentintent pi_test_1 requires_payment_method amount", site.get("/elneno/store/checkout/payment.html?intentid=pi_test_1").trim());
	}
}
