/*
 * Stand-in for the host framework: a category searcher whose children are listed in the order of a
 * chosen field (setSort, "name" by default), and which deletes whole subtrees.
 */
package org.entermediadb.elasticsearch.categories;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.Category;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.openedit.Data;

public class ElasticCategorySearcher extends CategorySearcher
{
	protected String fieldSort = "name";

	public String getSort()
	{
		return fieldSort;
	}

	public void setSort(String inSort)
	{
		fieldSort = inSort;
	}

	/** The saved categories whose parent is the category, in the order of the sort field. */
	public List<Category> getChildren(Category inParent)
	{
		List<Category> children = new ArrayList<Category>();
		for (Object hit : query().exact("parentid", inParent.getId()).sort(getSort()).search())
		{
			Category child = getCategory(((Data) hit).getId());
			if (child != null)
			{
				children.add(child);
			}
		}
		return children;
	}

	/** Deletes the category and every category under it. */
	public synchronized void deleteCategoryTree(Category inCategory)
	{
		List<Category> all = new ArrayList<Category>();
		collect(inCategory, all);
		deleteAll(all, null);
	}

	protected void collect(Category inCategory, List<Category> inAll)
	{
		inAll.add(inCategory);
		for (Category child : getChildren(inCategory))
		{
			collect(child, inAll);
		}
	}
}
