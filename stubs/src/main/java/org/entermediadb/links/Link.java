/* Stand-in for the host framework: one link of a link tree (id, text, path) with its child links. */
package org.entermediadb.links;

import java.util.ArrayList;
import java.util.List;

public class Link
{
	protected String fieldId;
	protected String fieldText;
	protected String fieldPath;
	protected List<Link> fieldChildren = new ArrayList<Link>();

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public String getText()
	{
		return fieldText;
	}

	public void setText(String inText)
	{
		fieldText = inText;
	}

	public String getPath()
	{
		return fieldPath;
	}

	public void setPath(String inPath)
	{
		fieldPath = inPath;
	}

	public List<Link> getChildren()
	{
		return fieldChildren;
	}

	public void addChild(Link inLink)
	{
		fieldChildren.add(inLink);
	}
}
