/*
 * Finds short routes over the Intersection and Road graph. dijkstra finds one path with the
 * smallest total road length, optionally skipping a set of roads. yensKShortest builds on it to
 * list up to K loop-free paths in order of cost, making each new path by branching off the one
 * found before it. Only roads stored on an intersection are followed, walking from the owning
 * intersection toward the road's to end.
 */
package org.elneno.testbench.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

public class MappingHelper {

    /**
     * Returns the path from start to end inclusive, or null when end is unreachable; dist holds
     * the best known cost, prev each node's predecessor, and visited skips stale queue entries.
     * Example: with A→B 2, B→C 2 and A→C 5, C first gets 5, then 4 through B, and the path is
     * [A,B,C].
     */
    public static List<Intersection> dijkstra(Intersection start, Intersection end, Set<Road> blocked) {
        Map<Intersection, Integer> dist = new HashMap<>();
        Map<Intersection, Intersection> prev = new HashMap<>();
        PriorityQueue<Map.Entry<Intersection, Integer>> pq = new PriorityQueue<>(Map.Entry.comparingByValue());
        Set<Intersection> visited = new HashSet<>();

        // Every reachable node starts at Integer.MAX_VALUE, so dist.get never returns null for a
        // neighbor reached along a stored road.
        for (Intersection node : getAllIntersections(start)) {
            dist.put(node, Integer.MAX_VALUE);
        }
        dist.put(start, 0);
        pq.add(Map.entry(start, 0));

        while (!pq.isEmpty()) {
            Intersection curr = pq.poll().getKey();
            if (!visited.add(curr)) continue;
            // Stopping as soon as end is polled is sound because its distance is final by then,
            // since every step is positive.
            if (curr.equals(end)) break;

            for (Road r : curr.roads) {
                if (blocked != null && blocked.contains(r)) continue;

                Intersection neighbor = r.to;
                if (r.oneWay && !r.from.equals(curr)) continue;

                int newDist = dist.get(curr) + roadLength(r);
                if (newDist < dist.get(neighbor)) {
                    dist.put(neighbor, newDist);
                    prev.put(neighbor, curr);
                    pq.add(Map.entry(neighbor, newDist));
                }
            }
        }

        LinkedList<Intersection> path = new LinkedList<>();
        // Walks predecessors back from end. If end was never reached, the path holds only end and
        // the start check returns null, unless end is start, which gives [start].
        for (Intersection at = end; at != null; at = prev.get(at)) {
            path.addFirst(at);
        }

        if (path.isEmpty() || !path.getFirst().equals(start)) return null;
        return path;
    }

    /** A road's length as routes count it: a length of zero or less counts as 1, which keeps every step positive. */
    private static int roadLength(Road r) {
        return r.length > 0 ? r.length : 1;
    }

    /**
     * A breadth-first walk collects every intersection reachable from start along stored roads,
     * ignoring blocks, and adds each node once.
     */
    private static Set<Intersection> getAllIntersections(Intersection start) {
        Set<Intersection> all = new HashSet<>();
        Queue<Intersection> q = new LinkedList<>();
        q.add(start);
        while (!q.isEmpty()) {
            Intersection n = q.poll();
            if (!all.add(n)) continue;
            for (Road r : n.roads) q.add(r.to);
        }
        return all;
    }

    /**
     * Pairs a candidate route with its total length so the candidate queue can pop the cheapest
     * first.
     */
    private static class PathCandidate {
        List<Intersection> path;
        int cost;

        PathCandidate(List<Intersection> inPath, int inCost) {
        	this.path = inPath; 
        	this.cost = inCost;
        }
    }

    /**
     * With no route the result is an empty list, and with K of 1 or less it is just the first
     * path.
     */
    public static List<List<Intersection>> yensKShortest(Intersection start, Intersection end, int K) {
        List<List<Intersection>> paths = new ArrayList<>();
        Set<Road> blocked = new HashSet<>();

        List<Intersection> firstPath = dijkstra(start, end, null);
        if (firstPath == null) return paths;

        paths.add(firstPath);

        PriorityQueue<PathCandidate> candidates = new PriorityQueue<>(Comparator.comparingInt(pc -> pc.cost));
        Set<Intersection> allNodes = getAllIntersections(start);

        for (int k = 1; k < K; k++) {
            // The round before found no new path, so there are no more to find.
            if (paths.size() < k) break;
            List<Intersection> prevPath = paths.get(k - 1);
            // Each node of the previous path except the last serves as a spur node, and the root
            // is the prefix up to and including it.
            for (int i = 0; i < prevPath.size() - 1; i++) {
                Intersection spurNode = prevPath.get(i);
                List<Intersection> rootPath = prevPath.subList(0, i + 1);

                // Blocking the road the previous path took out of the spur node forces the spur
                // search to leave another way.
                Road edgeToBlock = null;
                for (Road r : spurNode.roads) {
                    if (r.to.equals(prevPath.get(i + 1))) {
                        edgeToBlock = r;
                        break;
                    }
                }

                if (edgeToBlock != null) {
                    blocked.add(edgeToBlock);
                    // The spur path may not enter the root path again, so no route has a loop.
                    for (Intersection node : allNodes) {
                        for (Road r : node.roads) if (rootPath.contains(r.to) && !r.to.equals(spurNode)) blocked.add(r);
                    }
                    List<Intersection> spurPath = dijkstra(spurNode, end, blocked);
                    // Clearing the blocks after each spur search stops them from carrying over to
                    // the next spur node.
                    blocked.clear();

                    if (spurPath != null) {
                        // Root and spur share the spur node, so the spur's first element is
                        // dropped; for example, root [A,B] and spur [B,D,E] give [A,B,D,E].
                        List<Intersection> candidate = new ArrayList<>(rootPath);
                        candidate.addAll(spurPath.subList(1, spurPath.size()));
                        if (!paths.contains(candidate)) {
                            int cost = 0;
                            // The cost adds the shortest road between each consecutive pair,
                            // counting lengths the way dijkstra does.
                            for (int n = 0; n < candidate.size() - 1; n++) {
                                int best = Integer.MAX_VALUE;
                                for (Road r : candidate.get(n).roads) {
                                    if (r.to.equals(candidate.get(n + 1))) best = Math.min(best, roadLength(r));
                                }
                                cost += best;
                            }
                            candidates.add(new PathCandidate(candidate, cost));
                        }
                    }
                }
            }

            // Takes the cheapest candidate not yet chosen and leaves the rest queued for later
            // rounds. If none remains, the next round stops at the size check.
            while (!candidates.isEmpty()) {
                PathCandidate pc = candidates.poll();
                if (!paths.contains(pc.path)) {
                    paths.add(pc.path);
                    break;
                }
            }
        }

        return paths;
    }
}
