/*
 * Graph node record built on BaseData: ordinary properties, a frame path, a lazily built list of
 * out-edges, and a "_state" map that reads fall back to. A key is looked up in the normal
 * properties first and then in "_state"; setting a key to null removes it from both, so a cleared
 * value cannot come back through the fallback. Edges are rebuilt once from the stored "edge" maps,
 * kept unique by target path, and exposed again as "edge" maps through getValue. Every change to
 * the edge list rewrites "edgecount". The find methods hand this node to a FrameWalker, which
 * follows parent paths and out-edges.
 */
package org.elneno.fsm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.MultiValued;
import org.openedit.data.BaseData;

public class ElneNo extends BaseData implements Vertex
{
	private static final Log log = LogFactory.getLog(ElneNo.class);

	/**
	 * Passed to every Edge this node creates; getEdges rebuilds stored edges only when it is an
	 * ElasticFrameSearcher.
	 */
	protected FrameSearcher fieldFrameSearcher;
	protected String fieldIndexId;
	/**
	 * Null until the first getEdges call; after that it is the live list that addEdge appends to
	 * and getEdgesAsMaps reads.
	 */
	protected List<Edge> fieldEdges;

	public FrameSearcher getFrameSearcher()
	{
		return fieldFrameSearcher;
	}
	public void deactivate()
	{
		// Going through the setValue override also removes a "state" entry from the "_state"
		// overlay.
		setValue("state", null);
	}

	/**
	 * The searcher must not be null here, because its index id is read before it is stored.
	 */
	public ElneNo(FrameSearcher inSearcher) 
	{
		this.setIndexId(inSearcher.getIndexId());
		setFrameSearcher(inSearcher);
	}

	public String getIndexId() 
	{
		return fieldIndexId;
	}

	public void setIndexId(String inIndexId) 
	{
		fieldIndexId = inIndexId;
	}

	/**
	 * Leaves searcher and index id unset, so getEdges yields an empty list.
	 */
	public ElneNo()
	{	}
	@Override
	public void setProperty(String inId, String inValue)
	{
		// The cast selects the Object overload instead of calling this method again.
		setProperty(inId,(Object)inValue);
	}

	/**
	 * A null value removes the key from the properties and from the overlay; any other value goes
	 * through setValue.
	 */
	public void setProperty(String inId, Object inValue)
	{
		// For safety, do not write "edge" directly
		if ("edge".equals(inId))
		{
			log.info("should not directly manipulate edges, ignore." + inValue);
			return;
		}
		if (inValue == null)
		{
			getProperties().remove(inId);
			removeFromStateOverlay(inId);
		}
		else
		{
			setValue(inId, inValue);
		}
	}

	/**
	 * Edits the "_state" map in place and does nothing when "_state" is absent or not a Map.
	 */
	private void removeFromStateOverlay(String inKey)
	{
		Object stateObj = super.getValue("_state");
		if (stateObj instanceof Map)
		{
			((Map<?, ?>) stateObj).remove(inKey);
		}
	}

	@Override
	public void setValue(String inKey, Object inValue)
	{
		// Clearing a key also removes its overlay copy; otherwise getValue would still return the
		// old value.
		if (inValue == null)
		{
			removeFromStateOverlay(inKey);
		}
		super.setValue(inKey, inValue);
	}

	public void setFrameSearcher(FrameSearcher inFrameSearcher)
	{
		// A null searcher is ignored, so the current searcher and index id stay unchanged.
		if (inFrameSearcher != null)
		{
			setIndexId(inFrameSearcher.getIndexId());
			this.fieldFrameSearcher = inFrameSearcher;
		}
	}

	@Override
	/**
	 * returns a normal property or a deactivated prop in state
	 */
	public Object getValue(String inKey) 
	{
		// "edge" is answered from the live edge list, which loads that list on first use.
		if ("edge".equals(inKey))
		{
			return getEdgesAsMaps();
		}

		Object value = super.getValue(inKey);
		
		if (value != null)
		{
			return value;
		}
		// Read through super so that this fallback does not call itself.
		Object stateObj = super.getValue("_state");
		if (stateObj instanceof Map<?, ?> state && state.containsKey(inKey)) 
		{
			return  state.get(inKey);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Collection<String> getValues(String inKey)
	{
		Collection<String> values = super.getValues(inKey);
		// The overlay is consulted only when the base properties give no non-empty collection.
		if (values != null && !values.isEmpty())
		{
			return values;
		}

		Object stateObj = super.getValue("_state");
		if (stateObj instanceof Map<?, ?> state) 
		{

			Object val = state.get(inKey);

			if (val instanceof Collection) return (Collection<String>) val;
			if (val instanceof String[])   return Arrays.asList((String[]) val);
			if (val != null)
			{
				String str = val.toString();
				// A value containing "|" is split on the multi-value delimiter; for example
				// "red|blue" gives [red, blue], while "red" gives a single-element set.
				if (str.contains("|"))
				{
					String[] parts = MultiValued.VALUEDELMITER.split(str);
					return new ArrayList<>(Arrays.asList(parts));
				}
				return Collections.singleton(str);
			}
		}
		// handle top level
		Object object = this.getValue(inKey);

		if (object instanceof Collection) return (Collection<String>) object;
		if (object instanceof String[])   return Arrays.asList((String[]) object);
		if (object != null)
		{
			String val = object.toString();
			if (val.contains("|"))
			{
				String[] parts = MultiValued.VALUEDELMITER.split(val);
				return new ArrayList<>(Arrays.asList(parts));
			}
			return Collections.singleton(val);
		}

		// Returns null rather than an empty collection, so callers check for both.
		return null;
	}


	@Override
	public Collection<Edge> getEdges()
	{
		// The list is built only once; later changes to the stored "edge" property are not read
		// again.
		if (fieldEdges == null)
		{ // this must be not null
			fieldEdges = new ArrayList<Edge>();
			
			if (getFrameSearcher() instanceof ElasticFrameSearcher)
			{
				// rebuild the edges from the stored "edge" maps
				Object edgesObj = super.getValue("edge"); 
				// Entries that are not Maps are skipped. For example, [{to: "a/b", label: "next"}]
				// gives one edge from this frame path to "a/b" labelled "next".
				if (edgesObj instanceof Collection)
				{
					for (Object e : (Collection<?>) edgesObj)
					{
						if (e instanceof Map)
						{
							Edge edge = new Edge(getFrameSearcher());
							edge.setFromPath(this.getFramePath());
							edge.setToPath((String) ((Map<?, ?>) e).get("to"));
							Object label = ((Map<?,?>) e).get("label");
							if (label != null)
							{
								edge.setValue("label", label);
							}
							fieldEdges.add(edge);
						}
					}
				}
			}
			// Runs even when no edges were found, so "edgecount" becomes 0.
			syncEdgeCount();
		}
		return fieldEdges;
	}

	private void syncEdgeCount()
	{
		this.setValue("edgecount", fieldEdges == null ? (Object)0 : fieldEdges.size());
	}

	/**
	 * Map order follows the edge list, and a LinkedHashMap keeps "to" before "label". A null label
	 * is left out.
	 */
	public Collection<Map<String,Object>> getEdgesAsMaps()
	{
		List<Map<String, Object>> out = new ArrayList<>();
		for (Edge edge: getEdges())
		{
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("to", edge.getToPath());
			if (edge.get("label") != null)
			{
				m.put("label", edge.get("label"));
			}
			out.add(m);
		}
		return out;
	}

	@Override
	public void addEdge(Edge inEdge)
	{
		// Duplicates are judged by target path alone, so a second edge to the same target is
		// dropped even when its label differs. Two null targets also count as equal.
		String target = inEdge.getToPath();
		for (Edge edge : getEdges())
		{
			// Null to-paths are compared safely.
			if (Objects.equals(edge.getToPath(), target))
			{
				return;
			}
		}
		getEdges().add(inEdge);
		syncEdgeCount();
	}

	public String getFramePath()
	{
		String path = (String) get("framepath");
		return path;
	}

	public Edge createEdge(ElneNo to)
	{
		return createEdge(to, null);
	}

	/**
	 * A null target returns null and changes nothing. The new edge is returned even when addEdge
	 * dropped it as a duplicate, so it may not be in the list.
	 */
	public Edge createEdge(ElneNo to, String label)
	{

		if (to == null)
		{
			return null;
		}
		Edge newEdge = new Edge(this.getFrameSearcher());
		newEdge.setToPath(to.getFramePath());
		newEdge.setFromPath(this.getFramePath());

		if (label != null)
		{
			newEdge.setValue("label", label);
		}
		this.addEdge(newEdge);
		return newEdge;
	}

	/**
	 * At depth 1 this checks this node, then its parent paths, then the direct targets of its
	 * out-edges.
	 */
	public Object findValue(String inKey) 
	{
		FrameWalker walker = new FrameWalker(getFrameSearcher());
		return walker.findValue(this, inKey, 1);
	}

	public Object findValue(String inKey, int maxdepth) 
	{
		FrameWalker walker = new FrameWalker(getFrameSearcher());
		return walker.findValue(this, inKey, maxdepth); //find the first one
	}

	/**
	 * The first frame in walk order (this node first) whose values are non-empty wins; values are
	 * not merged across frames.
	 */
	public Collection<String> findValues(String inKey) 
	{
		FrameWalker walker = new FrameWalker(getFrameSearcher());

		for(ElneNo f: walker.walk(this, 1))
		{
			Collection<String> vals = f.getValues(inKey);
			if(vals != null && !vals.isEmpty())
			{
				return vals;
			}
		}
		return Collections.emptyList();
	}

	public Collection<String> findValues(String inKey, int maxdepth) 
	{
		FrameWalker walker = new FrameWalker(getFrameSearcher());
	    for (ElneNo f : walker.walk(this, maxdepth)) {
	        Collection<String> vals = f.getValues(inKey);
	        if (vals != null && !vals.isEmpty()) {
	            return vals; // return the values of the first frame that has any
	        }
	    }
	    return Collections.emptyList();
	}


	
	@Override
	public String toString()
	{
		// Returns null when "framepath" is unset.
		return this.getFramePath();
	}
	

}
