package org.elneno.testbench.xmldb;

import org.openedit.CatalogEnabled;

/**
 * The base of the XML archives: the catalog whose files they keep.
 */
public class BaseDataArchive implements CatalogEnabled
{
	/**
	 * Holds the catalog id exactly as set; nothing here checks it for null or empty.
	 */
	protected String fieldCatalogId;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
}
