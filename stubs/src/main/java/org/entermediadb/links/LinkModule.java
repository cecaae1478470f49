/*
 * Stand-in for the host framework: the module that puts a link tree on a page. loadLinks reads the XML file of
 * the page value "linkpath" with the catalog bean named by "linkloader" (an XmlLinkLoader) and puts the root
 * link on the page as "linktree".
 */
package org.entermediadb.links;

import java.io.InputStream;

import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.XmlUtil;

public class LinkModule
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public Link loadLinks(WebPageRequest inReq) throws Exception
	{
		String catalogid = inReq.findValue("catalogid");
		XmlLinkLoader loader = (XmlLinkLoader) fieldModuleManager.getBean(catalogid, inReq.findValue("linkloader"));
		Page page = fieldPageManager.getPage(inReq.findValue("linkpath"));
		if (!page.exists())
		{
			throw new OpenEditException("No links at " + page.getPath());
		}
		try (InputStream in = page.getInputStream())
		{
			Link root = loader.loadLinks(new XmlUtil().getXml(in, "UTF-8"));
			inReq.putPageValue("linktree", root);
			return root;
		}
	}
}
