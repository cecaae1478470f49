/*
 * Holds one pod's properties, its lists of test plans and courses, and an optional template
 * record. The get and getValue lookups check the pod's own values first and fall back to the
 * template, so any getter built on them, such as getCap or isCapped, inherits template defaults.
 * The lists are created lazily on first read. addTestPlan keeps the plan list free of equal
 * entries.
 */
package org.elneno.testbench.pod;

import java.util.ArrayList;
import java.util.List;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;

public class Pod extends BaseData
{
	protected List courses;

	protected List testPlans;

	/**
	 * Shared defaults consulted by get and getValue when this pod has no value of its own;
	 * PodSearcher.loadPod sets it from the podtemplate field.
	 */
	protected Data template;
	
	protected String id;

	public Data getTemplate()
	{
		return template;
	}

	public void setTemplate( Data template )
	{
		this.template = template;
	}

	/**
	 * The list is created on first call, so callers may add to the returned list directly, as
	 * loadPod does.
	 */
	public List getTestPlans()
	{
		if (testPlans == null)
		{
			testPlans = new ArrayList();
		}
		return testPlans;
	}

	public List getTestPlans(  boolean includeCourses  )
	{
		if (testPlans == null)
		{
			testPlans = new ArrayList();
		}
		return testPlans;
	}

	public void setTestPlans( List testPlans )
	{
		this.testPlans = testPlans;
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public void setId( String id )
	{
		this.id = id;
	}

	public void setCourses( List courses )
	{
		this.courses = courses;
	}

	public List getCourses()
	{
		if (courses == null)
		{
			courses = new ArrayList();
		}
		return courses;
	}

	/**
	 * contains uses equals, so a plan equal to one already held is not added a second time.
	 */
	public void addTestPlan( TestPlan entry )
	{
		if (!getTestPlans().contains( entry ))
		{
			getTestPlans().add( entry );
		}

	}

	public boolean hasPassed( WebPageRequest req, User user, TestBench bench )
	{
		String path = bench.getApplicationId() + "/pods/" + getId() + "/";
		// Permission is checked against the pod's folder path, e.g. application id "bench" and pod
		// "p1" give "bench/pods/p1/".
		boolean cando = req.getPageStreamer().canDo( "pass", path );
		if (!cando)
		{
			return false;
		}
		return true;
	}

	//Are we using launch rules or timeline rules
	public boolean useLaunchRules()
	{
		return getBoolean("timelinerules");
	}
	

	public int getCap()
	{
		// Read through get, so a template's cap applies when the pod has none; -1 means no cap is
		// set, and non-numeric text makes Integer.valueOf throw NumberFormatException.
		String cap = get( "cap" );
		if (cap != null)
			return Integer.valueOf( cap );
		else
			return -1;
	}

	public boolean isCapped()
	{
		// parseBoolean gives false for null or any text other than "true" in any case, so a
		// missing flag reads as uncapped.
		return Boolean.parseBoolean( get( "capped" ) );
	}

	// Own values first, then fall back to the template
	@Override
	public String get( String id )
	{
		String val = super.get( id );
		if (val != null)
		{
			return val;
		}
		// Reached only when the pod's own value is null; the template's answer, even null, is
		// returned as it is.
		if (getTemplate() != null)
		{
			return getTemplate().get( id );
		}
		return super.get( id );
	}

	@Override
	public Object getValue( String id )
	{

		Object val = super.getValue( id );
		if (val != null)
		{
			return val;
		}
		if (getTemplate() != null)
		{
			return getTemplate().getValue( id );
		}
		return super.getValue( id );
	}

}
