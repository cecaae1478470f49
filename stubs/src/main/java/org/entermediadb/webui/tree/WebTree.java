/* Stand-in for the host framework: a named tree over a model, drawn as HTML by its renderer. */
package org.entermediadb.webui.tree;

import org.entermediadb.asset.links.CatalogTreeRenderer;

public class WebTree
{
	protected String fieldId;
	protected String fieldName;
	protected WebTreeModel fieldModel;
	protected CatalogTreeRenderer fieldTreeRenderer;

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getName()
	{
		return fieldName;
	}

	public void setName(String inName)
	{
		fieldName = inName;
	}

	public WebTreeModel getModel()
	{
		return fieldModel;
	}

	public void setModel(WebTreeModel inModel)
	{
		fieldModel = inModel;
	}

	public CatalogTreeRenderer getTreeRenderer()
	{
		return fieldTreeRenderer;
	}

	public void setTreeRenderer(CatalogTreeRenderer inRenderer)
	{
		fieldTreeRenderer = inRenderer;
	}

	/** The whole tree as HTML. */
	public String render()
	{
		return getTreeRenderer().renderFolder(getModel().getRoot(), 0);
	}
}
