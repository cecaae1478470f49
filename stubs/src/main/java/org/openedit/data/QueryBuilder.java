/* Stand-in for the host framework: builds a SearchQuery term by term and runs it on its searcher. */
package org.openedit.data;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.entermediadb.elasticsearch.ElasticSearchQuery;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;

public class QueryBuilder
{
	protected Searcher fieldSearcher;
	protected SearchQuery fieldQuery;
	protected boolean fieldIgnoreEmpty;

	public QueryBuilder(Searcher inSearcher)
	{
		fieldSearcher = inSearcher;
		fieldQuery = inSearcher.createSearchQuery();
	}

	public SearchQuery getQuery()
	{
		return fieldQuery;
	}

	protected boolean skip(Object inValue)
	{
		return fieldIgnoreEmpty && (inValue == null || String.valueOf(inValue).trim().isEmpty());
	}

	protected QueryBuilder term(String inField, String inOperation, Object inValue)
	{
		if (!skip(inValue))
		{
			fieldQuery.addTerm(fieldSearcher.getDetail(inField) != null ? fieldSearcher.getDetail(inField) : detail(inField), inOperation, inValue);
		}
		return this;
	}

	protected PropertyDetail detail(String inField)
	{
		PropertyDetail detail = new PropertyDetail();
		detail.setId(inField);
		return detail;
	}

	public QueryBuilder ignoreEmpty()
	{
		fieldIgnoreEmpty = true;
		return this;
	}

	public QueryBuilder exact(String inField, String inValue)
	{
		return term(inField, "exact", inValue);
	}

	public QueryBuilder exact(String inField, boolean inValue)
	{
		return term(inField, "exact", String.valueOf(inValue));
	}

	public QueryBuilder exact(String inField, Data inValue)
	{
		return term(inField, "exact", inValue == null ? null : inValue.getId());
	}

	public QueryBuilder match(String inField, String inValue)
	{
		return term(inField, "matches", inValue);
	}

	public QueryBuilder contains(String inField, String inValue)
	{
		return term(inField, "contains", inValue);
	}

	public QueryBuilder startsWith(String inField, String inValue)
	{
		return term(inField, "startswith", inValue);
	}

	public QueryBuilder not(String inField, String inValue)
	{
		return term(inField, "not", inValue);
	}

	public QueryBuilder exists(String inField)
	{
		fieldQuery.addTerm(detail(inField), "exists", null);
		return this;
	}

	public QueryBuilder missing(String inField)
	{
		fieldQuery.addTerm(detail(inField), "missing", null);
		return this;
	}

	public QueryBuilder after(String inField, Date inDate)
	{
		return term(inField, "after", inDate);
	}

	public QueryBuilder before(String inField, Date inDate)
	{
		return term(inField, "before", inDate);
	}

	/** Values of the field dated in the last given number of days. */
	public QueryBuilder since(String inField, int inDays)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, -inDays);
		return after(inField, calendar.getTime());
	}

	public QueryBuilder orgroup(String inField, Collection inValues)
	{
		if (!fieldIgnoreEmpty || (inValues != null && !inValues.isEmpty()))
		{
			fieldQuery.addOrsGroup(inField, inValues);
		}
		return this;
	}

	public QueryBuilder notgroup(String inField, Collection inValues)
	{
		if (!fieldIgnoreEmpty || (inValues != null && !inValues.isEmpty()))
		{
			fieldQuery.addNotGroup(inField, inValues);
		}
		return this;
	}

	/** Any one of the terms may match, instead of all of them. */
	public QueryBuilder or()
	{
		fieldQuery.setAndTogether(false);
		return this;
	}

	public QueryBuilder sort(String inSort)
	{
		fieldQuery.addSortBy(inSort);
		return this;
	}

	public QueryBuilder named(String inName)
	{
		fieldQuery.setHitsName(inName);
		return this;
	}

	/** Facets are counts for a user interface; the stand-in keeps none. */
	public QueryBuilder facet(String inField)
	{
		return this;
	}

	/** Asks for the field's facet aggregations (see ElasticSearchQuery.addFacet). */
	public QueryBuilder addFacet(String inField)
	{
		if (fieldQuery instanceof ElasticSearchQuery)
		{
			((ElasticSearchQuery) fieldQuery).addFacet(inField);
		}
		return this;
	}

	/** Adds a term for each field named in the request's "field" parameters, with its "operation" and value. */
	public QueryBuilder terms(WebPageRequest inReq)
	{
		SearchQuery standard = fieldSearcher.addStandardSearchTerms(inReq);
		if (standard != null)
		{
			fieldQuery.getTerms().addAll(standard.getTerms());
		}
		return this;
	}

	public QueryBuilder attachSecurity(WebPageRequest inReq)
	{
		if (fieldSearcher instanceof BaseElasticSearcher)
		{
			fieldQuery = ((BaseElasticSearcher) fieldSearcher).attachSecurity(inReq, fieldQuery);
		}
		return this;
	}

	public HitTracker search()
	{
		return fieldSearcher.search(fieldQuery);
	}

	public HitTracker search(WebPageRequest inReq)
	{
		return fieldSearcher.cachedSearch(inReq, fieldQuery);
	}

	public HitTracker search(WebPageRequest inReq, int inHitsPerPage)
	{
		fieldQuery.setHitsPerPage(inHitsPerPage);
		return search(inReq);
	}

	public Data searchOne()
	{
		HitTracker hits = search();
		return hits.isEmpty() ? null : hits.first();
	}
}
