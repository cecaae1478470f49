package org.elneno.fsm.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.OpenEditException;
import org.elneno.ai.FrameStateMachine;
import org.elneno.fsm.Edge;
import org.elneno.fsm.ElneNo;
import org.elneno.testbench.TestBench;

/**
 * Builds a Cytoscape-style element list: one node per frame, child nodes for its state-machine
 * states, and edges for both state transitions and frame links. Instances keep traversal state in
 * fields, so one instance must not run two exports at once.
 */
public class FrameToCyto
{
	protected TestBench fieldTestBench;
	private final Set<String> visited = new HashSet<>();
	private final Set<String> nodeIds = new HashSet<>();
	private final Map<String, Integer> depths = new HashMap<>();

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public JSONObject export(ElneNo root, int maxDepth)
	{
		// Both sets and the depth map are reset per export so ids seen in an earlier call do not
		// suppress nodes in this one.
		visited.clear();
		nodeIds.clear();
		depths.clear();

		JSONObject output = new JSONObject();
		JSONArray elements = new JSONArray();

		walk(root, 0, maxDepth, elements);

		output.put("elements", elements);

		return output;
	}

	private void walk(ElneNo frame, int depth, int maxDepth, JSONArray elements)
	{
		// Depth is checked before the visited mark, so a frame reached beyond the limit is not
		// marked and can still be drawn if reached by a shorter path later in the walk.
		if (frame == null || depth > maxDepth)
		{
			return;
		}
		// Frame ids key the visited set, so two frame objects with the same id are drawn once. A
		// frame is walked again only when reached at a smaller depth, so cycles stop here.
		Integer seenDepth = depths.get(frame.getId());
		if (seenDepth != null && seenDepth <= depth)
		{
			return; // cycle guard
		}
		depths.put(frame.getId(), depth);
		boolean firstVisit = visited.add(frame.getId());
		boolean edgesDrawn = seenDepth != null && seenDepth < maxDepth;

		// ---- Node: ElneNo ----
		JSONObject frameNode = new JSONObject();
		JSONObject frameData = new JSONObject();
		frameData.put("id", "frame_" + frame.getId());
		frameData.put("label", frame.getName());
		// The frame's current state is kept to flag the matching state node as active below.
		String currentstate = frame.get("state");
		frameData.put("state", currentstate);
		frameData.put("framepath", frame.getFramePath());
		frameNode.put("data", frameData);
		if (firstVisit)
		{
			elements.add(frameNode);
		}
		nodeIds.add("frame_" + frame.getId());

		// ---- FSM nodes + edges ----
		FrameStateMachine fsm = getTestBench().getFrameManager().getStateMachine(frame);
		if (fsm != null && firstVisit)
		{
			try
			{
				String analysisJson = getTestBench().getFrameManager().analyzeStateMachine(fsm);
				JSONParser parser = new JSONParser();
				JSONObject analysis = (JSONObject) parser.parse(analysisJson);

				// FSM states as nodes
				JSONArray states = (JSONArray) analysis.get("states");
				if (states != null)
				{
					for (Object s : states)
					{
						String state = s.toString();
						JSONObject stateNode = new JSONObject();
						JSONObject stateData = new JSONObject();
						// State node ids are "<frameId>_<state>", so a state named "x" in frame 7
						// becomes "7_x"; frame nodes use the "frame_" prefix to stay distinct.
						stateData.put("id", frame.getId() + "_" + state);
						stateData.put("label", state);
						stateData.put("parent", "frame_" + frame.getId());
						if (state.equals(currentstate))
						{
							stateData.put("active", true);
						}

						stateNode.put("data", stateData);
						elements.add(stateNode);
						nodeIds.add(frame.getId() + "_" + state);
					}
				}

				// FSM edges
				JSONArray fsmEdges = (JSONArray) analysis.get("edges");
				if (fsmEdges != null)
				{
					for (Object fsmEdge : fsmEdges)
					{
						JSONObject e = (JSONObject) fsmEdge;
						String from = (String) e.get("from");
						String to = (String) e.get("to");
						// A transition may name a state missing from the "states" list; a
						// placeholder labelled "async:" is created so the edge has an endpoint.
						// The nodeIds check prevents duplicate nodes for states already listed.
						if (from != null && !nodeIds.contains(frame.getId() + "_" + from))
						{
							JSONObject asyncNode = new JSONObject();
							JSONObject asyncData = new JSONObject();
							asyncData.put("id", frame.getId() + "_" + from);
							asyncData.put("label", "async:" + from);
							asyncData.put("parent", "frame_" + frame.getId());
							asyncNode.put("data", asyncData);
							elements.add(asyncNode);
							nodeIds.add(frame.getId() + "_" + from);
						}
						if (to != null && !nodeIds.contains(frame.getId() + "_" + to))
						{
							JSONObject asyncNode = new JSONObject();
							JSONObject asyncData = new JSONObject();
							asyncData.put("id", frame.getId() + "_" + to);
							asyncData.put("label", "async:" + to);
							asyncData.put("parent", "frame_" + frame.getId());
							asyncNode.put("data", asyncData);
							elements.add(asyncNode);
							nodeIds.add(frame.getId() + "_" + to);
						}
						// An edge is emitted only when both ends are known; an edge missing either
						// side contributes at most placeholder nodes.
						if (to != null && from != null)
						{
							JSONObject edgeEl = new JSONObject();
							JSONObject edgeData = new JSONObject();
							// Including "via" in the id keeps two transitions between the same
							// pair of states distinct.
							edgeData.put("id", frame.getId() + "_" + from + "_" + to + "_" + e.get("via"));
							edgeData.put("source", frame.getId() + "_" + from);
							edgeData.put("target", frame.getId() + "_" + to);
							edgeData.put("label", e.get("via"));
							edgeEl.put("data", edgeData);
							elements.add(edgeEl);
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Any parse or cast failure aborts the whole export, naming the frame.
				throw new OpenEditException("FSM analysis failed for frame " + frame.getId(), ex);
			}
		}

		// ---- Frame-graph edges ----
		for (Edge e : frame.getEdges())
		{
			ElneNo neighbor = e.getToFrame();
			// A neighbor past the depth limit gets no frame node, so no edge is drawn to it either.
			if (neighbor != null && depth < maxDepth)
			{
				JSONObject edgeEl = new JSONObject();
				JSONObject edgeData = new JSONObject();
				// The edge is added when the neighbor is already visited too: that one has its node.
				edgeData.put("id", "edge_" + frame.getId() + "_" + neighbor.getId());
				edgeData.put("source", "frame_" + frame.getId());
				edgeData.put("target", "frame_" + neighbor.getId());
				edgeEl.put("data", edgeData);
				if (!edgesDrawn)
				{
					elements.add(edgeEl);
				}

				// RECURSE
				walk(neighbor, depth + 1, maxDepth, elements);
			}
		}
	}
}
