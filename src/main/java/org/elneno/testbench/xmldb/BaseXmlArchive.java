/*
 * Shared base for the XML archives: a helper that removes each child element with a given name
 * from a parent element.
 */
package org.elneno.testbench.xmldb;

import java.util.Iterator;

import org.dom4j.Element;

public class BaseXmlArchive extends BaseDataArchive
{

	protected void deleteElements(Element elm, String inName)
	{

		for (Iterator iter = elm.elements(inName).iterator(); iter.hasNext();)
		{
			Element element = (Element) iter.next();
			elm.remove(element);
		}
	}

}
