package org.elneno.store.customer;

import org.openedit.data.BaseData;

/**
 * A postal address, with the values of an "address" row: name, business, address1, address2,
 * city, state, zip, country.
 */
public class Address extends BaseData
{
	public String getCity()
	{
		return get("city");
	}

	public String getState()
	{
		return get("state");
	}

	/**
	 * The key is "zip", so an order stores this value as "shipping-zip" or "billing-zip".
	 */
	public String getZipCode()
	{
		return get("zip");
	}

	public String getCountry()
	{
		return get("country");
	}
}
