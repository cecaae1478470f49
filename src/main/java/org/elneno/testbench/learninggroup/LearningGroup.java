/*
 * A learning group record whose lookups fall back to a class template: get and getValue return the
 * group's own value and consult the template only when that is null, so cap, capped and
 * timelinerules can come from either. Course and test plan lists are created empty on first
 * access.
 */
package org.elneno.testbench.learninggroup;

import java.util.ArrayList;
import java.util.List;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class LearningGroup extends BaseData
{
	protected List fieldCourses;
	protected List fieldTestPlans;
	protected Data fieldTemplate;

	protected String fieldId;

	public Data getTemplate()
	{
		return fieldTemplate;
	}

	public void setTemplate(Data inTemplate)
	{
		fieldTemplate = inTemplate;
	}

	public List getTestPlans()
	{
		if (fieldTestPlans == null)
		{
			fieldTestPlans = new ArrayList();
		}

		return fieldTestPlans;
	}

	public List getTestPlans(boolean includeCourses)
	{
		if (fieldTestPlans == null)
		{
			fieldTestPlans = new ArrayList();
		}
		return fieldTestPlans;

	}

	public void setTestPlans(List inTestPlans)
	{
		fieldTestPlans = inTestPlans;
	}

	public String getId()
	{
		return fieldId;
	}

	public void setId(String inId)
	{
		fieldId = inId;
	}

	public void setCourses(List inCourses)
	{
		fieldCourses = inCourses;
	}

	public List getCourses()
	{
		if (fieldCourses == null)
		{
			fieldCourses = new ArrayList();
		}
		return fieldCourses;
	}

	public void addTestPlan(TestPlan inEntry)
	{
		if (!getTestPlans().contains(inEntry))
		{
			getTestPlans().add(inEntry);
		}
	}

	/**
	 * Passing rests only on the page permission check for action pass on the group's class path;
	 * application id lms and group g1 give lms/classes/g1/.
	 */
	public boolean hasPassed(WebPageRequest inReq, User inUser, TestBench inBench)
	{
		String path = inBench.getApplicationId() + "/classes/" + getId() + "/";
		boolean cando = inReq.getPageStreamer().canDo("pass", path);
		if (!cando)
		{
			return false;
		}
				

		return true;
	}

	public boolean useLaunchRules()
	{
		return getBoolean("timelinerules");
	}

	/**
	 * Returns -1 when neither the group nor its template sets cap; "25" gives 25, and a
	 * non-numeric value makes Integer.valueOf throw NumberFormatException.
	 */
	public int getCap()
	{
		String cap = get("cap");
		if (cap != null)
		{
			return Integer.valueOf(cap);
		}
		return -1;
	}
	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so a missing value reads as false.
	 */
	public boolean isCapped()
	{
		return Boolean.parseBoolean(get("capped"));
	}
	// Own values win; otherwise fall back to the class template
	public String get(String inId)
	{
		String val = super.get(inId);
		if (val != null)
		{
			return val;
		}
		if (getTemplate() != null)
		{
			return getTemplate().get(inId);
		}
		return super.get(inId);
	}

	public Object getValue(String inId)
	{
		Object val = super.getValue(inId);
		if (val != null)
		{
			return val;
		}
		if (getTemplate() != null)
		{
			return getTemplate().getValue(inId);
		}
		return super.getValue(inId);
	}

}
