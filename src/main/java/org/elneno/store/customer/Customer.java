/*
 * Holds a buyer as a User plus its own values. Identity and names come from the user unless the
 * customer has its own, and contact values are stored on the customer. The two addresses and the
 * tax-rate list are plain fields filled in by callers.
 */
package org.elneno.store.customer;

import java.util.ArrayList;
import java.util.List;

import org.elneno.store.TaxRate;
import org.openedit.data.BaseData;
import org.openedit.users.User;

/**
 * The user who buys: contact values (company, phone1, email, firstName, lastName, fax), a billing
 * and a shipping address, and the tax rates that apply to them.
 */
public class Customer extends BaseData
{
	protected User fieldUser;
	/**
	 * Both addresses start empty rather than null, so a caller can fill one in place with
	 * setProperties.
	 */
	protected Address fieldBillingAddress = new Address();
	protected Address fieldShippingAddress = new Address();
	protected List<TaxRate> fieldTaxRates = new ArrayList<TaxRate>();

	public Customer(User inUser)
	{
		fieldUser = inUser;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public String getId()
	{
		// With a user attached, the user's id wins over any id set on the customer.
		return fieldUser == null ? super.getId() : fieldUser.getId();
	}

	public String getUserName()
	{
		return fieldUser == null ? getId() : fieldUser.getUserName();
	}

	public String getFirstName()
	{
		String name = get("firstName");
		// A stored firstName wins; the user's name is only used when none is set.
		return name == null && fieldUser != null ? fieldUser.getFirstName() : name;
	}

	public void setFirstName(String inName)
	{
		setValue("firstName", inName);
	}

	public String getLastName()
	{
		String name = get("lastName");
		return name == null && fieldUser != null ? fieldUser.getLastName() : name;
	}

	public void setLastName(String inName)
	{
		setValue("lastName", inName);
	}

	public void setCompany(String inCompany)
	{
		setValue("company", inCompany);
	}

	public void setPhone1(String inPhone)
	{
		setValue("phone1", inPhone);
	}

	public void setEmail(String inEmail)
	{
		setValue("email", inEmail);
	}

	public void setFax(String inFax)
	{
		setValue("fax", inFax);
	}

	public Address getBillingAddress()
	{
		return fieldBillingAddress;
	}

	public void setBillingAddress(Address inAddress)
	{
		fieldBillingAddress = inAddress;
	}

	public Address getShippingAddress()
	{
		return fieldShippingAddress;
	}

	public void setShippingAddress(Address inAddress)
	{
		fieldShippingAddress = inAddress;
	}

	public List<TaxRate> getTaxRates()
	{
		return fieldTaxRates;
	}

	public void setTaxRates(List<TaxRate> inTaxRates)
	{
		// Null becomes an empty list, so getTaxRates never returns null.
		fieldTaxRates = inTaxRates == null ? new ArrayList<TaxRate>() : inTaxRates;
	}
}
