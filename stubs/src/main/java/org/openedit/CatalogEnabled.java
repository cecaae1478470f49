/* Stand-in for the host framework: a bean made once per catalog, which is handed its catalog id. */
package org.openedit;

public interface CatalogEnabled
{
	String getCatalogId();
	void setCatalogId(String inCatalogId);
}
