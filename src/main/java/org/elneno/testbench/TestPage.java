/*
 * Groups test nodes in insertion order; the list is created on first access, and addNode appends
 * to it.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.List;

import org.openedit.data.BaseData;

public class TestPage extends BaseData
{
    protected List fieldNodes;
    public List getNodes()
    {
        if (fieldNodes == null)
        {
            fieldNodes = new ArrayList();
        }
        return fieldNodes;
    }
    public void setNodes(List inNodes)
    {
        fieldNodes = inNodes;
    }
    
    public void addNode(TestNode inNode)
    {
        getNodes().add(inNode);
    }
}
