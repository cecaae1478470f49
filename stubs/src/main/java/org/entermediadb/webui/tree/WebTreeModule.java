/*
 * Stand-in for the host framework: the page action that puts a category tree on a page. loadTree
 * reads the values "searchtype" (a category searcher, "category" by default), "rootcategory" (the
 * id of the top node, else the searcher's root), "treerenderer" (the renderer class, made with the
 * WebTree; CatalogTreeRenderer by default) and "tree-name" ("tree" by default), and puts the
 * WebTree on the page under its name; the page draws it with $tree.render().
 */
package org.entermediadb.webui.tree;

import org.entermediadb.asset.Category;
import org.entermediadb.asset.links.CatalogTreeRenderer;
import org.entermediadb.asset.xmldb.CategorySearcher;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.SearcherManager;

public class WebTreeModule
{
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public WebTree loadTree(WebPageRequest inReq) throws Exception
	{
		String catalogid = inReq.findValue("catalogid");
		if (catalogid == null)
		{
			catalogid = inReq.findValue("testbenchid");
		}
		String searchtype = inReq.findValue("searchtype");
		SearcherManager searchers = (SearcherManager) getModuleManager().getBean("searcherManager");
		CategorySearcher searcher = (CategorySearcher) searchers.getSearcher(catalogid, searchtype == null ? "category" : searchtype);
		String rootid = inReq.findValue("rootcategory");
		Category root = rootid == null ? searcher.getRootCategory() : searcher.getCategory(rootid);
		if (root == null)
		{
			throw new OpenEditException("No category " + rootid);
		}
		String name = inReq.findValue("tree-name");
		WebTree tree = new WebTree();
		tree.setId(root.getId());
		tree.setName(name == null ? "tree" : name);
		tree.setModel(new CategoryTreeModel(root));
		String type = inReq.findValue("treerenderer");
		Class<?> renderer = type == null ? CatalogTreeRenderer.class : Class.forName(type);
		tree.setTreeRenderer((CatalogTreeRenderer) renderer.getConstructor(WebTree.class).newInstance(tree));
		inReq.putPageValue(tree.getName(), tree);
		return tree;
	}
}
