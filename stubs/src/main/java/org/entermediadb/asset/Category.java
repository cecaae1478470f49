/*
 * Stand-in for the host framework: a node of a catalog's category tree, kept as a record of its
 * CategorySearcher. The parent is the value "parentid"; children are the categories whose parentid is
 * this one's id, read from the searcher, by name.
 */
package org.entermediadb.asset;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.xmldb.CategorySearcher;
import org.openedit.data.BaseData;

public class Category extends BaseData
{
	protected CategorySearcher fieldCategorySearcher;
	protected Category fieldParentCategory;

	public CategorySearcher getCategorySearcher()
	{
		return fieldCategorySearcher;
	}

	public void setCategorySearcher(CategorySearcher inSearcher)
	{
		fieldCategorySearcher = inSearcher;
	}

	public String getParentId()
	{
		return get("parentid");
	}

	/** The category set as parent, or the one whose id is "parentid"; null at the top. */
	public Category getParentCategory()
	{
		String parentid = getParentId();
		if (parentid == null)
		{
			return null;
		}
		if (fieldParentCategory != null && parentid.equals(fieldParentCategory.getId()))
		{
			return fieldParentCategory;
		}
		return fieldCategorySearcher == null ? null : fieldCategorySearcher.getCategory(parentid);
	}

	public void setParentCategory(Category inParent)
	{
		fieldParentCategory = inParent;
		setValue("parentid", inParent == null ? null : inParent.getId());
	}

	/** The ancestors, from the top down to the parent. */
	public List<Category> getParentCategories()
	{
		List<Category> parents = new ArrayList<Category>();
		Category parent = getParentCategory();
		while (parent != null && parent != this && !parents.contains(parent))
		{
			parents.add(0, parent);
			parent = parent.getParentCategory();
		}
		return parents;
	}

	/** The saved categories under this one, by name. */
	public List<Category> getChildren()
	{
		if (fieldCategorySearcher == null || getId() == null)
		{
			return new ArrayList<Category>();
		}
		return fieldCategorySearcher.getChildren(this);
	}

	public boolean hasChildren()
	{
		return !getChildren().isEmpty();
	}

	/** How many ancestors the category has: the top is at level 0, its children at 1. */
	public int getLevel()
	{
		return getParentCategories().size();
	}

	/** The names from below the top of the tree down to this category, joined with "/"; empty for the top. */
	public String getCategoryPath()
	{
		StringBuilder path = new StringBuilder();
		List<Category> parents = getParentCategories();
		for (Category parent : parents.subList(Math.min(1, parents.size()), parents.size()))
		{
			path.append(parent.getName()).append('/');
		}
		if (!parents.isEmpty())
		{
			path.append(getName());
		}
		return path.toString();
	}

	/** True when this category is the other one or one of its ancestors. */
	public boolean isAncestorOf(Category inOther)
	{
		if (inOther == null)
		{
			return false;
		}
		if (getId() != null && getId().equals(inOther.getId()))
		{
			return true;
		}
		for (Category parent : inOther.getParentCategories())
		{
			if (getId() != null && getId().equals(parent.getId()))
			{
				return true;
			}
		}
		return false;
	}

	/** Makes this category the parent of the child (children are read back from the searcher once saved). */
	public void addChild(Category inChild)
	{
		inChild.setParentCategory(this);
	}
}
