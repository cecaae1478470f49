/*
 * Extends a link loaded from XML with the store's category tree. When a link's id matches a
 * category in the store, each subcategory becomes a child link carrying its id, name and path, and
 * each of those gets its own subcategories in turn, down to the leaves. The store must be set
 * before any link is checked.
 */
package org.elneno.store.links;

import java.util.Iterator;

import org.dom4j.Element;
import org.entermediadb.links.Link;
import org.entermediadb.links.XmlLinkLoader;
import org.openedit.OpenEditException;
import org.elneno.store.Category;
import org.elneno.store.Store;

public class XmlCatalogLinkLoader extends XmlLinkLoader
{
	protected Store fieldStore;
	
	public Store getStore()
	{
		return fieldStore;
	}
	public void setStore(Store inStore)
	{
		fieldStore = inStore;
	}
	protected void checkLink(Element inElement, Link inLink) throws OpenEditException
	{
		// A link whose id names no category is left unchanged.
		Category parent = getStore().getCategory(inLink.getId());
		if( parent != null)
		{
			for (Iterator iter = parent.getChildren().iterator(); iter.hasNext();)
			{
				Category child = (Category) iter.next();
				Link childLink = makeCatalogLink(child);
				inLink.addChild(childLink);
			}
			
		}
		
	}
	/**
	 * Recursion ends at categories with no children.
	 */
	private Link makeCatalogLink(Category inCatalog)
	{
		Link link = new Link();
		link.setId(inCatalog.getId());
		link.setText(inCatalog.getName());
		link.setPath(inCatalog.getLink());
		for(Iterator iter = inCatalog.getChildren().iterator(); iter.hasNext();)
		{
			Category childCat = (Category) iter.next();
			Link childLink = makeCatalogLink(childCat);
			link.addChild(childLink);
		}
		return link;
	}
}
