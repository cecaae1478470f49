/*
 * Stand-in for the host framework: reads bean definitions and makes the beans.
 * <beans><bean id="x" class="a.B" scope="global|catalog|prototype">
 *   <property name="p" value="text"/> <property name="q" ref="otherBean"/>
 *   <property name="r"><list><ref bean="b1"/><value>text</value></list></property>
 * </bean></beans>
 * A catalog bean is made once per catalog id and gets it through setCatalogId; its references find
 * catalog beans of the same catalog first, then global ones.
 * A bean with <constructor-arg value="text"/> or <constructor-arg ref="otherBean"/> elements is made with its
 * public constructor that takes that many arguments.
 * A global bean with init-method="name" is made when the web server starts (startBeans), and that method is
 * then called; a failure is logged and the start goes on.
 */
package org.openedit.di;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.openedit.OpenEditException;

import groovy.lang.GroovyClassLoader;

public class BeanLoader
{
	private static final Log log = LogFactory.getLog(BeanLoader.class);
	protected Map<String, Element> fieldDefinitions = new HashMap<String, Element>();
	protected Map<String, Object> fieldSingletons = new HashMap<String, Object>();
	protected Map<String, Object> fieldCatalogBeans = new HashMap<String, Object>();
	protected GroovyClassLoader fieldClassloader = new GroovyClassLoader(getClass().getClassLoader());

	public GroovyClassLoader getClassloader()
	{
		return fieldClassloader;
	}

	/** Reads every *.xml bean file in the folder, in name order. */
	public void loadFolder(File inFolder)
	{
		File[] files = inFolder.listFiles((dir, name) -> name.endsWith(".xml"));
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (File file : files)
		{
			try
			{
				load(file.toURI().toURL(), file.getPath());
			}
			catch (Exception ex)
			{
				throw new OpenEditException("Could not read beans " + file, ex);
			}
		}
	}

	public synchronized void load(URL inUrl, String inName)
	{
		try
		{
			Element root = new SAXReader().read(inUrl).getRootElement();
			for (Iterator iterator = root.elementIterator("bean"); iterator.hasNext();)
			{
				Element bean = (Element) iterator.next();
				String id = bean.attributeValue("id");
				fieldDefinitions.put(id, bean);
				fieldSingletons.remove(id);
			}
			log.debug("Loaded beans from " + inName);
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read beans " + inName, ex);
		}
	}

	public synchronized void registerSingleton(String inId, Object inBean)
	{
		fieldSingletons.put(inId, inBean);
	}

	public boolean isCatalogBean(String inId)
	{
		Element definition = fieldDefinitions.get(inId);
		return definition != null && "catalog".equals(definition.attributeValue("scope"));
	}

	public synchronized Object getBean(String inId)
	{
		Object bean = fieldSingletons.get(inId);
		if (bean != null)
		{
			return bean;
		}
		Element definition = fieldDefinitions.get(inId);
		if (definition == null)
		{
			return null;
		}
		return create(definition, null, !"prototype".equals(definition.attributeValue("scope")));
	}

	public synchronized Object getBean(String inCatalogId, String inId, boolean inSingleton)
	{
		if (inCatalogId == null || !isCatalogBean(inId))
		{
			return getBean(inId);
		}
		Object bean = inSingleton ? fieldCatalogBeans.get(inCatalogId + "|" + inId) : null;
		return bean != null ? bean : create(fieldDefinitions.get(inId), inCatalogId, inSingleton);
	}

	/** A kept bean is registered before its properties are set, so beans that refer to each other get one another. */
	protected Object create(Element inDefinition, String inCatalogId, boolean inKeep)
	{
		String id = inDefinition.attributeValue("id");
		try
		{
			Class type = getClassloader().loadClass(inDefinition.attributeValue("class"));
			Object bean = newInstance(type, inDefinition, inCatalogId);
			if (inKeep && inCatalogId == null)
			{
				fieldSingletons.put(id, bean);
			}
			else if (inKeep)
			{
				fieldCatalogBeans.put(inCatalogId + "|" + id, bean);
			}
			if (inCatalogId != null)
			{
				setProperty(bean, "catalogId", inCatalogId);
			}
			for (Iterator iterator = inDefinition.elementIterator("property"); iterator.hasNext();)
			{
				Element property = (Element) iterator.next();
				setProperty(bean, property.attributeValue("name"), valueOf(property, inCatalogId));
			}
			return bean;
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not make bean " + id, ex);
		}
	}

	/** Closes every bean made so far that can be closed. */
	public synchronized void shutdown()
	{
		List<Object> beans = new ArrayList<Object>(fieldSingletons.values());
		beans.addAll(fieldCatalogBeans.values());
		for (Object bean : beans)
		{
			if (bean instanceof AutoCloseable)
			{
				try
				{
					((AutoCloseable) bean).close();
				}
				catch (Exception ex)
				{
					log.warn("Could not close " + bean, ex);
				}
			}
		}
	}

	protected Object valueOf(Element inProperty, String inCatalogId)
	{
		if (inProperty.attributeValue("ref") != null)
		{
			return getBean(inCatalogId, inProperty.attributeValue("ref"), true);
		}
		if (inProperty.attributeValue("value") != null)
		{
			return inProperty.attributeValue("value");
		}
		Element list = inProperty.element("list");
		if (list != null)
		{
			List<Object> values = new ArrayList<Object>();
			for (Iterator iterator = list.elementIterator(); iterator.hasNext();)
			{
				Element item = (Element) iterator.next();
				values.add("ref".equals(item.getName()) ? getBean(inCatalogId, item.attributeValue("bean"), true) : item.getTextTrim());
			}
			return values;
		}
		return inProperty.getTextTrim();
	}

	/** Calls the bean's setter for the property, turning text into the setter's type. */
	protected void setProperty(Object inBean, String inName, Object inValue) throws Exception
	{
		String setter = "set" + Character.toUpperCase(inName.charAt(0)) + inName.substring(1);
		for (Method method : inBean.getClass().getMethods())
		{
			if (!method.getName().equals(setter) || method.getParameterCount() != 1)
			{
				continue;
			}
			Class param = method.getParameterTypes()[0];
			Object value = inValue;
			if (inValue instanceof String && param != String.class && param != Object.class)
			{
				value = convert((String) inValue, param);
				if (value == null)
				{
					continue;
				}
			}
			else if (inValue != null && !param.isInstance(inValue) && !param.isPrimitive())
			{
				continue;
			}
			method.invoke(inBean, value);
			return;
		}
		if (!"catalogId".equals(inName))
		{
			throw new OpenEditException("No setter " + setter + " on " + inBean.getClass().getName());
		}
	}

	/** The bean made with its constructor-arg values (text turned into the parameter types), or with no arguments. */
	protected Object newInstance(Class inType, Element inDefinition, String inCatalogId) throws Exception
	{
		List<Element> args = inDefinition.elements("constructor-arg");
		if (args.isEmpty())
		{
			return inType.getDeclaredConstructor().newInstance();
		}
		for (Constructor constructor : inType.getConstructors())
		{
			Class[] types = constructor.getParameterTypes();
			if (types.length != args.size())
			{
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0; i < types.length; i++)
			{
				Object value = valueOf(args.get(i), inCatalogId);
				values[i] = value instanceof String && types[i] != String.class && types[i] != Object.class ? convert((String) value, types[i]) : value;
			}
			return constructor.newInstance(values);
		}
		throw new OpenEditException("No constructor of " + inType.getName() + " takes " + args.size() + " arguments");
	}

	protected Object convert(String inText, Class inType)
	{
		if (inType == int.class || inType == Integer.class) return Integer.valueOf(inText);
		if (inType == long.class || inType == Long.class) return Long.valueOf(inText);
		if (inType == boolean.class || inType == Boolean.class) return Boolean.valueOf(inText);
		if (inType == double.class || inType == Double.class) return Double.valueOf(inText);
		if (inType == File.class) return new File(inText);
		return null;
	}

	/** Makes each global bean that has an init-method and calls that method. */
	public void startBeans()
	{
		for (Element definition : new ArrayList<Element>(fieldDefinitions.values()))
		{
			String id = definition.attributeValue("id");
			String method = definition.attributeValue("init-method");
			if (method == null || isCatalogBean(id))
			{
				continue;
			}
			try
			{
				Object bean = getBean(id);
				bean.getClass().getMethod(method).invoke(bean);
			}
			catch (Exception ex)
			{
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				log.error("Could not start bean " + id + ": " + cause);
			}
		}
	}
}
