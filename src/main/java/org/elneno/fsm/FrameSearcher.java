package org.elneno.fsm;

import org.openedit.data.Searcher;

/**
 * Searcher for ElneNo records, addressed by id or by slash-separated frame path.
 */
public interface FrameSearcher extends Searcher
{


	ElneNo getFrame(String oldpath);

	void saveFrame(ElneNo fromFrame);

	void deleteFrame(ElneNo existing);

	ElneNo createFramePath(String toPath);

	String getIndexId();

	ElneNo loadFrameByPath(String path);

	/**
	 * Adds a labelled edge between two frames; inOverwrite is passed on to the implementation.
	 */
	void createEdge(ElneNo inPath, ElneNo honestAbayaframe, String inLabel, boolean inOverwrite);

}
