/* Stand-in for the host framework: boots a WebServer over a web app folder, with no HTTP. */
package org.openedit;

import java.io.File;

public class TestFixture
{
	protected String fieldRootPath = "webapp";
	protected String fieldCatalogId;
	protected WebServer fieldWebServer;

	public void setRootPath(String inRootPath)
	{
		fieldRootPath = inRootPath;
	}

	public String getRootPath()
	{
		return fieldRootPath;
	}

	/** The catalog the fixture's caller works in. */
	public void setCategoryId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public synchronized WebServer getWebServer()
	{
		if (fieldWebServer == null)
		{
			fieldWebServer = new WebServer(new File(fieldRootPath).getAbsoluteFile());
		}
		return fieldWebServer;
	}
}
