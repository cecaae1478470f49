/* Stand-in for the host framework: the results of a search, a collection of Data read in pages. */
package org.openedit.hittracker;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openedit.Data;
import org.openedit.data.Searcher;

public abstract class HitTracker<T> extends AbstractCollection<T>
{
	protected List<T> fieldList;
	protected Searcher fieldSearcher;
	protected SearchQuery fieldSearchQuery;
	protected String fieldHitsName = "hits";
	protected String fieldSessionId;
	protected int fieldHitsPerPage = 20;
	protected int fieldPage = 1;

	public HitTracker()
	{
		fieldList = new ArrayList<T>();
	}

	public HitTracker(List<T> inList)
	{
		fieldList = inList;
	}

	public List<T> getList()
	{
		return fieldList;
	}

	public Iterator<T> iterator()
	{
		return fieldList.iterator();
	}

	public int size()
	{
		return fieldList.size();
	}

	public boolean add(T inHit)
	{
		return fieldList.add(inHit);
	}

	public Data get(int inIndex)
	{
		return (Data) fieldList.get(inIndex);
	}

	public Data first()
	{
		return fieldList.isEmpty() ? null : (Data) fieldList.get(0);
	}

	public Searcher getSearcher()
	{
		return fieldSearcher;
	}

	public void setSearcher(Searcher inSearcher)
	{
		fieldSearcher = inSearcher;
	}

	public SearchQuery getSearchQuery()
	{
		return fieldSearchQuery;
	}

	public void setSearchQuery(SearchQuery inQuery)
	{
		fieldSearchQuery = inQuery;
	}

	public String getHitsName()
	{
		return fieldHitsName;
	}

	public void setHitsName(String inName)
	{
		fieldHitsName = inName;
	}

	public String getSessionId()
	{
		if (fieldSessionId == null)
		{
			fieldSessionId = getHitsName() + (fieldSearcher == null ? "" : fieldSearcher.getCatalogId() + fieldSearcher.getSearchType());
		}
		return fieldSessionId;
	}

	/** The hits a user picked; with no picking, all of them. */
	public HitTracker getSelectedHitracker()
	{
		return this;
	}

	public void enableBulkOperations()
	{
	}

	public int getHitsPerPage()
	{
		return fieldHitsPerPage;
	}

	public void setHitsPerPage(int inHitsPerPage)
	{
		fieldHitsPerPage = inHitsPerPage;
	}

	public int getPage()
	{
		return fieldPage;
	}

	public void setPage(int inPage)
	{
		fieldPage = inPage;
	}

	public int getTotalPages()
	{
		return fieldHitsPerPage <= 0 ? 1 : Math.max(1, (size() + fieldHitsPerPage - 1) / fieldHitsPerPage);
	}

	/** Moves to the next page and returns it, or 0 past the last. */
	public int nextPage()
	{
		if (fieldPage >= getTotalPages())
		{
			return 0;
		}
		fieldPage++;
		return fieldPage;
	}

	/** The page (from 1) that holds the hit at the index (from 0). */
	public int getPageForIndexLocation(int inIndex)
	{
		return fieldHitsPerPage <= 0 ? 1 : inIndex / fieldHitsPerPage + 1;
	}

	/** The hits of the current page. */
	public List<T> getPageOfHits()
	{
		if (fieldHitsPerPage <= 0)
		{
			return fieldList;
		}
		int start = Math.min((fieldPage - 1) * fieldHitsPerPage, size());
		return fieldList.subList(start, Math.min(start + fieldHitsPerPage, size()));
	}
}
