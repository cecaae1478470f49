/*
 * Stand-in for the host framework: the searcher of a category tree, whose records are Categories. The top
 * of the tree is the category "index"; each category is saved with "parentid" and "parents" (the ids of
 * its ancestors, top first). One Category object is kept per id, so the tree is shared by its users.
 */
package org.entermediadb.asset.xmldb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.entermediadb.asset.Category;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.users.User;

public class CategorySearcher extends BaseElasticSearcher
{
	public static final String ROOT_ID = "index";
	protected Map<String, Category> fieldCategories = new HashMap<String, Category>();

	public Data createNewData()
	{
		Category category = new Category();
		category.setCategorySearcher(this);
		return category;
	}

	/** The saved category with the id, or null. */
	public synchronized Category getCategory(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		Category category = fieldCategories.get(inId);
		if (category == null)
		{
			category = (Category) super.searchById(inId);
			if (category != null)
			{
				fieldCategories.put(inId, category);
			}
		}
		return category;
	}

	public Object searchById(String inId)
	{
		return getCategory(inId);
	}

	public Data loadData(Data inHit)
	{
		return inHit == null ? null : getCategory(inHit.getId());
	}

	/** The top of the tree, made and saved when missing. */
	public synchronized Category getRootCategory()
	{
		Category root = getCategory(ROOT_ID);
		if (root == null)
		{
			root = (Category) createNewData();
			root.setId(ROOT_ID);
			root.setName("Index");
			saveCategory(root);
		}
		return root;
	}

	/** The category at the "/" separated path of names under the top, making the missing ones. */
	public synchronized Category createCategoryPath(String inPath)
	{
		Category current = getRootCategory();
		for (String name : inPath.split("/"))
		{
			if (name.trim().isEmpty())
			{
				continue;
			}
			Category found = null;
			for (Category child : getChildren(current))
			{
				if (name.equals(child.getName()))
				{
					found = child;
					break;
				}
			}
			if (found == null)
			{
				found = (Category) createNewData();
				found.setId(nextId());
				found.setName(name);
				found.setParentCategory(current);
				saveCategory(found);
			}
			current = found;
		}
		return current;
	}

	/** The saved categories whose parent is the category, by name. */
	public List<Category> getChildren(Category inParent)
	{
		List<Category> children = new ArrayList<Category>();
		for (Object hit : query().exact("parentid", inParent.getId()).sort("name").search())
		{
			Category child = getCategory(((Data) hit).getId());
			if (child != null)
			{
				children.add(child);
			}
		}
		return children;
	}

	public void saveCategory(Category inCategory)
	{
		saveData(inCategory);
	}

	/** Notes each category's ancestors in "parents" before indexing it, and keeps it as the object for its id. */
	public synchronized void updateIndex(Collection inAll, User inUser)
	{
		for (Object one : inAll)
		{
			if (one instanceof Category)
			{
				Category category = (Category) one;
				category.setCategorySearcher(this);
				List<String> parents = new ArrayList<String>();
				for (Category parent : category.getParentCategories())
				{
					parents.add(parent.getId());
				}
				category.setValue("parents", parents);
			}
		}
		super.updateIndex(inAll, inUser);
		for (Object one : inAll)
		{
			if (one instanceof Category)
			{
				fieldCategories.put(((Category) one).getId(), (Category) one);
			}
		}
	}

	public synchronized void delete(Data inData, User inUser)
	{
		super.delete(inData, inUser);
		fieldCategories.remove(inData.getId());
	}

	public synchronized void deleteAll(Collection inAll, User inUser)
	{
		super.deleteAll(inAll, inUser);
		for (Object one : inAll)
		{
			fieldCategories.remove(((Data) one).getId());
		}
	}

	public synchronized void clearIndex()
	{
		super.clearIndex();
		fieldCategories.clear();
	}
}
