/*
 * Declares search operations for Vertex records: load, save and delete by key or path, list
 * vertices, and look up neighbors or edges from a start vertex by label.
 */
package org.elneno.fsm;

import java.util.Collection;

import org.openedit.data.Searcher;

public interface VertexSearcher extends Searcher
{

	Vertex loadVertex(String oldpath);

	Vertex saveVertex(Vertex fromVertex);

	void deleteVertex(Vertex existing);

	String getIndexId();

	Vertex loadVertexByPath(String path);

	Collection<Vertex> findNeighbors(Vertex inStart, String inLabel, int maxDepth);

	Collection<Edge> findEdges(Vertex inStart, String inLabel);

	Collection<Vertex> listVertices();

	Collection<Edge> iistEdges();

	

}
