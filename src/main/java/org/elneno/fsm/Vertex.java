/*
 * Graph node that holds multiple values, compares, and exposes and adds its out-edges.
 */
package org.elneno.fsm;

import java.util.Collection;

import org.openedit.MultiValued;

public interface Vertex extends MultiValued, Comparable
{
	Collection<Edge> getEdges();
	
	void addEdge(Edge inEdge);

}
