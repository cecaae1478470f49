/*
 * Stand-in for the host framework: a category tree searcher whose records are ElasticCategories, with a sort for
 * its hits (children listed in that order), and which deletes whole subtrees.
 */
package org.entermediadb.elasticsearch.categories;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.Category;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.openedit.Data;
import org.openedit.hittracker.SearchQuery;

public class ElasticCategorySearcher extends CategorySearcher
{
	protected String fieldSort;

	public String getSort()
	{
		return fieldSort;
	}

	/** The field that searches sort by when their query names no sort. */
	public void setSort(String inSort)
	{
		fieldSort = inSort;
	}

	public Data createNewData()
	{
		ElasticCategory category = new ElasticCategory();
		category.setCategorySearcher(this);
		return category;
	}

	public SearchQuery createSearchQuery()
	{
		SearchQuery query = super.createSearchQuery();
		if (getSort() != null)
		{
			query.addSortBy(getSort());
		}
		return query;
	}

	/** The saved categories whose parent is the category, in the order of the sort field. */
	public List<Category> getChildren(Category inParent)
	{
		List<Category> children = new ArrayList<Category>();
		for (Object hit : query().exact("parentid", inParent.getId()).search())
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
