package org.elneno.testing.importers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openedit.ModuleManager;
import org.elneno.testbench.TestBench;

/**
 * This class is a wrapper for a list of Importers. Each entry is a bean name
 * that is looked up in the ModuleManager and run in order.
 */
public class CompositeImporter implements Importer {
	
	protected ModuleManager fieldModuleManager;
	protected List fieldImporters;
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		fieldModuleManager = inModuleManager;
	}

	public List getImporters()
	{
		if( fieldImporters == null )
		{
			fieldImporters = new ArrayList();
		}
		return fieldImporters;
	}

	public void setImporters(List inImporters) {
		fieldImporters = inImporters;
	}
	
	public void convert(TestBench inTestBench) throws Exception {
		
		// Importers run in list order, so a later one can rely on data saved by an earlier one; an
		// exception stops the remaining ones.
		for (Iterator iterator = getImporters().iterator(); iterator.hasNext();) {
			String beanname = (String) iterator.next();
			
			// A name that resolves to a non-Importer bean fails here with a ClassCastException.
			Importer importer = (Importer) getModuleManager().getBean(beanname);
			importer.convert( inTestBench );
			
		}

	}

}
