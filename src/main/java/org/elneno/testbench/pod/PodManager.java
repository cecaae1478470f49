/*
 * Creates and configures the page-tree folder that backs a pod. validateFolder builds
 * /<applicationId>/pods/<podId>/, creates the page if it is absent, and writes page settings
 * holding a fallback directory, the pod id and a layout type. The TestBench bean supplies the
 * application id and is looked up through the module manager under this catalog id. PodSearcher
 * calls this when it saves or loads pods.
 */
package org.elneno.testbench.pod;

import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.page.Page;
import org.openedit.page.PageProperty;
import org.openedit.page.PageSettings;
import org.openedit.page.manage.PageManager;
import org.elneno.testbench.TestBench;

public class PodManager implements CatalogEnabled 
{
	protected PageManager pageManager;
	protected String catalogId;

	public PageManager getPageManager()
	{
		return pageManager;
	}

	public void setPageManager(PageManager pageManager)
	{
		this.pageManager = pageManager;
	}

	public String getCatalogId()
	{
		return catalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		catalogId = inCatalogId;
	}
	protected ModuleManager moduleManager;

	public ModuleManager getModuleManager()
	{
		return moduleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		moduleManager = inModuleManager;
	}

	
	
	public TestBench getTestBench()
	{
		// Fetched from the module manager on every call and not kept; catalogId and moduleManager
		// must be set first.
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	
	public void validateFolder(Data pod, boolean force) 
	{
		TestBench bench = getTestBench();

		String deliverytype = pod.get("deliverytype");
		Page podfolder = getPageManager().getPage("/" + bench.getApplicationId() + "/pods/" + pod.getId() + "/");
		// Without force, a folder that already exists is left untouched; force rewrites its
		// settings as well.
		if (!podfolder.exists() || force)
		{
			if (!podfolder.exists())
			{
				getPageManager().putPage(podfolder);
			}

			PageSettings settings = podfolder.getPageSettings();
			// Settings are written when the folder has none yet or when force is set; an existing
			// folder with settings and force false keeps what it has.
			if (!settings.exists() || force)
			{
				PageProperty property = new PageProperty("fallbackdirectory");
				// The ${applicationid} placeholder is stored as literal text and is not expanded
				// here.
				property.setValue("/${applicationid}/pod");
				
				PageProperty id = new PageProperty("podid");
				id.setValue(pod.getId());
		
				settings.putProperty(property);
				settings.putProperty(id);
				
				// The layout stays "default" unless a matching innerlayout.html exists; e.g.
				// deliverytype "online" is used only if /<app>/pod/layouts/online/innerlayout.html
				// exists.
				String layouttype = "default";
				if(deliverytype != null && !deliverytype.isEmpty())
				{
					Page layoutpage = getPageManager().getPage("/" + bench.getApplicationId() + "/pod/layouts/" + deliverytype + "/innerlayout.html");
					if(layoutpage.exists())
					{
						layouttype = deliverytype;
					}
				}

				PageProperty layoutproperty = new PageProperty("layouttype");
				layoutproperty.setValue(layouttype);
				
				settings.putProperty(layoutproperty);

				// The properties set above reach storage only through this save.
				getPageManager().getPageSettingsManager().saveSetting(settings);

			}
		}
	}

}
