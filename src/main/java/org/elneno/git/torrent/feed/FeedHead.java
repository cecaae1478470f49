package org.elneno.git.torrent.feed;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The head of a delta-feed: the latest published tip plus the ordered chain
 * of torrent units a follower must apply to reconstruct history.
 * Resolved via a {@link HeadPointer} and JSON-serialized for that pointer record.
 */
public class FeedHead {
    /** The name this feed is published under. */
    public String name;
    /** Feed sequence of the latest published tip. */
    public long seq = -1;
    /** Object name of the feed's latest tip commit. */
    public String tip;
    /** Info-hashes of the unit torrents, in apply order (base first, then deltas). */
    public List<String> units = new ArrayList<>();

    public String toJson() {
        // Written by the publisher and read back by fromJson; both sides must keep these key
        // names.
        JSONObject o = new JSONObject();
        o.put("name", name);
        o.put("seq", seq);
        o.put("tip", tip);
        JSONArray a = new JSONArray();
        a.addAll(units);
        o.put("units", a);
        return o.toJSONString();
    }

    public static FeedHead fromJson(final String inJson) {
        // A missing name or tip reads back as the string "null"; a missing seq fails on unboxing.
        JSONObject o = (JSONObject) JSONValue.parse(inJson);
        FeedHead head = new FeedHead();
        head.name = String.valueOf(o.get("name"));
        head.seq = ((Number) o.get("seq")).longValue();
        head.tip = String.valueOf(o.get("tip"));
        JSONArray a = (JSONArray) o.get("units");
        // A missing units array yields an empty chain rather than failing.
        if (a != null) {
            for (Object u : a) {
                head.units.add(String.valueOf(u));
            }
        }
        return head;
    }
}
