/*
 * Stand-in for the host framework: reads a link tree from XML. Each <link id="" text="" path=""> element
 * (nested for child links) becomes a Link; checkLink is called for each, after its own child elements are read.
 */
package org.entermediadb.links;

import org.dom4j.Element;
import org.openedit.OpenEditException;

public class XmlLinkLoader
{
	/** The root link (id "root") holding the links of the element. */
	public Link loadLinks(Element inRoot) throws OpenEditException
	{
		Link root = new Link();
		root.setId("root");
		addLinks(inRoot, root);
		return root;
	}

	protected void addLinks(Element inParent, Link inParentLink) throws OpenEditException
	{
		for (Element element : inParent.elements("link"))
		{
			Link link = new Link();
			link.setId(element.attributeValue("id"));
			link.setText(element.attributeValue("text"));
			link.setPath(element.attributeValue("path"));
			addLinks(element, link);
			checkLink(element, link);
			inParentLink.addChild(link);
		}
	}

	/** A hook for loaders that change or add to a link. */
	protected void checkLink(Element inElement, Link inLink) throws OpenEditException
	{
	}
}
