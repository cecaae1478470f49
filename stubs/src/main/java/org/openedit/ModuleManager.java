/* Stand-in for the host framework: looks beans up by id, globally or per catalog, through the bean loader. */
package org.openedit;

import org.openedit.di.BeanLoader;

public class ModuleManager
{
	protected BeanLoader fieldBeanLoader;

	public ModuleManager(BeanLoader inLoader)
	{
		fieldBeanLoader = inLoader;
	}

	public BeanLoader getBeanLoader()
	{
		return fieldBeanLoader;
	}

	public Object getBean(String inId)
	{
		return fieldBeanLoader.getBean(inId);
	}

	public Object getBean(String inCatalogId, String inId)
	{
		return fieldBeanLoader.getBean(inCatalogId, inId, true);
	}

	public Object getBean(String inCatalogId, String inId, boolean inSingleton)
	{
		return fieldBeanLoader.getBean(inCatalogId, inId, inSingleton);
	}

	public Object getModule(String inName)
	{
		return getBean(inName);
	}
}
