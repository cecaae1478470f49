/*
 * Holds a catalog id and a ModuleManager so it can fetch that catalog's TestBench bean on demand.
 * It also parses JSON text into a document object with the Jayway JsonPath default provider.
 * setCatalogId and setModuleManager must be called before getTestBench unless a bench is set
 * directly.
 */
package org.elneno.testbench.util;

import com.jayway.jsonpath.Configuration;

import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.elneno.testbench.TestBench;

public class BenchManager implements CatalogEnabled {
    
    protected String fieldCatalogId;
    protected ModuleManager fieldModuleManager;
    
    protected TestBench fieldTestBench;

    /**
     * The bean lookup happens once, and later calls return the cached bench.
     */
    public TestBench getTestBench() {
        if (fieldTestBench == null) {
            fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
        }
        return fieldTestBench;
    }
    
    public String getCatalogId() {
        return fieldCatalogId;
    }
    
    public void setCatalogId(String inCatalogId) {
        fieldCatalogId = inCatalogId;
    }
    
    public ModuleManager getModuleManager() {
        return fieldModuleManager;
    }
    
    public void setModuleManager(ModuleManager inManager) {
        fieldModuleManager = inManager;
    }
    
    public void setTestBench(TestBench inTestBench) {
        this.fieldTestBench = inTestBench;
    }
    
    public Object getDocument(String json) {
        
        // Returns the default provider's parsed tree, ready for JsonPath reads; malformed text
        // makes the provider throw.
        Object document = Configuration.defaultConfiguration().jsonProvider().parse(json);
        return document;
    }
    
}
