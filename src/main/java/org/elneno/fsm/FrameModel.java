/*
 * Holds a mutable description of a state machine: unique state names in insertion order, a list of
 * actions per state, edges stored as from/to/via/kind maps, and listener names. addAction
 * registers its state first, so every state with actions also appears in the state list. States,
 * actions and listeners reject null or empty names, but edges take any values.
 */
package org.elneno.fsm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FrameModel
{
	public String className;
	public final List<String> states = new ArrayList<>();

	public final Map<String, List<String>> actions = new LinkedHashMap<>();
	public final List<Map<String, Object>> edges = new ArrayList<>();
	public final List<String> listeners = new ArrayList<>();

	public void addState(String name)
	{
		require(name, "state name");
		if (!states.contains(name))
		{
			states.add(name);
		}
		// When a known state is added again, putIfAbsent keeps its existing action list.
		actions.putIfAbsent(name, new ArrayList<>());
	}

	public void addAction(String state, String action)
	{
		require(state, "action state");
		require(action, "action");
		addState(state);
		// The same action can be added more than once to a state.
		actions.get(state).add(action);
	}

	public void addEdge(String from, String to, String via, String kind)
	{
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("from", from);
		e.put("to", to);
		e.put("via", via);
		e.put("kind", kind);
		edges.add(e);
	}

	public void addListener(String l)
	{
		require(l, "listener");
		listeners.add(l);
	}

	public boolean hasState(String name)
	{
		return states.contains(name);
	}

	public List<String> getActions(String state)
	{
		// Asking about an unknown state adds an empty action list to the map but does not add the
		// state to the state list, so hasState stays false.
		return actions.computeIfAbsent(state, k -> new ArrayList<>());
	}

	public Collection<String> getStateNames()
	{
		// Returns the live list, so callers see later additions.
		return states;
	}

	private static void require(String value, String what)
	{
		if (value == null || value.isEmpty())
		{
			throw new IllegalArgumentException(what + " may not be null or empty");
		}
	}

	@Override
	public String toString()
	{
		return "FrameModel[" + className + " states=" + states + " edges=" + edges.size() + " listeners=" + listeners
				+ "]";
	}

}
