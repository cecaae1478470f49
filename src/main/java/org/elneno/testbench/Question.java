/*
 * Holds one test question. Its text and other values live in the inherited property map, while its
 * categories and answer responses are kept in lazily created lists. Categories link to parents,
 * which buildCategorySet and getCategoryAndParents walk upward, and the first category is the
 * default. Responses are unique by id and count as correct when their "correct" value is true.
 * toJson hides correctness unless asked to include it.
 */
package org.elneno.testbench;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.entermediadb.asset.Category;
import org.openedit.data.BaseData;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.page.Page;

public class Question extends BaseData
{

	protected String fieldSourcePath;
	protected String fieldCatalogId;
	protected Page fieldSourcePage;
	/**
	 * Holds Category objects, unique by id through addCategory; the entry at index 0 is what
	 * getDefaultCategory returns.
	 */
	protected List fieldCategories;
	protected List<Response> fieldResponses;
	protected String fieldCreatedBy;

	private List fieldKeywords;

	private TestBench fieldTestBench;

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public Question(TestBench inBench)
	{
		fieldTestBench = inBench;
	}

	public void setValue(String inKey, Object inValue)
	{
		if (inKey.equals("category"))
		{
		}
		// A category-exact value may arrive as a collection of ids; only its first element is
		// used, so ["a","b"] resolves and stores "a". The resolved category replaces every
		// existing one. An empty collection resolves to no category and leaves the list untouched.
		if (inKey.equals("category-exact"))
		{
			Collection catids = null;
			if (inValue instanceof Collection)
			{
				catids = (Collection) inValue;
				if (catids.size() > 0)
				{
					Object stuff[] = catids.toArray();
					inValue = stuff[0];
				}
			}
			Category cat = (inValue instanceof Collection) ? null : getTestBench().getCategory((String) inValue);
			if (cat != null)
			{
				getCategories().clear();
				addCategory(cat);
			}
		}

		// Runs after the category handling, so for a non-empty collection the stored value is the
		// single id picked above.
		super.setValue(inKey, inValue);
	}

	public String getCreatedBy()
	{
		return fieldCreatedBy;
	}

	public void setCreatedBy(String inCreatedBy)
	{
		fieldCreatedBy = inCreatedBy;
	}

	public List<Response> getResponses()
	{
		// Created on first access so callers can add without a null check; setResponses can swap
		// in a caller's list.
		if (fieldResponses == null)
		{
			fieldResponses = new ArrayList<>();
		}
		return fieldResponses;
	}

	public void setResponses(List inResponses)
	{
		fieldResponses = inResponses;
	}

	public String toString()
	{
		return getId() + " : " + getText();
	}

	public String getName()
	{
		return getText();
	}

	public void setName(String inName)
	{
		setProperty("name", inName);
	}

	public String getSourcePath()
	{
		return fieldSourcePath;
	}

	public void setSourcePath(String inSourcePath)
	{
		fieldSourcePath = inSourcePath;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public Page getSourcePage()
	{
		return fieldSourcePage;
	}

	public void setSourcePage(Page inSourcePage)
	{
		fieldSourcePage = inSourcePage;
	}

	public List getCategories()
	{
		if (fieldCategories == null)
		{
			fieldCategories = new ArrayList<>();
		}
		return fieldCategories;
	}

	public void setCategories(List inCategories)
	{
		fieldCategories = inCategories;
	}

	public void addCategory(Category inCategory)
	{
		if (inCategory == null)
		{
			return;
		}
		// Membership is by category id, so another Category object with the same id is not added.
		if (!isInCategory(inCategory))
		{
			getCategories().add(inCategory);
		}
	}

	public boolean isInCategory(Category inCat)
	{
		return isInCategory(inCat.getId());
	}

	public boolean isInCategory(String inCategoryId)
	{
		Iterator iter = getCategories().iterator();
		while (iter.hasNext())
		{
			Category element = (Category) iter.next();
			if (element.getId().equals(inCategoryId))
			{
				return true;
			}
		}
		return false;
	}

	public void addResponse(Response inResponse)
	{

		// A response with the same id is removed first, so the new one replaces it and moves to
		// the end of the list.
		Response current = getResponse(inResponse.getId());
		// Duplicate    Responses
		if (current != null)
		{
			getResponses().remove(current);
		}

		getResponses().add(inResponse);

	}

	public List getCorrectResponses()
	{
		ArrayList responses = new ArrayList();
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response r = (Response) iterator.next();
			if (isResponseCorrect(r))
			{
				responses.add(r);
			}
		}
		return responses;
	}

	public boolean isResponseCorrect(Response inResponse)
	{
		if (inResponse.getBoolean("correct"))
		{
			return true;
		}
		return false;

	}

	public Response getCorrectResponse()
	{
		// Returns the first correct response in list order, or null when none is marked;
		// hasCorrectResponse relies on that null.
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response response = (Response) iterator.next();
			if (response.getBoolean("correct"))
			{
				return response;
			}
		}
		return null;
	}

	public void setText(String inText)
	{
		setProperty("text", inText);
	}

	public String getText()
	{
		return get("text");
	}

	public Response getResponse(String inId)
	{
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response response = (Response) iterator.next();
			if (response.getId().equals(inId))
			{
				return response;
			}
		}
		return null;
	}

	public void removeCategory(Category inCategory)
	{
		if (inCategory == null)
		{
			throw new IllegalArgumentException("Categories cannot be null");
		}

		if (isInCategory(inCategory))
		{
			getCategories().remove(inCategory);
		}
	}

	public List getKeywords()
	{
		if (fieldKeywords == null)
		{
			fieldKeywords = new ArrayList();
		}
		return fieldKeywords;
	}

	public void clear()
	{

	}

	public Set buildCategorySet()
	{
		// Collects each assigned category plus all its ancestors, and the set keeps a shared
		// ancestor once. Example: categories B and C both under A give {A, B, C}.
		HashSet allCatalogs = new HashSet();
		Collection catalogs = getCategories();
		for (Iterator iter = catalogs.iterator(); iter.hasNext();)
		{
			Category catalog = (Category) iter.next();
			buildCategorySet(catalog, allCatalogs);
		}

		return allCatalogs;
	}

	protected void buildCategorySet(Category inCatalog, Set inCatalogSet)
	{
		inCatalogSet.add(inCatalog);
		Category parent = inCatalog.getParentCategory();

		if (parent != null)
		{
			buildCategorySet(parent, inCatalogSet);
		}
	}

	public Category getDefaultCategory()
	{
		if (getCategories().size() > 0)
		{
			return (Category) getCategories().get(0);
		}
		return null;
	}

	public void removeResponse(Response inResponse)
	{
		getResponses().remove(inResponse);

	}

	public HitTracker getResponseTracker()
	{
		HitTracker tracker = new ListHitTracker();
		tracker.addAll(getResponses());
		return tracker;
	}

	public List getResponsesByProperty(String inKey, String inValue)
	{
		ArrayList responses = new ArrayList();
		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response val = (Response) iterator.next();
			String prop = val.get(inKey);
			// A response without the key never matches, and a null inValue throws.
			if (inValue.equals(prop))
			{
				responses.add(val);
			}
		}
		return responses;
	}

	public String getFriendlyValues(String inResponseList)
	{
		// Splits on the shared VALUEDELMITER pattern and looks each piece up as a response id; ids
		// with no response are skipped, so only known responses add their text, joined by " , ".
		String[] vals = VALUEDELMITER.split(inResponseList);
		Collection values = Arrays.asList(vals);

		StringBuffer buffer = new StringBuffer();
		for (Iterator iterator = values.iterator(); iterator.hasNext();)
		{
			String value = (String) iterator.next();
			Response r = getResponse(value);
			if (r != null)
			{
				buffer.append(r.getText());
				if (iterator.hasNext())
				{
					buffer.append(" , ");
				}
			}
		}
		return buffer.toString();
	}

	public boolean hasCorrectResponse()
	{
		if (getCorrectResponse() == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * @param inIncludeAll
	 *            is for the editor of the test, so that they can save it all
	 */
	public JsonObject toJson(boolean inIncludeAll)
	{
		JsonObject object = new JsonObject();
		for (Iterator iterator = getProperties().keySet().iterator(); iterator.hasNext();)
		{
			String key = (String) iterator.next();
			String val = get(key);
			object.addProperty(key, val);

		}

		JsonArray responses = new JsonArray();
		object.add("responses", responses);

		for (Iterator iterator = getResponses().iterator(); iterator.hasNext();)
		{
			Response response = (Response) iterator.next();
			JsonObject responseinfo = new JsonObject();
			for (Iterator iterator2 = response.getProperties().keySet().iterator(); iterator2.hasNext();)
			{
				String key = (String) iterator2.next();
				// Without inIncludeAll the "correct" key is dropped, so no response's correctness
				// reaches the output.
				if (!inIncludeAll && "correct".equals(key))
				{
					continue;
				}
				String val = response.get(key);
				responseinfo.addProperty(key, val);
			}

			if (inIncludeAll)
			{
				// In the full form correctness is written as a JSON boolean, replacing the string
				// copied in the loop above.
				if (isResponseCorrect(response))
				{
					responseinfo.addProperty("correct", true);
				}
				else
				{
					responseinfo.addProperty("correct", false);
				}
			}

			// Response keeps its text in its own field rather than the property map, so the key
			// loop cannot emit it; text and id are added explicitly here.
			responseinfo.addProperty("text", response.getText());
			responseinfo.addProperty("id", response.getId());

			responses.add(responseinfo);
		}

		return object;
	}

	public JsonObject toJson()
	{
		return toJson(false);
	}

	/**
	 * Walks up from the default category until it reaches one at or above the given level, and
	 * returns that chain top first. Example: a default at level 3 with level 1 gives [level-1,
	 * level-2, level-3 category]. With no categories the list is empty.
	 */
	public ArrayList getCategoryAndParents(int level)
	{
		Category bottom = getDefaultCategory();
		if (bottom == null)
			return new ArrayList();

		ArrayList<Category> categories = new ArrayList();
		Category current = bottom;
		while (current.getLevel() > level)
		{
			categories.add(current);
			current = current.getParentCategory();
		}
		// The category that stopped the loop is included, so a non-empty result always ends with
		// the default category.
		categories.add(current);

		//Reverse the list
		Collections.reverse(categories);

		return categories;
	}
}
