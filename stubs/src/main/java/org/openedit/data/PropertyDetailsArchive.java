/* Stand-in for the host framework: the field definitions of a catalog's search types. */
package org.openedit.data;

import org.openedit.profile.UserProfile;

public class PropertyDetailsArchive
{
	protected SearcherManager fieldSearcherManager;
	protected String fieldCatalogId;

	public PropertyDetailsArchive(SearcherManager inManager, String inCatalogId)
	{
		fieldSearcherManager = inManager;
		fieldCatalogId = inCatalogId;
	}

	/** A view shows every declared field of its search type. */
	public ViewFieldList getViewFields(String inSearchType, String inView, UserProfile inProfile)
	{
		ViewFieldList list = new ViewFieldList();
		for (PropertyDetail detail : fieldSearcherManager.getSearcher(fieldCatalogId, inSearchType).getPropertyDetails())
		{
			list.add(detail);
		}
		return list;
	}

	public void clearCache()
	{
	}
}
