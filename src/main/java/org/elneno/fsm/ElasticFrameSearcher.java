/*
 * Stores frames (ElneNo records) in an Elasticsearch-backed searcher and keeps their free-form
 * properties in a nested _state object. loadData turns a hit into an ElneNo and makes sure _state
 * is a map, and addCustomFields writes _state back by merging the existing _state with the
 * undefined properties that collectStateFields gathers. Frames are found by exact framepath.
 * createFramePath creates, saves and caches a missing frame, deleteFrame removes a frame and its
 * cache entry, and createEdge saves one or both end frames after adding the edges.
 */
package org.elneno.fsm;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.util.PathUtilities;
import org.opensearch.core.xcontent.XContentBuilder;

public class ElasticFrameSearcher extends BaseElasticSearcher implements FrameSearcher
{
	private static final Log log = LogFactory.getLog(ElasticFrameSearcher.class);

	protected String getCacheKey() {
		// The cache region is the search type plus "category", so a search type "frame" gives
		// "framecategory".
		return getSearchType() + "category";
	}

	
	public boolean isCheckLegacy() {
		return false;
	}
	@Override
	public Data createNewData() {
		String classname = getNewDataName();
		// A bean name other than "elneNo" must resolve to a ElneNo bean or the cast
		// throws.
		if (classname != null && !classname.equals("elneNo")) {
			ElneNo cat = (ElneNo) getModuleManager().getBean(getCatalogId(), getNewDataName(), false);
			cat.setFrameSearcher(this);
			return cat;
		} else {
			return new ElneNo(this);
		}

	}
	
	public Data loadData(Data inHit)
	{
		JSONParser parser = new JSONParser();

		if( inHit instanceof ElneNo)
		{
			// Hits that are already frames are returned as they are, so _state and edge checks
			// only apply to raw hits.
			return inHit;
		}
		ElneNo loaded = (ElneNo) super.loadData(inHit);
		if (loaded == null) {
			return null;
		}

		Object state = inHit.get("_state");
		// _state ends up as a Map in all three cases: kept as it is, parsed from a JSON string, or
		// replaced by an empty map when missing or unparseable.
		if (state instanceof Map) {
			loaded.setValue("_state", (Map) state);
		} else if (state instanceof String) {
			try {
				JSONObject parsed = (JSONObject) parser.parse((String) state);
				loaded.setValue("_state", parsed);
			} catch (Exception e) {
				log.warn("Could not parse _state string for " + inHit.getId() + ", clearing.", e);
				loaded.setValue("_state", new HashMap<String, Object>());
			}
		} else {
			loaded.setValue("_state", new HashMap<String, Object>());
		}

		// The edge field, when present, must be a collection
		Object edgesObj = inHit.getValue("edge");
		// A non-collection edge value stops loading with an exception instead of returning a
		// frame.
		if (edgesObj != null && !(edgesObj instanceof Collection)) {
			throw new OpenEditException("Expected a collection for the 'edge' field of frame " + inHit.getId()
				+ " but found " + edgesObj.getClass().getName());
		}
		return loaded;

	}
	
	public void addCustomFields(XContentBuilder inContent, Data inData) {

		if( !(inData instanceof ElneNo) )
		{
			// Raw data is turned into an ElneNo first so the cast below holds.
			inData = loadData(inData);
		}
		
		ElneNo frame = (ElneNo) inData;
		super.addCustomFields(inContent, inData);
		try {
			// Handle _state object
			inContent.startObject("_state");
			
			Map<String, Object> stateMap = collectStateFields(frame);
			for (Map.Entry<String, Object> entry : stateMap.entrySet()) {
				inContent.field(entry.getKey(), entry.getValue());
			}
			inContent.endObject();
		} catch (Exception e) {
			log.error("Failed to add custom fields for frame " + inData.getId(), e);
		}
	}

	/**
	 * Keys from _state go in first, then undefined properties are added as strings and overwrite
	 * matching keys; e.g. _state {count=3} plus a property count=5 gives count "5".
	 */
	protected Map<String, Object> collectStateFields(Data inData) {
		Map<String, Object> merged = new LinkedHashMap<>();

		// Pull out anything already in _state first
		Object stateObj = inData.getValue("_state");
		if (stateObj instanceof String) {
			try {
				JSONParser parser = new JSONParser();
				Object parsed = parser.parse((String) stateObj);
				if (parsed instanceof Map) {
					for (Object key : ((Map<?, ?>) parsed).keySet()) {
						merged.put(String.valueOf(key), ((Map<?, ?>) parsed).get(key));
					}
				}
			} catch (Exception e) {
				log.warn("Could not parse _state string for " + inData.getId(), e);
			}
		} else if (stateObj instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) stateObj).entrySet()) {
				merged.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}

		// Then grab everything else that has a value
		Map<String, Object> props = inData.getProperties();
		if (props == null) {
			return merged;
		}
		for (Map.Entry<String, Object> entry : props.entrySet()) {
			String key = entry.getKey();

			// Skip properties that already have a field definition
			if (getDetail(key) != null) {
				continue;
			}

			// Skip system/psuedo fields
			if (key.startsWith("_")) {
				continue;
			}
			
			if (key.contains(".")) {
				continue;
			}
			
			//Skip record status fields
			if (key.contains("emrecordstatus")) {
				continue;
			}
			
			Object val = entry.getValue();
			// Null values and bare Object instances are skipped because they carry no value to
			// store.
			if (val == null || val.getClass().equals(Object.class)) {
				continue;
			}

			merged.put(key, val.toString());
		}

		// Drop any raw nulls
		merged.values().removeIf(Objects::isNull);

		return merged;
	}
	
	public ElneNo getFrame(String inId)
	{
		return (ElneNo) loadData(inId);
	}
	public void saveFrame(ElneNo inF)
	{
		saveData(inF);
	}
	
	public void deleteFrame(ElneNo inF)
	{
		// Unsaved or missing frames are ignored, as there is nothing in the index or cache to
		// remove.
		if (inF == null || inF.getId() == null)
		{
			return;
		}
		super.delete(inF, null);
		// The cache entry is dropped after the delete so a later lookup does not return the
		// deleted frame.
		getCacheManager().remove(getCacheKey(), inF.getId());
	}
	

	/*
	 * Loads the frame at the given path, creating and saving a new one if none exists.
	 */

	public ElneNo createFramePath(String inPath) {

		// The lookup uses the trimmed path, so "a/" finds an existing "a".
		String cleanpath = null;
		// Only one trailing slash is removed, so "a//" is looked up as "a/".
		if (inPath.endsWith("/")) {
			cleanpath = inPath.substring(0, inPath.length() - 1);
		} else {
			cleanpath = inPath;
		}
		ElneNo found = loadFrameByPath(cleanpath);

		if (found == null) {
			// Checked after the lookup, so a frame stored under an empty path is still returned,
			// but none is created for "" or "/".
			if (cleanpath.isEmpty()) {
				throw new OpenEditException("Blank path");
			}

			found = (ElneNo) createNewData();
			found.setFrameSearcher(this);
			found.setValue("framepath", cleanpath);
			// The frame's name is the last path segment, so "a/b/c" is named "c".
			String name = PathUtilities.extractFileName(cleanpath);
			found.setName(name);
			
			saveData(found);

			// Cached under the id assigned by saveData, which is why saving comes first.
			getCacheManager().put(getCacheKey(), found.getId(), found);

		}
		return found;

	}


	public ElneNo loadFrameByPath(String inPath) {
		// Exact match on framepath; when several hits share a path, the sort on framepathUp
		// decides which single one is returned.
		Data hit = query().exact("framepath", inPath).sort("framepathUp").searchOne();
		if (hit == null ) {
			return null;
		}
		return (ElneNo) loadData(hit);
	}


	public void createEdge(ElneNo inFrom, ElneNo inTo, String inLabel, boolean inBidirectional) {
		
	
		// The edge is added to the from-frame and saved; a bidirectional edge also adds the
		// reverse edge with the same label to the to-frame and saves that frame too.
		inFrom.createEdge(inTo,inLabel);
		
		saveFrame(inFrom);
		
		if (inBidirectional) {
			inTo.createEdge(inFrom, inLabel);
			saveFrame(inTo);
		}
	}
	
}
