/*
 * Contract for one group within a report: a label, its hit tracker and count, per-row loading,
 * money totals and float values kept by nickname, and per-key counts of distinct ids.
 */
package org.elneno.reporting;

import java.util.Map;
import java.util.Set;

import org.openedit.Data;
import org.openedit.hittracker.HitTracker;
import org.elneno.money.Money;

public interface ReportGroup
{
	public String getLabel();
	public Map<String, Money> getMoneyMap();
	public void addMoney(String inNickname, Money inMoney);
	public void addMoneyAsString(String inDollars, String inNickname);
	public Money getMoney(String inNickname, String defaultText);
	public Map<String, Float> getFloatMap();
	public int getCount();
	public Object load(Data inOrder);
	public HitTracker getHitTracker();
	
	/**
	 * Counts an occurrence of id under key; the other unique-count methods read back these counts.
	 */
	public void incrementUniqueCount(String key, String id);
	public Integer getUniqueCount(String key, String id);
	public Set<String> getUniqueCountIds(String key);
	public int sumAllUniqueOccurrences(String key);
}
