/*
 * Renders a category tree as nested HTML rows for the web tree. Node names come from
 * Category.getName and link targets from the tree model's id, so every node must be a Category.
 * renderRow writes a folder row and, when expanded, renders each child one level deeper through
 * the inherited renderFolder. renderLeaf writes the same row shape without a toggle. Ids, names
 * and paths are HTML-escaped before they go into single-quoted attributes or link text.
 */
package org.elneno.ai;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.links.CatalogTreeRenderer;
import org.entermediadb.webui.tree.WebTree;

public class JtmxTreeRenderer extends CatalogTreeRenderer
{
	private static final Log log = LogFactory.getLog(JtmxTreeRenderer.class);

	public JtmxTreeRenderer()
	{
		super();
	}

	public JtmxTreeRenderer(WebTree inWebTree)
	{
		super(inWebTree);
	}

	@Override
	public String toName(Object inNode)
	{
		// Nodes must be Category instances; any other type fails the cast.
		return ((Category)inNode).getName();
	}

	@Override
	public String toUrl(Object inNode)
	{
		// The model id, not a path, serves as the node's URL.
		return getWebTree().getModel().getId(inNode);
	}

	/**
	 * Renders a folder row and, when expanded, its children.
	 */
	@Override
	protected void renderRow(Object inNode, StringBuffer js, String id, String name, String path, String icon,
			boolean expanded, boolean shouldexpand, boolean isroot, int level, int padding, boolean select)
	{
		// Values are escaped up front, so every later use in attributes and text is the escaped
		// form.
		String treeId = escapeHtml(getWebTree().getId());
		String treeName = escapeHtml(getWebTree().getName());
		id = escapeHtml(id);
		name = escapeHtml(name);
		path = escapeHtml(path);
		
		js.append("<div id='").append(treeName).append("treerow").append(id)
		  .append("' class='tree-row' ")
		  .append("data-treeid='").append(treeId).append("' ")
		  .append("data-treename='").append(treeName).append("' ")
		  .append("data-nodeid='").append(id).append("' ")
		  .append("data-path='").append(path).append("'>");
	
		js.append("<div class='treerowtext d-flex align-items-center' id='").append(treeName).append("treerowtext")
		  .append(id).append("' path='").append(path).append("' nodeid='").append(id).append("'>");
		
		// Indent is 20 pixels per level, e.g. level 3 gives margin-left:60px.
		js.append("<div class='d-flex align-items-center' style='margin-left:").append(level * 20).append("px;'>");
	
		js.append("<span class='caret-container d-inline-flex align-items-center me-2' style='width:24px;'>");
		// A toggle caret appears only on non-root nodes with children to show: any children when
		// leaves are rendered, otherwise folder children. Other nodes get an empty 24px spacer so
		// the icons stay aligned.
		if (!isroot && ((isRenderLeaves() && getWebTree().getModel().hasChildren(inNode)) ||
						(!isRenderLeaves() && getWebTree().getModel().hasFolderChildren(inNode))))
		{
			js.append("<a href='#").append(path).append("' class='tree-toggle' data-nodeid='").append(id)
			  .append("' data-path='").append(path).append("'>")
			  .append("<i class='bi ").append(expanded ? "bi-caret-down-fill" : "bi-caret-right-fill")
			  .append("' id='jpageTree").append(id).append("'></i></a>");
		}
		else
		{
			js.append("<span class='d-inline-block' style='width:24px;'></span>");
		}
		js.append("</span>");
	
		js.append("<i class='bi bi-folder-fill me-2 d-inline-block' id='folderIcon").append(id).append("'></i>");
	
		js.append("<a title='").append(path).append("' href='#").append(path)
		  .append("' class='treenode-link text-decoration-none flex-grow-1' ")
		  .append("data-nodeid='").append(id).append("' ")
		  .append("data-path='").append(path).append("' ")
		  .append("data-live-match='").append(id).append("-name'>")
		  .append(name)
		  .append("</a>");
	
		// Closes the indent and text wrappers but leaves the row div open, so expanded children
		// nest inside this row's element.
		js.append("</div></div>");
	
		if (expanded)
		{
			int childCount = getWebTree().getModel().getChildCount(inNode);
			for (int i = 0; i < childCount; i++)
			{
				Object childNode = getWebTree().getModel().getChild(inNode, i);
				// An error from one child is logged and skipped so its siblings still render.
				try
				{
					js.append(renderFolder(childNode, level + 1));
				}
				catch (Exception ex)
				{
					log.error("Error rendering child node", ex);
				}
			}
		}
	
		// Closes the outer row div opened at the start.
		js.append("</div>");
	}
	

	/**
	 * Writes a leaf row with the same structure and data attributes as a folder row but only a
	 * spacer in the caret slot. It closes all three of its divs itself, since a leaf has no
	 * children.
	 */
	protected void renderLeaf(int level, StringBuffer inContent, String inId, String inName, String inPath,
			boolean inSelect, String inClose, int inWide)
	{
		String treeId = escapeHtml(getWebTree().getId());
		String treeName = escapeHtml(getWebTree().getName());
		inId = escapeHtml(inId);
		inName = escapeHtml(inName);
		inPath = escapeHtml(inPath);
		
		inContent.append("<div id='").append(treeName).append("treerow").append(inId)
		  .append("' class='tree-row' ")
		  .append("data-treeid='").append(treeId).append("' ")
		  .append("data-treename='").append(treeName).append("' ")
		  .append("data-nodeid='").append(inId).append("' ")
		  .append("data-path='").append(inPath).append("'>");
	
		inContent.append("<div class='treerowtext d-flex align-items-center' id='").append(treeName).append("treerowtext")
		  .append(inId).append("' path='").append(inPath).append("' nodeid='").append(inId).append("'>");
		
		inContent.append("<div class='d-flex align-items-center' style='margin-left:").append(level * 20).append("px;'>");
	
		inContent.append("<span class='caret-container d-inline-flex align-items-center me-2' style='width:24px;'>")
		  .append("<span class='d-inline-block' style='width:24px;'></span>")
		  .append("</span>");
	
		inContent.append("<i class='bi bi-folder-fill me-2 d-inline-block' id='folderIcon").append(inId).append("'></i>");
	
		inContent.append("<a title='").append(inPath).append("' href='#").append(inPath)
		  .append("' class='treenode-link text-decoration-none flex-grow-1' ")
		  .append("data-nodeid='").append(inId).append("' ")
		  .append("data-path='").append(inPath).append("' ")
		  .append("data-live-match='").append(inId).append("-name'>")
		  .append(inName)
		  .append("</a>");
	
		inContent.append("</div></div></div>");
	}

	/**
	 * Replaces the five HTML-significant characters with entities and returns null unchanged, e.g.
	 * a'b<c becomes a&#39;b&lt;c. The single-quote case matters because the markup here quotes
	 * attributes with single quotes.
	 */
	private static String escapeHtml(String inText)
	{
		if (inText == null)
		{
			return null;
		}
		StringBuilder out = new StringBuilder(inText.length());
		for (int i = 0; i < inText.length(); i++)
		{
			char c = inText.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	

}
