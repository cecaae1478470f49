/*
 * Connects a store to Stripe: it builds request options from keys in the catalog's TestBench
 * settings, finds or creates Stripe customers for application users, creates and changes
 * subscriptions, and turns a completed Checkout session into a saved Order. Almost every Stripe
 * call first goes through getRequestOptions, which also rewrites the static Stripe.apiKey,
 * clientId and API base, so one catalog's call changes those settings for the whole process.
 * getPrivateKey and getPublicKey choose test or live keys from the stripemode flag. The TestBench
 * is fetched lazily by catalog id, so setModuleManager and setCatalogId must run before any Stripe
 * method. Customer ids that are found or created are kept on the user as stripeid.
 */
package org.elneno.testbench.modules;

import com.stripe.Stripe;
import com.stripe.exception.StripeException;
import com.stripe.model.Customer;
import com.stripe.model.CustomerSearchResult;
import com.stripe.model.Invoice;
import com.stripe.model.LineItem;
import com.stripe.model.LineItemCollection;
import com.stripe.model.PaymentIntent;
import com.stripe.model.PaymentMethod;
import com.stripe.model.PaymentMethodCollection;
import com.stripe.model.Product;
import com.stripe.model.ProductCollection;
import com.stripe.model.SetupIntent;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.stripe.model.checkout.Session;
import com.stripe.net.RequestOptions;
import com.stripe.param.CustomerCreateParams;
import com.stripe.param.CustomerSearchParams;
import com.stripe.param.SetupIntentCreateParams;
import com.stripe.param.SubscriptionCreateParams;
import com.stripe.param.SubscriptionUpdateParams;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.users.User;
import org.elneno.money.Money;
import org.elneno.store.CartItem;
import org.elneno.store.InventoryItem;
import org.elneno.store.Store;
import org.elneno.store.orders.Order;
import org.elneno.store.orders.OrderState;
import org.elneno.testbench.TestBench;

public class StripeManager implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(StripeManager.class);
	protected ModuleManager fieldModuleManager;
	/**
	 * Null until the first getTestBench call, then cached for the life of this manager.
	 */
	protected TestBench fieldTestBench;
	protected String fieldCatalogId;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}
	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			// Looked up as the catalog-scoped bean testBench; the module manager and catalog id
			// must already be set.
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(), "testBench");
		}

		return fieldTestBench;

	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}
	
	/**
	 * Acts on the connected account passed in rather than the one in the bench settings, using the
	 * current mode's private key.
	 */
	public PaymentIntent loadPaymentIntent(String connectedAccount, String intentid) throws StripeException
	{
		// Called for its side effect of setting the static Stripe key, client id and API base; the
		// options it returns are not used here.
		getRequestOptions();
		// Configure Stripe API settings
		RequestOptions requestOptions = RequestOptions.builder()
		        .setApiKey(getPrivateKey())
		        .setStripeAccount(connectedAccount)
		        .build();

		// Retrieve the PaymentIntent
		PaymentIntent paymentIntent = PaymentIntent.retrieve(intentid,requestOptions);
		return paymentIntent;
	}

	/**
	 * With stripeconnectedaccount set, requests carry that account as the Stripe-Account target;
	 * without it they act on the key's own account.
	 */
	public RequestOptions getRequestOptions() {
		TestBench bench = getTestBench();
		bench.getBoolean("stripemode");
		String privateKey = getPrivateKey();
		String connectedAccount = bench.get("stripeconnectedaccount");
		
		// These static values are overwritten on every call, so they reflect whichever catalog
		// called last.
		Stripe.apiKey = privateKey;
		
		Stripe.clientId = connectedAccount;
		// The bench setting stripe-url (such as http://127.0.0.1:8094), else Stripe's own
		String apibase = bench.get("stripe-url");
		// A null stripe-url puts the live base back, so an override from an earlier call does not
		// linger.
		Stripe.overrideApiBase(apibase != null ? apibase : Stripe.LIVE_API_BASE);


		RequestOptions options = null;
		if (connectedAccount != null)   
		{
			options = RequestOptions.builder()
			        .setApiKey(privateKey)
			        .setStripeAccount(connectedAccount)
			        .build();
		}
		else
		{
			options = RequestOptions.builder().setApiKey(privateKey).build();
		}
		return options;
	}
	
	/**
	 * Syncs one Stripe subscription into the usersubscription table. An existing row only gets its
	 * status and timestamp refreshed; a new row is also linked to the user whose email matches the
	 * Stripe customer, and to the product id held in the Stripe product's productid metadata.
	 */
	public Subscription updateSubscription(Store inStore, String inSubscriptionid) throws Exception
	{
		RequestOptions options = getRequestOptions();

		Subscription session = Subscription.retrieve(inSubscriptionid, options);
		 
		TestBench bench = inStore.getTestBench();
		
		Searcher searcher = bench.getSearcher("usersubscription");
		Data subinfo = searcher.query().exact("subscriptionid", inSubscriptionid).searchOne();
		if( subinfo == null )
		{
			subinfo = searcher.createNewData();
			subinfo.setValue("subscriptionid", inSubscriptionid);
			Customer c = Customer.retrieve(session.getCustomer(), options);
			// A user with the customer's email must already exist, because the next line reads its
			// id.
			User user  = bench.getUserManager().getUserByEmail(c.getEmail());
			subinfo.setValue("userid", user.getId());
		
			// The subscription must have at least one item; only the first one decides the
			// product.
			SubscriptionItem item = session.getItems().getData().get(0);
			item.getPlan();
			Product pr = Product.retrieve(item.getPlan().getProduct(), options);
			String productid = pr.getMetadata().get("productid");
			subinfo.setValue("productid", productid);
		}	
		subinfo.setValue("subscriptionstatus", session.getStatus());
		subinfo.setValue("lastupdated", new Date());
		searcher.saveData(subinfo);
			return session;
	}
	
	/**
	 * Turns a finished Checkout session into an Order whose id is the invoice number or, without
	 * an invoice, the session id. Being synchronized on this manager, two requests for the same
	 * session cannot both pass the existing-order check and both save.
	 */
	public synchronized void processSession(WebPageRequest inReq, Store inStore, String inStripekey) throws Exception
	{
		RequestOptions options = getRequestOptions();

		Session session = Session.retrieve(inStripekey, options);
		
		String paymentStatus = session.getPaymentStatus();
		// Continues only when status is complete and payment is paid or not required; a complete
		// session whose payment is still unpaid is logged and produces no order.
		if( !"complete".equals(session.getStatus()) || !("paid".equals(paymentStatus) || "no_payment_required".equals(paymentStatus)) )
		{
			log.warn("Checkout session not completed: " + session.getId() + " status " + session.getStatus() + " payment " + paymentStatus);
			return;
		}
		
	    // Assume you have the Session object 'session' from Stripe
		String invoiceId = session.getInvoice();
		// When the session has no invoice of its own but belongs to a subscription, that
		// subscription's latest invoice is used.
		if( invoiceId == null && session.getSubscription() != null)
		{
			 Subscription subscription = Subscription.retrieve(session.getSubscription(), options);
			 invoiceId = subscription.getLatestInvoice();
		}
		if (invoiceId != null) {
		    Invoice invoice = Invoice.retrieve(invoiceId, options);
		    String invoiceNumber = invoice.getNumber();

		    // Use the invoiceNumber as needed
		    log.info("Invoice Number: " + invoiceNumber);
		    inReq.putPageValue("invoiceNumber", invoiceNumber);
		} else {
		    log.warn("No invoice found for the session.");
		}
		
		String invoiceNumber = null; 

		// Now that you have the invoice ID, you can retrieve the invoice details
		if (invoiceId != null) {
		    Invoice invoice = Invoice.retrieve(invoiceId,options);

		    // Extract the invoice number from the retrieved invoice
		    invoiceNumber = invoice.getNumber();

		    // Use the invoiceNumber as needed
		    log.info("Invoice Number: " + invoiceNumber);
		    inReq.putPageValue("invoiceNumber", invoiceNumber);
		} else {
		    // Handle the case where no invoice is associated with the session
		    log.warn("No invoice found for the session.");
		}

		// With no invoice at all, the session id serves as both the order id and the invoiceNumber
		// page value.
		if( invoiceNumber == null )
		{
			invoiceNumber = session.getId();
			inReq.putPageValue("invoiceNumber", invoiceNumber);
		}

		TestBench bench = inStore.getTestBench();

		Order existing = (Order) inStore.getOrderSearcher().searchById(invoiceNumber );
		Order order = null;
		// An order with this id means the session was handled already; a force request parameter
		// with any value rebuilds the order and saves it again.
		if( existing != null )
		{
			log.info("Session already recorded" + session);
			if( inReq.getRequestParameter("force") == null )
			{
				return;
			}
		}
		
		
		Map<String, Object> params = new HashMap<String, Object>();
		// Only the first page of up to 100 line items is read; further items are not listed.
		params.put("limit", 100);
		LineItemCollection items = session.listLineItems(params);
		order = new Order();
		order.setId(invoiceNumber);
		org.elneno.store.Product prod = null;
		for (Iterator iterator = items.getData().iterator(); iterator.hasNext();)
		{
			LineItem stripeitem = (LineItem) iterator.next();
			String prodid = stripeitem.getPrice().getProduct();
			
			// Retrieve the Product using its ID
			Product p = Product.retrieve(prodid, options);

			//get metadata
			String productid = p.getMetadata().get("productid");
			
			// Handle the logic for creating an order in your system based on the Stripe order
			
			CartItem cartitem = new CartItem();
			// The local product is found through the Stripe product's productid metadata; prod
			// ends up holding the last line item's product, which is later put on the page.
			prod = inStore.getProduct(productid);
			InventoryItem inventory = new InventoryItem();
			// Each item gets a new inventory entry with the sku productid-1, e.g. product abc
			// gives abc-1.
			String sku = prod.getId() + "-1";
			inventory.setSku(sku);
			inventory.setProduct(prod);
			cartitem.setInventoryItem(inventory);
			Long itemtotal = stripeitem.getAmountTotal();
			cartitem.setQuantity(stripeitem.getQuantity());
			// Amounts come in the smallest currency unit; the unit price is total / 100 /
			// quantity, e.g. 2500 for quantity 2 gives 12.5.
			Money money = new Money(itemtotal / 100.0 / stripeitem.getQuantity());
			cartitem.setYourPrice(money );
			order.addItem(cartitem);
		}
			
			// Order totals use the same /100 conversion, e.g. a subtotal of 1999 becomes 19.99.
			Money subtotal = new Money(session.getAmountSubtotal() / 100.0);
			order.setSubTotal(subtotal );
			Money total = new Money(session.getAmountTotal() / 100.0);
			order.setTotalPrice(total );
			
			Money tax = new Money(session.getTotalDetails().getAmountTax() / 100.0); 
			order.setTotalTax(tax );
			
			Money shipping = new Money(session.getTotalDetails().getAmountShipping() / 100.0);
			order.setTotalShipping(shipping );
			
			
			// The order starts in the authorized state marked ok, since the payment status was
			// checked above.
			OrderState state = inStore.getOrderState("authorized");
			state.setOk(true);
			order.setOrderState(state );
			
			//account details
			String email = session.getCustomerDetails().getEmail();
			String name  = session.getCustomerDetails().getName();	
			
			// The buyer is matched by checkout email; when no user has it, a new user is created
			// from that email and name.
			User user = bench.getUserManager().getUserByEmail(email);
			if( user == null )
			{
				user = bench.createNewUser(email, name);
			}
			String subscriptionid = session.getSubscription();
			
			// For subscription checkouts the usersubscription row is synced and the subscription
			// is exposed to the page; otherwise the page value is null.
			Subscription sub = subscriptionid == null ? null : updateSubscription(inStore,subscriptionid);
			
			inReq.putPageValue("subscription", sub);
			
			
			order.setCustomer(new org.elneno.store.customer.Customer(user) );
			
			inReq.putPageValue("product", prod);
			 // The order processor runs before the session id is attached, and saveOrder
			 // afterwards persists the order together with stripecheckoutsession.
			 inStore.getOrderProcessor().processNewOrder(inReq, inStore, order);
			 
			//Save the session onto the order
			 order.setValue("stripecheckoutsession", inStripekey);
			 
			inStore.saveOrder(order);
			
			log.info("item");
	 
	}

	
	  // Method to load a Stripe customer by email
	
    public Customer loadCustomerByEmail(String email) throws StripeException {
        // Searches customers by email and returns the newest match by creation time, or null when
        // none match.
        RequestOptions requestOptions = getRequestOptions();
        
        // Escape quotes so the email stays a single search value
        String safeEmail = email == null ? null : email.replace("'", "\\'");
        // Single quotes in the email are escaped so the whole address stays inside the quoted
        // search term.
        CustomerSearchParams params =
                CustomerSearchParams
                  .builder()
                  .setQuery("email:'" + safeEmail + "'")
                  .build();
        
        CustomerSearchResult customers = Customer.search(params,requestOptions); 
        
        if (customers.getData().size() > 1 && customers != null && customers.getData() != null && !customers.getData().isEmpty()) {
        	  // Extract the list of customers from the search result
            List<Customer> customerList = customers.getData();

            // Sort the list based on the creation timestamp in descending order
            customerList.sort((c1, c2) -> c2.getCreated().compareTo(c1.getCreated()));

            // Find the most recent customer
            if (customerList.size() > 1) {
                // After the descending sort by creation time, index 0 is the newest customer.
                Customer mostRecentCustomer = customerList.get(0); // Get the first customer after sorting

                return mostRecentCustomer;
            }
            return customerList.get(0);
        }
        else if (customers != null && customers.getData() != null && !customers.getData().isEmpty()) {
            // A single match is returned as is.
            return customers.getData().get(0);
        }
        return null;
    }
    /**
     * Creates a card SetupIntent for the user's Stripe customer, which loadCustomer finds or
     * creates, so a card can be attached to that customer.
     */
    public SetupIntent createSetupIntent(User inUser) throws StripeException {
        RequestOptions requestOptions = getRequestOptions();
        
        // Create the Stripe Customer if not existing
       Customer customerid =  loadCustomer(inUser);
        // Create a SetupIntent for card payments
        SetupIntentCreateParams params = SetupIntentCreateParams.builder()
                .setCustomer(customerid.getId())
                .addPaymentMethodType("card")
                .build();

        // Create the SetupIntent
        SetupIntent setupIntent = SetupIntent.create(params, requestOptions);

        return setupIntent;
    }
    
    /**
     * Resolves the user's Stripe customer in three steps: the stored stripeid, then a search by
     * email, then creating a customer from the user's email and name. A failed retrieve for the
     * stored id is logged and falls through to the email lookup.
     */
    public Customer loadCustomer(User inUser) throws StripeException
    {
    	String stripeid = inUser.get("stripeid");
    	Customer customer = null;
    	if( stripeid != null )
    	{
	    	try
	    	{
	    		customer = loadCustomerById(stripeid);
	    		return customer;
	    	}
	    	catch (StripeException e)
	    	{
				log.info("No Stripe user found for stripid"+ stripeid);   			
	    	}
    	}
    	String email = inUser.getEmail();
    	customer = loadCustomerByEmail(email);
    	if( customer == null)
    	{
    		 RequestOptions requestOptions = getRequestOptions();
        	CustomerCreateParams params = CustomerCreateParams.builder()
        			  .setEmail(email)
        			  .setName(inUser.getName())
        			  .build();
        	// Only reached when the email search found nothing, so each new customer is created
        	// from the user's email and name.
        	customer = Customer.create(params, requestOptions);
    	}
    	// The resolved customer id is written to the user's stripeid and the user saved, so later
    	// calls can take the first path.
    	if( customer.getId() != stripeid)
    	{
    		inUser.setValue("stripeid", customer.getId());
    		getTestBench().getUserManager().saveUser(inUser);
    	}
    	return customer;
    }


    /**
     * Subscribes the user to a plan with default_incomplete payment behaviour, so the subscription
     * stays incomplete until its first invoice is paid; the new id is stored on the user as
     * subscription_id.
     */
    public Subscription createSubscriptionForUser(User inUser, String planId) throws StripeException {
    	
    	Customer customer = loadCustomer(inUser);
    
    	
        if (customer != null) {
            RequestOptions requestOptions = getRequestOptions();

            // Create a subscription for the customer with the specified plan (planId)
            SubscriptionCreateParams params = SubscriptionCreateParams.builder()
                    .setCustomer(customer.getId())
                    .addItem(SubscriptionCreateParams.Item.builder()
                            .setPlan(planId)
                            .build())
                    .setPaymentBehavior(SubscriptionCreateParams.PaymentBehavior.DEFAULT_INCOMPLETE)
                    .build();

            // The subscription is created on the Stripe customer that loadCustomer resolved.
            Subscription subscription = Subscription.create(params, requestOptions);

            // Update user record with subscription details
            inUser.setValue("subscription_id", subscription.getId());
            getTestBench().getUserManager().saveUser(inUser);

            return subscription;
        } else {
            // Handle customer not found
            throw new OpenEditException("Stripe customer not found for user");
        }
    }
    
    /**
     * Moves a subscription to a new plan by changing its first item; passing that item's id
     * replaces the item rather than adding a second one.
     */
    public Subscription updateSubscription(String subscriptionId, String newPlanId) throws StripeException {
        RequestOptions requestOptions = getRequestOptions();

        // Retrieve the subscription
        Subscription subscription = Subscription.retrieve(subscriptionId, requestOptions);

        // Update the subscription with the new plan
        SubscriptionUpdateParams params = SubscriptionUpdateParams.builder()
                .addItem(
                        SubscriptionUpdateParams.Item.builder()
                                .setId(subscription.getItems().getData().get(0).getId())
                                .setPlan(newPlanId)
                                .build()
                )
                .build();
        

        return subscription.update(params, requestOptions);
    }
    /**
     * Throws StripeException when the id does not resolve, which loadCustomer catches to fall back
     * to email search.
     */
    public Customer loadCustomerById(String inStripeid) throws StripeException
    {
        RequestOptions requestOptions = getRequestOptions();

    	Customer c = Customer.retrieve(inStripeid, requestOptions);
    	
    	return c;
    }
    /**
     * Returns the first card payment method attached to the user's customer, in the order Stripe
     * lists them, or null when there is none. loadCustomer may create the customer as a side
     * effect.
     */
    public PaymentMethod getSavedCardForUser(User inUser) throws StripeException
    {
    	Customer c = loadCustomer(inUser);
    	if( c == null )
    	{
    		return null;
    	}
    	
    	  Map<String, Object> params = new HashMap<>();
    	  params.put("customer", c.getId());
    	  params.put("type", "card");
    	  PaymentMethodCollection paymentMethods =
    	    PaymentMethod.list(params, getRequestOptions());
       
        
    	  if (paymentMethods != null && !paymentMethods.getData().isEmpty()) {
            return paymentMethods.getData().get(0);
        } else {
            // No saved card found
            return null;
        }
    }
    
    /**
     * Walks every page of active products, 100 per page, for one whose productid metadata equals
     * the argument, and returns null if none match. The first list call only supplies the
     * collection whose autoPagingIterable then fetches each page.
     */
    public Product findProduct(String inProductid) throws StripeException
    {
    	 RequestOptions options = getRequestOptions();
    	 
    	 Map<String, Object> searchParams = new HashMap<String, Object>();
       	  searchParams.put("limit", 100);
          searchParams.put("active",true);
          
          ProductCollection products = Product.list(searchParams, options);
         
     	 
           for (Product p : products.autoPagingIterable(searchParams, options))
           {
        	   String metadataProductId = p.getMetadata().get("productid");
        	   
        	   // Comparing from the argument also covers products without the productid metadata
        	   // key; the argument itself must not be null.
        	   if( inProductid.equals(metadataProductId))
        	   {
        		   return p;
        	   }
           }
           return null;
    }

	/**
	 * stripemode true selects the live key stripeprivatekey, false selects stripeprivatetestkey.
	 */
	public String getPrivateKey()
	{
		TestBench bench = getTestBench();
		boolean livemode = bench.getBoolean("stripemode");
		String privateKey = null;
		if (!livemode)
		{
			privateKey = bench.get("stripeprivatetestkey");
		}
		else
		{
			privateKey = bench.get("stripeprivatekey");
		}
		return privateKey;
	}

	/**
	 * Uses the same stripemode switch as getPrivateKey, returning the matching publishable key.
	 */
	public String getPublicKey()
	{
		TestBench bench = getTestBench();
		boolean livemode = bench.getBoolean("stripemode");
		String publicKey = null;

		if (!livemode)
		{
			publicKey = bench.get("stripepublictestkey");
		}
		else
		{
			publicKey = bench.get("stripepublickey");
		}
		return publicKey;
	}
    
}
