/*
 * Builds a road graph from a JSON object holding "nodes" and "edges" arrays. First every node
 * becomes an Intersection keyed by its id. Then each edge becomes one or two Road objects, added
 * to the intersection each road leaves from. The returned map shares those Intersection objects
 * with the roads, so a route search can start from any value in it.
 */
package org.elneno.testbench.util;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class MapBuilder
{

	public static Map<String, Intersection> buildMapFromJson(JSONObject json) {
		Map<String, Intersection> intersections = buildIntersections(json);
        buildEdges(json, intersections);
        return intersections;
    }

    /**
     * A node's name defaults to its id. A repeated id replaces the earlier intersection, so edges
     * attach to the last one.
     */
    private static Map<String, Intersection> buildIntersections(JSONObject json)
	{
        Map<String,Intersection> intersections = new HashMap<>();
		
        JSONArray nodes = (JSONArray) json.get("nodes");
		if (nodes == null)
			throw new IllegalArgumentException("Missing 'nodes' in JSON.");
		
		for (Object obj : nodes) {
            JSONObject node = (JSONObject) obj;
            String id = (String) node.get("id");
            String name = (String) node.getOrDefault("name", id);
            intersections.put(id, new Intersection(id, name));
        }
        return intersections;
    }

    private static void buildEdges(JSONObject json, Map<String, Intersection> intersections) {
        JSONArray edges = (JSONArray) json.get("edges");
		if (edges == null)
			throw new IllegalArgumentException("Missing 'edges' in JSON.");

        for (Object obj : edges) {
            JSONObject e = (JSONObject) obj;

            String fromId = (String) e.get("from");
            String toId = (String) e.get("to");
            String name = (String) e.getOrDefault("name", "");
            // Only "forward" and "reverse" count as one-way. Either value adds a single road;
            // "forward" runs from "from" to "to" and "reverse" from "to" to "from". Any other value except "undirected"
            // adds one road with oneWay false.
            String direction = (String) e.getOrDefault("direction", "undirected");
            boolean oneWay = direction.equalsIgnoreCase("forward") || direction.equalsIgnoreCase("reverse");
            
            // The length defaults to 1 when absent. json-simple yields whole numbers as Long, so a
            // fractional length throws ClassCastException, and intValue truncates values beyond
            // int range.
            int length = 1;
            if(e.get("length") != null)
            	length = ((Long)e.get("length")).intValue();

            Intersection from = intersections.get(fromId);
            Intersection to = intersections.get(toId);

            // Both ends must name declared nodes, otherwise an IllegalArgumentException names the
            // edge's ids.
            if (from == null || to == null) {
                throw new IllegalArgumentException("Invalid edge: " + fromId + " -> " + toId);
            }

            if (direction.equalsIgnoreCase("reverse")) {
                Road road = new Road(to, from, name, oneWay, length);
                to.roads.add(road);
            } else {
                Road road = new Road(from, to, name, oneWay, length);
                from.roads.add(road);
            }

            // Example: an undirected edge A–B of length 3 adds A→B on A and B→A on B, both with
            // oneWay false, while "forward" adds only A→B on A with oneWay true.
            if (direction.equalsIgnoreCase("undirected")) {
                Road back = new Road(to, from, name, oneWay, length);
                to.roads.add(back);
            }
        }
    }
}
