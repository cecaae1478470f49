/*
 * Accumulates figures for one group of a report: a HitTracker of rows whose size becomes the
 * group's count, plus running money and float totals under string keys that
 * BaseReport.generateSummary later adds across groups. Subclasses add amounts with addMoney and
 * addFloat, or the string forms that parse first, and can keep per-key tallies of how often each
 * id was seen. Helper methods turn currency strings into numbers and look up records through
 * MediaArchive searchers. Maps are created on first access, so the getters never return null
 * unless a setter stored null.
 */
package org.elneno.reporting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.elneno.money.Money;

public abstract class BaseReportGroup implements ReportGroup {
	protected String fieldLabel;
	protected HitTracker fieldHitTracker;
	protected Map<String, Money> fieldMoneyMap;
	protected Map<String, Float> fieldFloatMap;
	/**
	 * Maps each key to an inner map from id to the number of times that id was recorded under the
	 * key.
	 */
	protected Map<String, Map<String, Integer>> fieldCountUniqueMap;
	protected int fieldCount;
	protected MediaArchive fieldMediaArchive;
	
	public MediaArchive getMediaArchive() {
		return fieldMediaArchive;
	}
	public void setMediaArchive(MediaArchive inMediaArchive) {
		fieldMediaArchive = inMediaArchive;
	}
	public Map<String, Map<String, Integer>> getCountUniqueMap() {
		if (fieldCountUniqueMap == null) {
			fieldCountUniqueMap = new HashMap<String, Map<String, Integer>>();
		}
		return fieldCountUniqueMap;
	}
	public void setCountUniqueMap(Map<String, Map<String, Integer>> inCountUniqueMap) {
		fieldCountUniqueMap = inCountUniqueMap;
	}
	@Override
	public Object load(Data inData) {
		// Fetches the full record by id through the hit tracker's searcher, so the hit tracker
		// must be set first.
		return getHitTracker().getSearcher().searchById(inData.getId());
	}
	public Map<String, Money> getMoneyMap() {
		if (fieldMoneyMap == null) {
			fieldMoneyMap = new HashMap<String, Money>();
		}
		return fieldMoneyMap;
	}

	public void setMoneyMap(Map<String, Money> inMoneyMap) {
		fieldMoneyMap = inMoneyMap;
	}

	public Map<String, Float> getFloatMap() {
		if (fieldFloatMap == null) {
			fieldFloatMap = new HashMap<String, Float>();
		}
		return fieldFloatMap;
	}

	public void setFloatMap(Map<String, Float> inFloatMap) {
		fieldFloatMap = inFloatMap;
	}

	public int getCount() {
		return fieldCount;
	}

	public void setCount(int inCount) {
		fieldCount = inCount;
	}

	public String getLabel() {
		return fieldLabel;
	}

	public void setLabel(String inLabel) {
		fieldLabel = inLabel;
	}

	public HitTracker getHitTracker() {
		return fieldHitTracker;
	}

	public void setHitTracker(HitTracker inHitsTracker) {
		fieldHitTracker = inHitsTracker;
		// The count is the number of hits at the time of this call; a null tracker throws here,
		// and a later setCount overrides the value.
		setCount(fieldHitTracker.size());
	}

	public void addMoney(String inKey, Money inValue) {
		// A null key or value is ignored. The first amount for a key is added to zero, so adding 2
		// then 3 under "tax" stores 5.
		if (inKey != null && inValue != null) {
			Money current = new Money(0.0);
			if (getMoneyMap().containsKey(inKey)) {
				current = getMoneyMap().get(inKey);
			}
			
			current = current.add(inValue);
			getMoneyMap().put(inKey, current);
		}
	}

	public void addMoneyAsString(String inKey, String inValue) {
		if (inKey != null && inValue != null) {
			Money current = new Money(0.0);
			if (getMoneyMap().containsKey(inKey)) {
				current = getMoneyMap().get(inKey);
			}
			current = current.add(new Money(inValue));
			getMoneyMap().put(inKey, current);
		}
	}
	public Money getMoney(String inValue) {
		// Commas and dollar signs are stripped before parsing, so "$1,234.50" gives 1234.5;
		// unparseable or null text gives zero.
		Money money = new Money(getDouble(inValue, 0));
		return money;
	}
	public Money getMoney(String inKey, String inDefault) {
		Money money = new Money(inDefault);
		if (inKey != null) 
		{
			if (getMoneyMap().containsKey(inKey)) 
			{
				return getMoneyMap().get(inKey);
			}
		}
		return money;
	}
	
	
	public void addFloat(String inKey, Float inValue) {
		if (inKey != null && inValue != null) {
			// The stored Float is unboxed and summed as a primitive float before being boxed back
			// into the map.
			float current = 0;
			if (getFloatMap().containsKey(inKey)) {
				current = getFloatMap().get(inKey);
			}
			current = current + inValue;
			getFloatMap().put(inKey, current);
		}
	}
	public void addFloatAsString(String inKey, String inValue) {
		if (inKey != null && inValue != null) {
			// Unlike getDouble, a non-numeric value here throws NumberFormatException instead of
			// falling back to a default.
			Float f = Float.parseFloat(inValue);
			addFloat(inKey, f);
		}
	}
	
	public Float getFloat(String inKey, String inDefault) {
		Float f = Float.parseFloat(inDefault);
		if (inKey != null) {
			if (getFloatMap().containsKey(inKey)) 
			{
				return getFloatMap().get(inKey);
			}
		}
		return f;
	}
	
	public double getDouble(String inValue, double inDefault)
	{
		try
		{
			// Catching Exception covers both a null input and bad number text, each of which
			// returns inDefault; "1,000" gives 1000.0.
			return Double.parseDouble(inValue.replace(",", "").replace("$", ""));
		}
		catch(Exception ex)
		{
			return inDefault;
		}
		
	}

	
	@Override
	public void incrementUniqueCount(String inKey, String inId) {
		// The inner map is stored the first time a key is seen, so later calls find and update
		// that same map. Recording "u1" twice and "u2" once under "buyer" gives u1 as 2 and u2 as
		// 1.
		Map<String, Integer> map = new HashMap<String, Integer>();
		if (getCountUniqueMap().containsKey(inKey)) {
			map = getCountUniqueMap().get(inKey);
		}
		else {
			getCountUniqueMap().put(inKey, map);
		}
		int count = 0;
		if (map.containsKey(inId)) {
			count = map.get(inId);
		}
		count++;
		map.put(inId, count);
	}
	@Override
	public Integer getUniqueCount(String inKey, String inId) {
		if (getCountUniqueMap().containsKey(inKey)) {
			Map<String, Integer> map = getCountUniqueMap().get(inKey);
			if (map.containsKey(inId)) {
				return map.get(inId);
			}
		}
		return 0;
	}
	@Override
	public Set<String> getUniqueCountIds(String inKey) {
		if (getCountUniqueMap().containsKey(inKey)) {
			return getCountUniqueMap().get(inKey).keySet();
		}
		return new HashSet();
	}
	@Override
	public int sumAllUniqueOccurrences(String inKey) {
		// With u1 at 2 and u2 at 1 under a key, the sum is 3, while getUniqueCountIds would give 2
		// ids.
		int sum = 0;
		// Total of the occurrences recorded for all ids under the key
		if (getCountUniqueMap().containsKey(inKey)) {
			for (Integer count : getCountUniqueMap().get(inKey).values()) {
				sum += count;
			}
		}
		return sum;
	}
	/**
	 * Unlike BaseReport, every searcher here is taken from the archive's own catalog, with no
	 * special case for "user".
	 */
	public Object loadObjectByField(String inSearcher, String inField, String inValue) {
		if (inSearcher != null && inField != null && inValue != null) {
				return getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
		}
		return null;
	}
	/**
	 * Returns the inDisplay field of the matching record, or inDefault when an input is null,
	 * nothing matches, or that field is null.
	 */
	public Object getDisplayValue(String inSearcher, String inField, String inValue, String inDisplay, Object inDefault) {
		if (inSearcher != null && inField != null && inValue != null) {
			Data data = (Data)getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
			if (data != null) {
				if (data.get(inDisplay) != null) 
				{
					return data.get(inDisplay);
				}
			}
		}
		return inDefault;
	}
}
