/* Stand-in for the host framework: named caches of values by key, in memory. */
package org.openedit.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheManager
{
	protected Map<String, Map<String, Object>> fieldCaches = new HashMap<String, Map<String, Object>>();

	public synchronized Object get(String inCache, String inKey)
	{
		Map<String, Object> cache = fieldCaches.get(inCache);
		return cache == null ? null : cache.get(inKey);
	}

	public synchronized void put(String inCache, String inKey, Object inValue)
	{
		fieldCaches.computeIfAbsent(inCache, name -> new HashMap<String, Object>()).put(inKey, inValue);
	}

	public synchronized void remove(String inCache, String inKey)
	{
		Map<String, Object> cache = fieldCaches.get(inCache);
		if (cache != null)
		{
			cache.remove(inKey);
		}
	}

	public synchronized void clear(String inCache)
	{
		fieldCaches.remove(inCache);
	}

	/** Empties every cache. */
	public synchronized void clearAll()
	{
		fieldCaches.clear();
	}
}
