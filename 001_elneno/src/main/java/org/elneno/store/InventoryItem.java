package org.elneno.store;

/**
 * A stock keeping unit of a product.
 */
public class InventoryItem
{
	protected String fieldSku;
	protected Product fieldProduct;

	public String getSku()
	{
		return fieldSku;
	}

	public void setSku(String inSku)
	{
		fieldSku = inSku;
	}

	public Product getProduct()
	{
		return fieldProduct;
	}

	public void setProduct(Product inProduct)
	{
		fieldProduct = inProduct;
	}
}
