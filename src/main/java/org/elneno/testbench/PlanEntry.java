/*
 * Plan entry data that also keeps a reference to its test plan.
 */
package org.elneno.testbench;

import org.openedit.data.BaseData;

public class PlanEntry extends BaseData
{
	protected TestPlan fieldTestPlan;
	
	public TestPlan getTestPlan()
	{
		return fieldTestPlan;
	}

	public void setTestPlan(TestPlan inTestPlan)
	{
		fieldTestPlan = inTestPlan;
	}

	
	
}
