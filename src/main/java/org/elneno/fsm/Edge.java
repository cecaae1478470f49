/*
 * A directed link between two frames, kept as the two frames' paths and resolved to frames through
 * the frame searcher on each call.
 */
package org.elneno.fsm;

import org.openedit.data.BaseData;

public class Edge extends BaseData  {
    protected String fieldFromPath;
    protected String fieldToPath;
    protected FrameSearcher fieldFrameSearcher;

    public FrameSearcher getFrameSearcher() {
        return fieldFrameSearcher;
    }

    public void setFrameSearcher(FrameSearcher inFrameSearcher) {
        fieldFrameSearcher = inFrameSearcher;
    }

    public Edge(FrameSearcher inFrameSearcher) {
        fieldFrameSearcher = inFrameSearcher;
    }

    /**
     * Looks the frame up on every call with no caching; with ElasticFrameSearcher the result is
     * null when no frame has that path.
     */
    public ElneNo getFromFrame() {
        return getFrameSearcher().loadFrameByPath(getFromPath());
    }

    public ElneNo getToFrame() {
        return getFrameSearcher().loadFrameByPath(getToPath());
    }

    public String getFromPath() { return fieldFromPath; }
    public void setFromPath(String inFrom) { fieldFromPath = inFrom; }

    public String getToPath() { return fieldToPath; }
    public void setToPath(String inTo) { fieldToPath = inTo; }

    /**
     * Orders only by to-path; a null other counts as smaller, and a null to-path sorts before any
     * set one, while two null to-paths are equal.
     */
    public int compareTo(Edge other) {
        if (other == null) return 1;

        if (fieldToPath == null) {
            return other.getToPath() == null ? 0 : -1;
        }

        return fieldToPath.compareTo(other.getToPath());
    }

    @Override
    public String toString() {
        // Missing sides show as "?", so from "a/b" with no to-path gives "a/b?".
        return (fieldFromPath != null ? fieldFromPath : "?") + (fieldToPath != null ? fieldToPath : "?");
    }

}
