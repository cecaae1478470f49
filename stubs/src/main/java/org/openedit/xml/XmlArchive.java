/* Stand-in for the host framework: the base of archives that keep records as XML files read through the PageManager. */
package org.openedit.xml;

import org.openedit.page.manage.PageManager;
import org.openedit.util.XmlUtil;

public class XmlArchive
{
	protected PageManager fieldPageManager;
	protected XmlUtil fieldXmlUtil;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		fieldXmlUtil = inXmlUtil;
	}
}
