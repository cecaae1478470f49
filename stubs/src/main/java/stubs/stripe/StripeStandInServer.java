/*
 * Stand-in for the Stripe API (a billing service that can't be had), used in tests and by a person trying the
 * checkout pages. It binds 127.0.0.1 on a given port (0 picks a free one) and serves, in Stripe's shapes, the calls
 * StripeManager makes through stripe-java: form-encoded requests, JSON answers, Stripe's {"error":{...}} with 404
 * for an unknown id and 401 unless the Bearer key is a secret test key (sk_test_...).
 *   GET  /v1/checkout/sessions/<id>, /v1/checkout/sessions/<id>/line_items (limit)
 *   GET  /v1/products (active, limit), /v1/products/<id>, /v1/invoices/<id>, /v1/payment_intents/<id>
 *   GET  /v1/customers/<id>, /v1/customers/search (query email:'...'); POST /v1/customers (email, name)
 *   POST /v1/setup_intents (customer); GET /v1/payment_methods (customer, type)
 *   GET  /v1/subscriptions/<id>; POST /v1/subscriptions (customer, items[n][plan]);
 *   POST /v1/subscriptions/<id> (items[n][id], items[n][plan])
 * It keeps what is made. Nothing is paid here: a checkout session or payment intent it was not told of is open and
 * unpaid (and kept once asked for), a new subscription is "incomplete" with an open invoice whose payment intent
 * requires a payment method, and a setup intent waits for its card. Only a test's own calls, which are no Stripe
 * API and need no key, change that:
 *   POST /__control/products (name, metadata[...], unit_amount in cents, interval for a recurring price): a product,
 *        and its price (whose id is also its plan id) as its default_price, as one sets them up on Stripe's dashboard
 *   POST /__control/checkout/sessions/<id>/paid (customer_details[email], customer_details[name],
 *        line_items[n][price], line_items[n][quantity], total_details[amount_tax], total_details[amount_shipping]):
 *        the session complete and paid, with its line items, its customer (found by email, else made) and a paid
 *        invoice; when a price recurs, with an active subscription whose latest invoice that is
 *   POST /__control/setup_intents/<id>/succeeded (card[brand], card[last4], card[exp_month], card[exp_year]): the
 *        card saved as a payment method of the setup intent's customer
 * A person starts it with
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.stripe.StripeStandInServer -Dexec.args=8094
 * and sets the bench setting stripe-url to the printed address.
 */
package stubs.stripe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.llm.LlmStandInServer;

public class StripeStandInServer implements Closeable
{
	protected static final Pattern EMAIL_QUERY = Pattern.compile("email:'((?:[^'\\\\]|\\\\.)*)'");

	protected HttpServer fieldServer;
	protected AtomicLong fieldCounter = new AtomicLong();
	protected AtomicLong fieldInvoiceCounter = new AtomicLong();
	/** Ids and invoice numbers of this run start with it, so they meet none of an earlier run. */
	protected String fieldRun = Long.toString(System.currentTimeMillis(), 36).toUpperCase();
	/** Every object kept, by id, in the order made. */
	protected Map<String, JSONObject> fieldObjects = new LinkedHashMap<String, JSONObject>();
	/** The line items of each paid checkout session. */
	protected Map<String, JSONArray> fieldLineItems = new HashMap<String, JSONArray>();

	public static StripeStandInServer start(int inPort) throws IOException
	{
		StripeStandInServer server = new StripeStandInServer();
		server.fieldServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), inPort), 0);
		server.fieldServer.createContext("/", server::dispatch);
		server.fieldServer.start();
		return server;
	}

	public static void main(String[] inArgs) throws Exception
	{
		StripeStandInServer server = start(inArgs.length > 0 ? Integer.parseInt(inArgs[0].trim()) : 0);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("Stripe stand-in listening on " + server.getUrl());
		System.out.flush();
		new CountDownLatch(1).await();
	}

	/** The API base, for the bench setting stripe-url. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + fieldServer.getAddress().getPort();
	}

	public void close()
	{
		fieldServer.stop(0);
	}

	protected synchronized void dispatch(HttpExchange inExchange) throws IOException
	{
		try
		{
			String[] path = inExchange.getRequestURI().getPath().substring(1).split("/");
			String method = inExchange.getRequestMethod();
			Map<String, String> params = readParams(inExchange);
			JSONObject reply;
			if (path[0].equals("__control"))
			{
				reply = control(method, path, params);
			}
			else
			{
				String key = LlmStandInServer.bearerKey(inExchange);
				// Any key with the sk_test_ prefix passes here, while Stripe rejects a key it did
				// not issue.
				if (key == null || !key.startsWith("sk_test_"))
				{
					sendError(inExchange, 401, null, "Invalid API Key provided: " + key);
					return;
				}
				// expand[] parameters are read but never used, so linked objects stay ids where
				// Stripe would return them expanded.
				reply = api(method, path, params);
			}
			if (reply == null)
			{
				sendError(inExchange, 404, null, "Unrecognized request URL (" + method + ": " + inExchange.getRequestURI().getPath() + ")");
				return;
			}
			LlmStandInServer.sendJson(inExchange, 200, reply);
		}
		catch (NoSuchElementException ex)
		{
			sendError(inExchange, 404, "resource_missing", ex.getMessage());
		}
		catch (IllegalArgumentException ex)
		{
			sendError(inExchange, 400, "parameter_invalid", ex.getMessage());
		}
		finally
		{
			inExchange.close();
		}
	}

	/** The Stripe API calls; null for a route it does not serve. */
	protected JSONObject api(String inMethod, String[] inPath, Map<String, String> inParams)
	{
		String route = inMethod + " " + String.join("/", inPath).replaceFirst("^v1/", "");
		String id = inPath.length > 2 ? inPath[2] : null;
		if (route.startsWith("GET checkout/sessions/") && inPath.length == 4)
		{
			return session(inPath[3]);
		}
		if (route.startsWith("GET checkout/sessions/") && inPath.length == 5 && inPath[4].equals("line_items"))
		{
			session(inPath[3]);
			return list(fieldLineItems.getOrDefault(inPath[3], new JSONArray()), inParams, "/v1/checkout/sessions/" + inPath[3] + "/line_items");
		}
		if (route.equals("GET products"))
		{
			JSONArray products = new JSONArray();
			for (JSONObject product : all("product"))
			{
				if (inParams.get("active") == null || inParams.get("active").equals(String.valueOf(product.get("active"))))
				{
					products.add(product);
				}
			}
			return list(products, inParams, "/v1/products");
		}
		if (route.equals("GET customers/search"))
		{
			return search(inParams.get("query"));
		}
		if (route.equals("POST customers"))
		{
			// Only email and name are kept. Stripe also stores the other customer parameters, such
			// as metadata, that are ignored here.
			return customer(inParams.get("email"), inParams.get("name"));
		}
		if (route.equals("POST setup_intents"))
		{
			JSONObject intent = make("seti", "setup_intent");
			intent.put("customer", find(required(inParams, "customer"), "customer").get("id"));
			intent.put("client_secret", intent.get("id") + "_secret_" + Long.toString(Double.doubleToLongBits(Math.random()), 36));
			intent.put("status", "requires_payment_method");
			intent.put("usage", "off_session");
			JSONArray types = new JSONArray();
			types.add(inParams.getOrDefault("payment_method_types[0]", "card"));
			intent.put("payment_method_types", types);
			return intent;
		}
		if (route.equals("GET payment_methods"))
		{
			JSONArray methods = new JSONArray();
			for (JSONObject method : all("payment_method"))
			{
				if (method.get("customer").equals(inParams.get("customer")) && (inParams.get("type") == null || method.get("type").equals(inParams.get("type"))))
				{
					methods.add(method);
				}
			}
			return list(methods, inParams, "/v1/payment_methods");
		}
		if (route.startsWith("GET payment_intents/") && inPath.length == 3)
		{
			// Stripe answers an unknown id with 404 resource_missing. Here the intent is made and
			// kept instead.
			if (fieldObjects.get(id) == null)
			{
				keep(newObject(id, "payment_intent")).put("status", "requires_payment_method");
			}
			return find(id, "payment_intent");
		}
		if (route.equals("POST subscriptions"))
		{
			return subscribe(find(required(inParams, "customer"), "customer"), inParams);
		}
		if (route.startsWith("POST subscriptions/") && inPath.length == 3)
		{
			return changeItems(find(id, "subscription"), inParams);
		}
		String[][] kinds = { { "products", "product" }, { "invoices", "invoice" }, { "customers", "customer" }, { "subscriptions", "subscription" } };
		for (String[] kind : kinds)
		{
			if (route.startsWith("GET " + kind[0] + "/") && inPath.length == 3)
			{
				return find(id, kind[1]);
			}
		}
		return null;
	}

	/** The test's own calls: products and prices, a paid checkout session, a card saved by a setup intent. */
	protected JSONObject control(String inMethod, String[] inPath, Map<String, String> inParams)
	{
		String route = inMethod + " " + String.join("/", inPath);
		if (route.equals("POST __control/products"))
		{
			JSONObject product = make("prod", "product");
			product.put("name", required(inParams, "name"));
			product.put("active", true);
			JSONObject metadata = new JSONObject();
			for (Map.Entry<String, String> param : inParams.entrySet())
			{
				if (param.getKey().startsWith("metadata[") && param.getKey().endsWith("]"))
				{
					metadata.put(param.getKey().substring(9, param.getKey().length() - 1), param.getValue());
				}
			}
			product.put("metadata", metadata);
			if (inParams.get("unit_amount") != null)
			{
				JSONObject price = make("price", "price");
				price.put("product", product.get("id"));
				price.put("unit_amount", Long.parseLong(inParams.get("unit_amount")));
				price.put("currency", "usd");
				price.put("active", true);
				if (inParams.get("interval") != null)
				{
					JSONObject recurring = new JSONObject();
					recurring.put("interval", inParams.get("interval"));
					price.put("recurring", recurring);
				}
				product.put("default_price", price.get("id"));
			}
			return product;
		}
		if (route.startsWith("POST __control/checkout/sessions/") && inPath.length == 5 && inPath[4].equals("paid"))
		{
			return pay(session(inPath[3]), inParams);
		}
		if (route.startsWith("POST __control/setup_intents/") && inPath.length == 4 && inPath[3].equals("succeeded"))
		{
			JSONObject intent = find(inPath[2], "setup_intent");
			JSONObject method = make("pm", "payment_method");
			method.put("type", "card");
			method.put("customer", intent.get("customer"));
			JSONObject card = new JSONObject();
			card.put("brand", required(inParams, "card[brand]"));
			card.put("last4", required(inParams, "card[last4]"));
			card.put("exp_month", inParams.get("card[exp_month]") == null ? null : Long.parseLong(inParams.get("card[exp_month]")));
			card.put("exp_year", inParams.get("card[exp_year]") == null ? null : Long.parseLong(inParams.get("card[exp_year]")));
			method.put("card", card);
			intent.put("payment_method", method.get("id"));
			intent.put("status", "succeeded");
			return intent;
		}
		return null;
	}

	/** The kept session, or a new open, unpaid one: the stand-in was not there when it was made. */
	protected JSONObject session(String inId)
	{
		// Unlike Stripe, which gives 404 resource_missing, an unknown id here becomes a kept open,
		// unpaid session.
		if (fieldObjects.get(inId) == null)
		{
			JSONObject session = keep(newObject(inId, "checkout.session"));
			session.put("status", "open");
			session.put("payment_status", "unpaid");
			session.put("mode", "payment");
		}
		return find(inId, "checkout.session");
	}

	/** Completes the open session as paid, as the test asks. */
	protected JSONObject pay(JSONObject inSession, Map<String, String> inParams)
	{
		if (!"open".equals(inSession.get("status")))
		{
			throw new IllegalArgumentException("This Checkout Session is no longer open: " + inSession.get("id"));
		}
		String email = required(inParams, "customer_details[email]");
		JSONObject customer = null;
		for (JSONObject one : all("customer"))
		{
			customer = email.equals(one.get("email")) ? one : customer;
		}
		if (customer == null)
		{
			customer = customer(email, inParams.get("customer_details[name]"));
		}
		JSONArray items = new JSONArray();
		JSONArray recurring = new JSONArray();
		long subtotal = 0;
		for (int n = 0; inParams.get("line_items[" + n + "][price]") != null; n++)
		{
			JSONObject price = find(inParams.get("line_items[" + n + "][price]"), "price");
			long quantity = Long.parseLong(inParams.getOrDefault("line_items[" + n + "][quantity]", "1"));
			JSONObject item = newObject(newId("li"), "item");
			item.put("price", price);
			item.put("quantity", quantity);
			item.put("currency", price.get("currency"));
			item.put("description", fieldObjects.get(price.get("product")).get("name"));
			item.put("amount_subtotal", (Long) price.get("unit_amount") * quantity);
			item.put("amount_total", (Long) price.get("unit_amount") * quantity);
			subtotal += (Long) item.get("amount_total");
			items.add(item);
			if (price.get("recurring") != null)
			{
				recurring.add(item);
			}
		}
		if (items.isEmpty())
		{
			throw new IllegalArgumentException("Missing required param: line_items.");
		}
		JSONObject details = new JSONObject();
		details.put("amount_tax", Long.parseLong(inParams.getOrDefault("total_details[amount_tax]", "0")));
		details.put("amount_shipping", Long.parseLong(inParams.getOrDefault("total_details[amount_shipping]", "0")));
		details.put("amount_discount", 0L);
		long total = subtotal + (Long) details.get("amount_tax") + (Long) details.get("amount_shipping");
		JSONObject invoice = invoice(customer, total, "paid");
		JSONObject contact = new JSONObject();
		contact.put("email", email);
		contact.put("name", inParams.get("customer_details[name]"));
		fieldLineItems.put((String) inSession.get("id"), items);
		inSession.put("customer", customer.get("id"));
		inSession.put("customer_details", contact);
		inSession.put("amount_subtotal", subtotal);
		inSession.put("amount_total", total);
		inSession.put("total_details", details);
		inSession.put("currency", "usd");
		if (recurring.isEmpty())
		{
			JSONObject intent = make("pi", "payment_intent");
			intent.put("amount", total);
			intent.put("currency", "usd");
			intent.put("customer", customer.get("id"));
			intent.put("status", "succeeded");
			inSession.put("payment_intent", intent.get("id"));
			inSession.put("invoice", invoice.get("id"));
		}
		else
		{
			JSONObject subscription = make("sub", "subscription");
			subscription.put("customer", customer.get("id"));
			subscription.put("status", "active");
			subscription.put("items", list(new JSONArray(), Map.of(), "/v1/subscription_items?subscription=" + subscription.get("id")));
			for (Object item : recurring)
			{
				addItem(subscription, (JSONObject) ((JSONObject) item).get("price"));
			}
			subscription.put("latest_invoice", invoice.get("id"));
			invoice.put("subscription", subscription.get("id"));
			inSession.put("mode", "subscription");
			inSession.put("subscription", subscription.get("id"));
		}
		inSession.put("status", "complete");
		inSession.put("payment_status", "paid");
		return inSession;
	}

	/** A new subscription of the customer to the plans; nothing pays for it, so it is incomplete. */
	protected JSONObject subscribe(JSONObject inCustomer, Map<String, String> inParams)
	{
		List<JSONObject> prices = new ArrayList<JSONObject>();
		long amount = 0;
		for (int n = 0; inParams.get("items[" + n + "][plan]") != null; n++)
		{
			JSONObject price = plan(inParams.get("items[" + n + "][plan]"));
			prices.add(price);
			amount += (Long) price.get("unit_amount");
		}
		if (prices.isEmpty())
		{
			throw new IllegalArgumentException("Missing required param: items.");
		}
		JSONObject subscription = make("sub", "subscription");
		subscription.put("customer", inCustomer.get("id"));
		subscription.put("status", "incomplete");
		subscription.put("items", list(new JSONArray(), Map.of(), "/v1/subscription_items?subscription=" + subscription.get("id")));
		for (JSONObject price : prices)
		{
			addItem(subscription, price);
		}
		JSONObject invoice = invoice(inCustomer, amount, "open");
		invoice.put("subscription", subscription.get("id"));
		JSONObject intent = make("pi", "payment_intent");
		intent.put("amount", amount);
		intent.put("currency", "usd");
		intent.put("customer", inCustomer.get("id"));
		intent.put("invoice", invoice.get("id"));
		intent.put("status", "requires_payment_method");
		invoice.put("payment_intent", intent.get("id"));
		subscription.put("latest_invoice", invoice.get("id"));
		return subscription;
	}

	/** Gives the listed items of the subscription their new plans. */
	protected JSONObject changeItems(JSONObject inSubscription, Map<String, String> inParams)
	{
		JSONArray items = (JSONArray) ((JSONObject) inSubscription.get("items")).get("data");
		// The loop ends at the first entry without items[n][id]. Stripe adds such an entry as a
		// new item, and items[n][deleted] is ignored here.
		for (int n = 0; inParams.get("items[" + n + "][id]") != null; n++)
		{
			String itemid = inParams.get("items[" + n + "][id]");
			JSONObject item = null;
			for (Object one : items)
			{
				item = itemid.equals(((JSONObject) one).get("id")) ? (JSONObject) one : item;
			}
			if (item == null)
			{
				throw new IllegalArgumentException("No such subscription item: '" + itemid + "'");
			}
			if (inParams.get("items[" + n + "][plan]") != null)
			{
				JSONObject price = plan(inParams.get("items[" + n + "][plan]"));
				item.put("price", price);
				item.put("plan", asPlan(price));
			}
		}
		return inSubscription;
	}

	protected void addItem(JSONObject inSubscription, JSONObject inPrice)
	{
		JSONObject item = newObject(newId("si"), "subscription_item");
		item.put("subscription", inSubscription.get("id"));
		item.put("quantity", 1L);
		item.put("price", inPrice);
		item.put("plan", asPlan(inPrice));
		((JSONArray) ((JSONObject) inSubscription.get("items")).get("data")).add(item);
	}

	/** A recurring price, by its plan id. */
	protected JSONObject plan(String inId)
	{
		JSONObject price = fieldObjects.get(inId);
		if (price == null || !"price".equals(price.get("object")) || price.get("recurring") == null)
		{
			throw new IllegalArgumentException("No such plan: '" + inId + "'");
		}
		return price;
	}

	/** The price as Stripe's older plan object. */
	protected JSONObject asPlan(JSONObject inPrice)
	{
		JSONObject plan = new JSONObject();
		plan.put("id", inPrice.get("id"));
		plan.put("object", "plan");
		plan.put("product", inPrice.get("product"));
		plan.put("amount", inPrice.get("unit_amount"));
		plan.put("currency", inPrice.get("currency"));
		plan.put("interval", ((JSONObject) inPrice.get("recurring")).get("interval"));
		plan.put("active", inPrice.get("active"));
		return plan;
	}

	protected JSONObject invoice(JSONObject inCustomer, long inAmount, String inStatus)
	{
		JSONObject invoice = make("in", "invoice");
		invoice.put("number", fieldRun + "-" + String.format("%04d", fieldInvoiceCounter.incrementAndGet()));
		invoice.put("customer", inCustomer.get("id"));
		invoice.put("customer_email", inCustomer.get("email"));
		invoice.put("currency", "usd");
		invoice.put("amount_due", inAmount);
		invoice.put("amount_paid", "paid".equals(inStatus) ? inAmount : 0L);
		invoice.put("status", inStatus);
		return invoice;
	}

	protected JSONObject customer(String inEmail, String inName)
	{
		JSONObject customer = make("cus", "customer");
		customer.put("email", inEmail);
		customer.put("name", inName);
		return customer;
	}

	/** Customers by the query email:'...', newest first. */
	protected JSONObject search(String inQuery)
	{
		// Only the single email:'...' clause is understood. Stripe's search also takes other
		// fields and AND/OR.
		Matcher matcher = EMAIL_QUERY.matcher(inQuery == null ? "" : inQuery.trim());
		if (!matcher.matches())
		{
			throw new IllegalArgumentException("Invalid search query: " + inQuery);
		}
		String email = matcher.group(1).replaceAll("\\\\(.)", "$1");
		JSONArray found = new JSONArray();
		for (JSONObject customer : all("customer"))
		{
			if (email.equalsIgnoreCase(String.valueOf(customer.get("email"))))
			{
				found.add(0, customer);
			}
		}
		JSONObject result = list(found, Map.of(), "/v1/customers/search");
		result.put("object", "search_result");
		result.put("next_page", null);
		return result;
	}

	protected String newId(String inPrefix)
	{
		return inPrefix + "_" + fieldRun + fieldCounter.incrementAndGet();
	}

	protected JSONObject newObject(String inId, String inObject)
	{
		JSONObject made = new JSONObject();
		made.put("id", inId);
		made.put("object", inObject);
		made.put("created", System.currentTimeMillis() / 1000);
		made.put("livemode", false);
		return made;
	}

	protected JSONObject keep(JSONObject inObject)
	{
		fieldObjects.put((String) inObject.get("id"), inObject);
		return inObject;
	}

	/** A new kept object with a new id of the prefix. */
	protected JSONObject make(String inPrefix, String inObject)
	{
		return keep(newObject(newId(inPrefix), inObject));
	}

	protected JSONObject find(String inId, String inObject)
	{
		JSONObject found = fieldObjects.get(inId);
		if (found == null || !inObject.equals(found.get("object")))
		{
			throw new NoSuchElementException("No such " + inObject + ": '" + inId + "'");
		}
		return found;
	}

	protected List<JSONObject> all(String inObject)
	{
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject one : fieldObjects.values())
		{
			if (inObject.equals(one.get("object")))
			{
				found.add(one);
			}
		}
		return Collections.unmodifiableList(found);
	}

	/** Stripe's list object, with the first "limit" (default 10) of the data. */
	protected JSONObject list(JSONArray inData, Map<String, String> inParams, String inUrl)
	{
		// Data comes oldest first, where Stripe lists newest first. limit is not held to Stripe's
		// 1 to 100, and starting_after is ignored, so has_more never leads to a next page.
		int limit = Integer.parseInt(inParams.getOrDefault("limit", "10"));
		JSONArray data = new JSONArray();
		data.addAll(inData.subList(0, Math.min(limit, inData.size())));
		JSONObject list = new JSONObject();
		list.put("object", "list");
		list.put("data", data);
		list.put("has_more", inData.size() > limit);
		list.put("url", inUrl);
		return list;
	}

	protected String required(Map<String, String> inParams, String inName)
	{
		String value = inParams.get(inName);
		if (value == null || value.isEmpty())
		{
			throw new IllegalArgumentException("Missing required param: " + inName + ".");
		}
		return value;
	}

	/** The query's and the form body's parameters. */
	protected Map<String, String> readParams(HttpExchange inExchange) throws IOException
	{
		String body;
		try (InputStream in = inExchange.getRequestBody())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String query = inExchange.getRequestURI().getRawQuery();
		return LlmStandInServer.formParams((query == null ? "" : query) + "&" + body);
	}

	/** Sends Stripe's {"error":{type,code,message}}. */
	protected void sendError(HttpExchange inExchange, int inStatus, String inCode, String inMessage) throws IOException
	{
		JSONObject error = new JSONObject();
		error.put("type", "invalid_request_error");
		error.put("code", inCode);
		error.put("message", inMessage);
		JSONObject root = new JSONObject();
		root.put("error", error);
		LlmStandInServer.sendJson(inExchange, inStatus, root);
	}
}
