/*
 * Turns a test node into a testnode XML element for storage. The question id and node id are
 * written only when the node has a question. The node's non-null properties, then its response's
 * properties, are added as attributes. The response text becomes the element's text, and timespent
 * is added only when a response exists.
 */
package org.elneno.testbench;

import java.util.Iterator;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class XmlTestNodeBuilder
{
	public Element toXml(TestNode inQ)
	{
		
		return populateDefaultNode(inQ);
	}
	
	public Element populateDefaultNode(TestNode testnode)
	{
			Element testentry = DocumentHelper.createElement("testnode");
			if (testnode.getQuestion() != null) {
				testentry.addAttribute("questionid", testnode.getQuestion().getId());
				testentry.addAttribute("id", testnode.getId());
			}
			Iterator iterator = testnode.getProperties().keySet().iterator();
			while(iterator.hasNext()) {
				String prop = (String)iterator.next();
				String value = testnode.get(prop);
				if (prop != "responsetext" && value != null) {
					if (prop != "responseid") {
						testentry.addAttribute(prop, value);
					}
				}
			}
			Response resp = testnode.getResponse();
			if (resp != null) {
				if (resp.getText() != null) {
					testentry.setText(resp.getText());
				}

				iterator = resp.getProperties().keySet().iterator();
				while(iterator.hasNext()) {
					String prop = (String)iterator.next();
					String value = resp.get(prop);
					if (prop != "responsetext" && value != null) {
						testentry.addAttribute(prop, value);
					}
				}
				testentry.addAttribute("timespent", String.valueOf(testnode.getTimeSpentOnQuestion()));
			}

			return testentry;
	}
}
