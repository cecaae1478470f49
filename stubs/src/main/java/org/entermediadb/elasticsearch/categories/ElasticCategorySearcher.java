/* Stand-in for the host framework: a category tree searcher whose records are ElasticCategories, with a sort for its hits. */
package org.entermediadb.elasticsearch.categories;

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
}
