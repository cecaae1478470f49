/* Stand-in for the host framework: a store of content mounted at a path of the web app. */
package org.openedit.repository;

import java.util.List;

public interface Repository
{
	/** The path of the web app where this repository is mounted. */
	String getPath();
	void setPath(String inPath);
	ContentItem get(String inPath) throws RepositoryException;
	ContentItem getStub(String inPath) throws RepositoryException;
	boolean doesExist(String inPath) throws RepositoryException;
	List getChildrenNames(String inParent) throws RepositoryException;
}
