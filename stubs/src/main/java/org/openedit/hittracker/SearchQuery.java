/* Stand-in for the host framework: the terms, sort order and options of one search. */
package org.openedit.hittracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openedit.data.PropertyDetail;

public class SearchQuery
{
	protected List<Term> fieldTerms = new ArrayList<Term>();
	protected List<String> fieldSorts = new ArrayList<String>();
	protected Map<String, Object> fieldValues = new HashMap<String, Object>();
	protected boolean fieldAndTogether = true;
	protected boolean fieldForceEmpty;
	protected boolean fieldSecurityAttached;
	protected Collection fieldSecurityIds;
	protected int fieldHitsPerPage = 0;
	protected String fieldHitsName = "hits";

	public Term addTerm(String inField, String inOperation, Object inValue)
	{
		PropertyDetail detail = new PropertyDetail();
		detail.setId(inField);
		return addTerm(detail, inOperation, inValue);
	}

	public Term addTerm(PropertyDetail inDetail, String inOperation, Object inValue)
	{
		Term term = new Term(inDetail, inOperation, inValue);
		fieldTerms.add(term);
		return term;
	}

	public void addExact(String inField, String inValue)
	{
		addTerm(inField, "exact", inValue);
	}

	public void addMatches(String inField, String inValue)
	{
		addTerm(inField, "matches", inValue);
	}

	/** Matches the text in any field. */
	public void addMatches(String inValue)
	{
		addTerm("description", "matches", inValue);
	}

	public void addContains(String inField, String inValue)
	{
		addTerm(inField, "contains", inValue);
	}

	public void addAfter(String inField, Date inDate)
	{
		addTerm(inField, "after", inDate);
	}

	public void addBefore(String inField, Date inDate)
	{
		addTerm(inField, "before", inDate);
	}

	public void addExists(String inField)
	{
		addTerm(inField, "exists", null);
	}

	public void addMissing(String inField)
	{
		addTerm(inField, "missing", null);
	}

	public void addOrsGroup(String inField, Collection inValues)
	{
		addTerm(inField, "orgroup", new ArrayList(inValues));
	}

	/** The values are separated by spaces. */
	public void addOrsGroup(String inField, String inValues)
	{
		List<String> values = new ArrayList<String>();
		for (String value : inValues.trim().split("\\s+"))
		{
			values.add(value);
		}
		addTerm(inField, "orgroup", values);
	}

	public void addNotGroup(String inField, Collection inValues)
	{
		addTerm(inField, "notgroup", new ArrayList(inValues));
	}

	public void addGreaterThan(PropertyDetail inDetail, long inValue)
	{
		addTerm(inDetail, "greaterthan", inValue);
	}

	public void addLessThan(PropertyDetail inDetail, long inValue)
	{
		addTerm(inDetail, "lessthan", inValue);
	}

	public List getTerms()
	{
		return fieldTerms;
	}

	public Term getTermByDetailId(String inId)
	{
		for (Term term : fieldTerms)
		{
			if (term.getDetail().getId().equals(inId))
			{
				return term;
			}
		}
		return null;
	}

	public Term getTermByTermId(String inId)
	{
		for (Term term : fieldTerms)
		{
			if (term.getId().equals(inId))
			{
				return term;
			}
		}
		return null;
	}

	public void removeTerm(Term inTerm)
	{
		fieldTerms.remove(inTerm);
	}

	public void removeTerm(String inDetailId)
	{
		fieldTerms.removeIf(term -> term.getDetail().getId().equals(inDetailId));
	}

	public void addSortBy(String inSort)
	{
		fieldSorts.add(inSort);
	}

	public String getSortBy()
	{
		return fieldSorts.isEmpty() ? null : fieldSorts.get(0);
	}

	public List<String> getSorts()
	{
		return fieldSorts;
	}

	public boolean isAndTogether()
	{
		return fieldAndTogether;
	}

	public void setAndTogether(boolean inAnd)
	{
		fieldAndTogether = inAnd;
	}

	public Object getValue(String inKey)
	{
		return fieldValues.get(inKey);
	}

	public void setValue(String inKey, Object inValue)
	{
		fieldValues.put(inKey, inValue);
	}

	public boolean isForceEmpty()
	{
		return fieldForceEmpty;
	}

	public void setForceEmpty(boolean inForceEmpty)
	{
		fieldForceEmpty = inForceEmpty;
	}

	public void setSecurityAttached(boolean inAttached)
	{
		fieldSecurityAttached = inAttached;
	}

	public void setSecurityIds(Collection inIds)
	{
		fieldSecurityIds = inIds;
	}

	public int getHitsPerPage()
	{
		return fieldHitsPerPage;
	}

	public void setHitsPerPage(int inHitsPerPage)
	{
		fieldHitsPerPage = inHitsPerPage;
	}

	public String getHitsName()
	{
		return fieldHitsName;
	}

	public void setHitsName(String inName)
	{
		fieldHitsName = inName;
	}

	public SearchQuery copy()
	{
		SearchQuery copy = newQuery();
		copy.fieldTerms.addAll(fieldTerms);
		copy.fieldSorts.addAll(fieldSorts);
		copy.fieldValues.putAll(fieldValues);
		copy.fieldAndTogether = fieldAndTogether;
		copy.fieldForceEmpty = fieldForceEmpty;
		copy.fieldHitsPerPage = fieldHitsPerPage;
		copy.fieldHitsName = fieldHitsName;
		return copy;
	}

	protected SearchQuery newQuery()
	{
		return new SearchQuery();
	}

	public boolean isSecurityAttached()
	{
		return fieldSecurityAttached;
	}

	/** The ids a security allows, or null for no limit. */
	public Collection getSecurityIds()
	{
		return fieldSecurityIds;
	}

	public String toString()
	{
		return fieldTerms + " sort " + fieldSorts;
	}
}
