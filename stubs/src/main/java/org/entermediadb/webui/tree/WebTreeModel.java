/* Stand-in for the host framework: the nodes of a tree, as a WebTree and its renderer walk them. */
package org.entermediadb.webui.tree;

public interface WebTreeModel
{
	Object getRoot();

	String getId(Object inNode);

	boolean hasChildren(Object inNode);

	/** True when a child of the node has children of its own. */
	boolean hasFolderChildren(Object inNode);

	int getChildCount(Object inNode);

	Object getChild(Object inNode, int inIndex);
}
