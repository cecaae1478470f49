/*
 * Stand-in for the host framework: draws a WebTree as nested HTML lists. renderFolder draws a node
 * with children (every one shown expanded) through renderRow, and a node without children through
 * renderLeaf, or not at all when leaves are not drawn. Subclasses give their own markup by
 * overriding renderRow and renderLeaf.
 */
package org.entermediadb.asset.links;

import org.entermediadb.webui.tree.WebTree;
import org.entermediadb.webui.tree.WebTreeModel;

public class CatalogTreeRenderer
{
	protected WebTree fieldWebTree;
	protected boolean fieldRenderLeaves = true;

	public CatalogTreeRenderer()
	{
	}

	public CatalogTreeRenderer(WebTree inWebTree)
	{
		fieldWebTree = inWebTree;
	}

	public WebTree getWebTree()
	{
		return fieldWebTree;
	}

	public void setWebTree(WebTree inWebTree)
	{
		fieldWebTree = inWebTree;
	}

	public boolean isRenderLeaves()
	{
		return fieldRenderLeaves;
	}

	public void setRenderLeaves(boolean inRenderLeaves)
	{
		fieldRenderLeaves = inRenderLeaves;
	}

	public String toName(Object inNode)
	{
		return String.valueOf(inNode);
	}

	public String toUrl(Object inNode)
	{
		return getWebTree().getModel().getId(inNode);
	}

	/** The node at the level (the root is 0) and, below it, its children. */
	public String renderFolder(Object inNode, int inLevel)
	{
		WebTreeModel model = getWebTree().getModel();
		StringBuffer out = new StringBuffer();
		String id = model.getId(inNode);
		if (inLevel == 0 || model.hasChildren(inNode))
		{
			renderRow(inNode, out, id, toName(inNode), toUrl(inNode), null, true, true, inLevel == 0, inLevel, inLevel * 20, false);
		}
		else if (isRenderLeaves())
		{
			renderLeaf(inLevel, out, id, toName(inNode), toUrl(inNode), false, "</li>", 0);
		}
		return out.toString();
	}

	protected void renderRow(Object inNode, StringBuffer js, String id, String name, String path, String icon, boolean expanded, boolean shouldexpand, boolean isroot, int level, int padding, boolean select)
	{
		js.append("<li id=\"").append(id).append("\"><a href=\"").append(path).append("\">").append(name).append("</a>");
		if (expanded)
		{
			js.append("<ul>");
			for (int i = 0; i < getWebTree().getModel().getChildCount(inNode); i++)
			{
				js.append(renderFolder(getWebTree().getModel().getChild(inNode, i), level + 1));
			}
			js.append("</ul>");
		}
		js.append("</li>");
	}

	protected void renderLeaf(int level, StringBuffer inContent, String inId, String inName, String inPath, boolean inSelect, String inClose, int inWide)
	{
		inContent.append("<li id=\"").append(inId).append("\"><a href=\"").append(inPath).append("\">").append(inName).append("</a>").append(inClose);
	}
}
