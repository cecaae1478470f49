package org.elneno.testbench.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the road map: its id, its name and the roads that leave it. Two intersections are the
 * same only when they are the same object, so one map holds one per id.
 */
public class Intersection
{
	public final String id;
	public final String name;
	/**
	 * Holds only roads that start here; the return half of an undirected edge sits in the other
	 * end's list.
	 */
	public final List<Road> roads = new ArrayList<Road>();

	public Intersection(String inId, String inName)
	{
		id = inId;
		name = inName;
	}

	public String toString()
	{
		return name;
	}
}
