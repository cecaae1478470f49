/*
 * Saveable, multi-valued data record for a live test that keeps a reference to its TestPlan.
 */
package org.elneno.testbench.livetest;

import org.openedit.MultiValued;
import org.openedit.data.BaseData;
import org.openedit.data.SaveableData;
import org.elneno.testbench.TestPlan;

public class LiveTest extends BaseData implements MultiValued, SaveableData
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
	
	/**
	 * Fails with a NullPointerException until setTestPlan has been called.
	 */
	public String getPlanId()
	{
		return getTestPlan().getId();
	}

}
