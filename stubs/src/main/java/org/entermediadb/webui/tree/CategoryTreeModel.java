/* Stand-in for the host framework: a category and the categories under it, as a tree model. */
package org.entermediadb.webui.tree;

import org.entermediadb.asset.Category;

public class CategoryTreeModel implements WebTreeModel
{
	protected Category fieldRoot;

	public CategoryTreeModel(Category inRoot)
	{
		fieldRoot = inRoot;
	}

	public Object getRoot()
	{
		return fieldRoot;
	}

	public String getId(Object inNode)
	{
		return ((Category) inNode).getId();
	}

	public boolean hasChildren(Object inNode)
	{
		return ((Category) inNode).hasChildren();
	}

	public boolean hasFolderChildren(Object inNode)
	{
		return ((Category) inNode).getChildren().stream().anyMatch(Category::hasChildren);
	}

	public int getChildCount(Object inNode)
	{
		return ((Category) inNode).getChildren().size();
	}

	public Object getChild(Object inNode, int inIndex)
	{
		return ((Category) inNode).getChildren().get(inIndex);
	}
}
