/*
 * Walks the frame graph depth-first from a start frame, following out-edges up to a depth limit.
 * walk returns the distinct frames found, and collectValues and findValue read a key from them.
 * findValue also tries each parent path before walking. Frames are identified by id, or by frame
 * path when they have no id.
 */
package org.elneno.fsm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class FrameWalker 
{
	protected FrameSearcher fieldFrameSearcher;

	public FrameSearcher getFrameSearcher()
	{
		return fieldFrameSearcher;
	}

	public void setFrameSearcher(FrameSearcher inFrameSearcher)
	{
		fieldFrameSearcher = inFrameSearcher;
	}

	public FrameWalker(FrameSearcher inSearcher) 
	{
		fieldFrameSearcher = inSearcher;
	}

	/**
	 * Aggregate values for a key across this frame and out-edges to depth.
	 */
	public Set<Object> collectValues(ElneNo start, String key, int maxDepth) 
	{
		// A LinkedHashSet keeps walk order and drops a value repeated across frames.
		Set<Object> results = new LinkedHashSet<>();
		for (ElneNo f : walk(start, maxDepth)) 
		{
			Collection<?> vals = f.getValues(key);
			if (vals != null) results.addAll(vals);
		}
		return results;
	}

	/** First hit for a single value: the frame itself, then its parent paths, then a DFS over out-edges. */
	public Object findValue(ElneNo start, String key, int maxDepth) 
	{
		Object local = start.getValue(key);
		if (local != null) 
		{
			return local;
		}
		// For "a/b/c" this loads "a/b" and then "a", stopping when no slash is left. Missing
		// parents are skipped, and this step ignores maxDepth.
		String path = start.getFramePath();
		if(path != null && path.contains("/") ) 
		{
			//look in the parents
			String parentPath = path;
			while(parentPath.contains("/")) 
			{
				parentPath = parentPath.substring(0, parentPath.lastIndexOf('/'));
				ElneNo parent = fieldFrameSearcher.loadFrameByPath(parentPath);
				if(parent != null) 
				{
					Object val = parent.getValue(key);
					if(val != null) 
					{
						return val;
					}
				}
			}
		}
		// The start comes first in the walk and was already checked, so it is skipped by key.
		String startKey = frameKey(start);

		for (ElneNo f : walk(start, maxDepth)) 
		{
			// Skip the start; we already checked it
			if (frameKey(f).equals(startKey)) continue;
			Object val = f.getValue(key);
			if (val != null) return val;
		}
		return null;
	}

	/**
	 * DFS walk (depth-limited), following out-edges. Returns all distinct frames discovered (including start).
	 */
	public Set<ElneNo> walk(ElneNo start, int maxDepth) 
	{
		// Keyed by frameKey, so two objects for the same record count once; insertion order is
		// walk order.
		Map<String, ElneNo> visited = new LinkedHashMap<>();
		walkRecursive(start, 0, maxDepth, visited);
		return new LinkedHashSet<>(visited.values());

	}

	private void walkRecursive(ElneNo current, int depth, int maxDepth, Map<String, ElneNo> visited) 
	{
		walkRecursive(current, depth, maxDepth, visited, new HashMap<>());
	}

	private void walkRecursive(ElneNo current, int depth, int maxDepth, Map<String, ElneNo> visited, Map<String, Integer> depths) 
	{
		if (current == null || depth > maxDepth) 
		{
			return;
		}
		
		String key = frameKey(current);
		Integer seenDepth = depths.get(key);
		// A frame is revisited only when it is reached at a smaller depth, so its edges are
		// expanded again with more remaining depth. For example, with A→C→B and A→B, where C is
		// explored first, B is seen at depth 2 and then again at depth 1.
		if (seenDepth != null && seenDepth <= depth) 
		{
			return;
		}
		depths.put(key, depth);
		visited.put(key, current);

		// Frames at the limit are recorded, but their edges are never loaded.
		if (depth == maxDepth) 
		{
			return;
		}

		for (Edge edge : current.getEdges()) 
		{
			// A null target is stopped by the null check at the top of the next call.
			ElneNo nxt = edge.getToFrame();
			walkRecursive(nxt, depth + 1, maxDepth, visited, depths);
		}
	}

	private static String frameKey(ElneNo frame) 
	{
		String id = frame.getId();
		// Frames with neither an id nor a path all share the key "null".
		return (id != null) ? id : String.valueOf(frame.getFramePath());
	}
}
