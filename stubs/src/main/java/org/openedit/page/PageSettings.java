/*
 * Stand-in for the host framework: the settings file (.xconf) of one page, or _site.xconf of one folder:
 * <page><property id="x">value</property><path-action name="Module.method"/><page-action name="..."/>
 * <permission name="edit">false|loggedin</permission><generator name="beanid"/></page>
 */
package org.openedit.page;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.openedit.OpenEditException;

public class PageSettings
{
	protected File fieldFile;
	protected String fieldPath;
	protected Map<String, PageProperty> fieldProperties = new LinkedHashMap<String, PageProperty>();
	protected List<PageAction> fieldPathActions = new ArrayList<PageAction>();
	protected List<PageAction> fieldPageActions = new ArrayList<PageAction>();
	protected Map<String, String> fieldPermissions = new LinkedHashMap<String, String>();
	protected String fieldGenerator;

	public PageSettings(String inPath, File inFile)
	{
		fieldPath = inPath;
		fieldFile = inFile;
		if (inFile.exists())
		{
			load();
		}
	}

	protected void load()
	{
		try
		{
			Element root = new SAXReader().read(fieldFile).getRootElement();
			for (Iterator iterator = root.elementIterator(); iterator.hasNext();)
			{
				Element child = (Element) iterator.next();
				String name = child.getName();
				if ("property".equals(name))
				{
					String id = child.attributeValue("id") != null ? child.attributeValue("id") : child.attributeValue("name");
					PageProperty property = new PageProperty(id);
					property.setValue(child.getTextTrim());
					putProperty(property);
				}
				else if ("path-action".equals(name) || "page-action".equals(name))
				{
					PageAction action = new PageAction(child.attributeValue("name"));
					for (Iterator values = child.elementIterator(); values.hasNext();)
					{
						Element value = (Element) values.next();
						action.getValues().put(value.getName(), value.getTextTrim());
					}
					("path-action".equals(name) ? fieldPathActions : fieldPageActions).add(action);
				}
				else if ("permission".equals(name))
				{
					fieldPermissions.put(child.attributeValue("name"), child.getTextTrim());
				}
				else if ("generator".equals(name))
				{
					fieldGenerator = child.attributeValue("name");
				}
			}
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read " + fieldFile, ex);
		}
	}

	public String getPath()
	{
		return fieldPath;
	}

	public File getFile()
	{
		return fieldFile;
	}

	public boolean exists()
	{
		return fieldFile.exists();
	}

	public PageProperty getProperty(String inName)
	{
		return fieldProperties.get(inName);
	}

	public Map<String, PageProperty> getProperties()
	{
		return fieldProperties;
	}

	public void putProperty(PageProperty inProperty)
	{
		fieldProperties.put(inProperty.getName(), inProperty);
	}

	public void removeProperty(String inName)
	{
		fieldProperties.remove(inName);
	}

	public List<PageAction> getPathActions()
	{
		return fieldPathActions;
	}

	public List<PageAction> getPageActions()
	{
		return fieldPageActions;
	}

	public Map<String, String> getPermissions()
	{
		return fieldPermissions;
	}

	public Document toDocument()
	{
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("page");
		for (PageProperty property : fieldProperties.values())
		{
			root.addElement("property").addAttribute("id", property.getName()).setText(property.getValue() == null ? "" : property.getValue());
		}
		addActions(root, "path-action", fieldPathActions);
		addActions(root, "page-action", fieldPageActions);
		for (Map.Entry<String, String> permission : fieldPermissions.entrySet())
		{
			root.addElement("permission").addAttribute("name", permission.getKey()).setText(permission.getValue());
		}
		if (fieldGenerator != null)
		{
			root.addElement("generator").addAttribute("name", fieldGenerator);
		}
		return doc;
	}

	protected void addActions(Element inRoot, String inTag, List<PageAction> inActions)
	{
		for (PageAction action : inActions)
		{
			Element element = inRoot.addElement(inTag).addAttribute("name", action.getName());
			for (Map.Entry<String, String> value : action.getValues().entrySet())
			{
				element.addElement(value.getKey()).setText(value.getValue());
			}
		}
	}

	/** The bean id of the generator named by <generator name="beanid"/>, or null. */
	public String getGenerator()
	{
		return fieldGenerator;
	}
}
