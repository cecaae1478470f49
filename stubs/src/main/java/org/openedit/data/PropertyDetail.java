/* Stand-in for the host framework: the definition of one field of a search type. */
package org.openedit.data;

public class PropertyDetail extends BaseData
{
	public void setDataType(String inType)
	{
		setValue("type", inType);
	}

	public String getDataType()
	{
		String type = get("type");
		return type == null ? "text" : type;
	}

	public void setCatalogId(String inCatalogId)
	{
		setValue("catalogid", inCatalogId);
	}

	public void setListId(String inListId)
	{
		setValue("listid", inListId);
	}

	public void setEditable(Boolean inEditable)
	{
		setValue("editable", inEditable);
	}

	public void setViewType(String inViewType)
	{
		setValue("viewtype", inViewType);
	}
}
