package org.elneno.store;

import java.util.ArrayList;
import java.util.List;

import org.openedit.Data;
import org.openedit.data.BaseData;

/**
 * A category of the store's catalog ("storecategory" row: name, "parentid", and "link", the path
 * of its page). Its children are the categories whose parentid is its id, by name.
 */
public class Category extends BaseData
{
	protected Store fieldStore;

	/**
	 * The store is needed to look up the children.
	 */
	public Category(Store inStore)
	{
		fieldStore = inStore;
	}

	public String getLink()
	{
		return get("link");
	}

	public List<Category> getChildren()
	{
		List<Category> children = new ArrayList<Category>();
		// One search per call. Each hit is reloaded through getCategory, so children carry the
		// row's properties and this store.
		for (Object hit : fieldStore.getSearcher("storecategory").query().exact("parentid", getId()).sort("name").search())
		{
			children.add(fieldStore.getCategory(((Data) hit).getId()));
		}
		return children;
	}
}
