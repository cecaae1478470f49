/* Stand-in for the host framework: the category objects a CategorySearcher holds; saves them, or forgets them so they are read again. */
package org.entermediadb.asset.xmldb;

import java.util.ArrayList;
import java.util.Collection;

import org.openedit.Data;

public class CategoryArchive
{
	protected CategorySearcher fieldCategorySearcher;

	public CategoryArchive(CategorySearcher inSearcher)
	{
		fieldCategorySearcher = inSearcher;
	}

	public void saveAll()
	{
		Collection<Data> all;
		synchronized (fieldCategorySearcher)
		{
			all = new ArrayList<Data>(fieldCategorySearcher.fieldCategories.values());
		}
		fieldCategorySearcher.saveAllData(all, null);
	}

	public void clearCategories()
	{
		synchronized (fieldCategorySearcher)
		{
			fieldCategorySearcher.fieldCategories.clear();
		}
	}
}
