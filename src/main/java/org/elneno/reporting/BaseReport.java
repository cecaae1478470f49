/*
 * Base for reports that hold a list of ReportGroup objects and roll their counts, money totals and
 * float totals into report-wide sums keyed by the same names. Subclasses fill the groups in
 * generateGroups, and generateSummary is then called to clear and recompute the totals from
 * whatever groups are in the list. getMoney and getFloat read those totals with a caller-supplied
 * default. The lookup helpers query MediaArchive searchers by field value, so MediaArchive must be
 * set before they are used.
 */
package org.elneno.reporting;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;
import org.elneno.money.Money;
import org.elneno.store.Store;

public abstract class BaseReport {
	protected Date fieldDate;
	protected User fieldUser;
	protected HitTracker fieldHitTracker;
	protected List<ReportGroup> fieldReportGroups;
	protected Map<String, Money> fieldMoneyMap;
	protected Map<String, Float> fieldFloatMap;
	protected int fieldCount;
	protected MediaArchive fieldMediaArchive;
	protected Store fieldStore;
	protected boolean fieldIncludeRefunds = false;
	
	public boolean isIncludeRefunds() {
		return fieldIncludeRefunds;
	}

	public void setIncludeRefunds(boolean inIncludeRefunds) {
		fieldIncludeRefunds = inIncludeRefunds;
	}

	public MediaArchive getMediaArchive() {
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive) {
		fieldMediaArchive = inMediaArchive;
	}

	public Store getStore() {
		return fieldStore;
	}

	public void setStore(Store inStore) {
		fieldStore = inStore;
	}

	public HitTracker getHitTracker() {
		return fieldHitTracker;
	}

	public void setHitTracker(HitTracker inHitTracker) {
		fieldHitTracker = inHitTracker;
	}

	/**
	 * Created on first access, so groups added to the returned list are the ones generateSummary
	 * sums.
	 */
	public List<ReportGroup> getReportGroups() {
		if (fieldReportGroups == null) {
			fieldReportGroups = new ArrayList<ReportGroup>();
		}
		return fieldReportGroups;
	}

	public void setReportGroups(List<ReportGroup> inReportGroups) {
		fieldReportGroups = inReportGroups;
	}

	public Date getDate() {
		return fieldDate;
	}

	public void setDate(Date inDate) {
		fieldDate = inDate;
	}

	public User getUser() {
		return fieldUser;
	}

	public void setUser(User inUser) {
		fieldUser = inUser;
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

	public abstract void generateGroups();
	public void generateSummary() {
		// Totals are cleared first so calling generateSummary twice recomputes them instead of
		// doubling them.
		resetSummary();
		Iterator<ReportGroup> itr = getReportGroups().iterator();
		while (itr.hasNext()) {
			ReportGroup group = itr.next();
			int count = getCount() + group.getCount();
			setCount(count);
			Iterator<String> keys = group.getMoneyMap().keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Money value = group.getMoneyMap().get(key);
				// A key missing from the report starts at zero, so groups holding "sales" of 10
				// and 5 give a report "sales" of 15; the result of add is what gets stored back.
				Money current = new Money("0");
				if (getMoneyMap().containsKey(key)) {
					current = getMoneyMap().get(key);
				}
				current = current.add(value);
				getMoneyMap().put(key, current);
				
			}
			
			keys = group.getFloatMap().keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Float value = group.getFloatMap().get(key);
				// Floats add the same way as money, key by key across groups, starting from 0 for
				// a key not yet seen.
				Float current = 0f;
				if (getFloatMap().containsKey(key)) {
					current = getFloatMap().get(key);
				}
				current = value + current;
				getFloatMap().put(key, current);	
			}
		}
	}

	protected void resetSummary() {
		setCount(0);
		getMoneyMap().clear();
		getFloatMap().clear();
	}
	
	public Float getFloat(String inKey, String inDefault) {
		// The default is parsed before the lookup, so a null or non-numeric default throws even
		// when the key is present. A null or absent key returns the parsed default.
		Float f = Float.parseFloat(inDefault);
		if (inKey != null) 
		{
			if (getFloatMap().containsKey(inKey)) 
			{
				return getFloatMap().get(inKey);
			}
		}
		return f;
	}
	
	public Money getMoney(String inKey, String inDefault) {
		// A new Money is built from the default on every call but is returned only when the key is
		// null or not in the map.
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
	public Object loadObjectByField(String inSearcher, String inField, String inValue) {
		// Any null argument gives null. The "user" searcher is taken from the "system" catalog;
		// every other searcher comes from the archive's own catalog.
		if (inSearcher != null && inField != null && inValue != null) {
		  if (inSearcher.equals("user")) {
		     return getMediaArchive().getSearcherManager().getSearcher("system", inSearcher).searchByField(inField, inValue);
		  }
			return getMediaArchive().getSearcher(inSearcher).searchByField(inField, inValue);
		}
		return null;
	}
	public Object loadObjectByField(String inCatalog, String inSearcher, String inField, String inValue) {
		// A null catalog falls back to the three-argument form, which keeps its "user" rule.
		if (inCatalog == null) {
			return loadObjectByField(inSearcher, inField, inValue);
		}
		if (inSearcher != null && inField != null && inValue != null) {
			return getMediaArchive().getSearcherManager().getSearcher(inCatalog, inSearcher).searchByField(inField, inValue);
		}
		return null;
	}
	/**
	 * Returns the inDisplay field of the record found by field value. inDefault is returned when
	 * an input is null, no record matches, or that field is null.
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
