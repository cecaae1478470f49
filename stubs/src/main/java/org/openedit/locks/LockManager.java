/* Stand-in for the host framework: locks on paths within this process. */
package org.openedit.locks;

import java.util.HashMap;
import java.util.Map;

public class LockManager
{
	protected Map<String, Lock> fieldLocks = new HashMap<String, Lock>();

	/** The lock on the path, or null when someone holds it already. */
	public synchronized Lock lockIfPossible(String inPath, String inOwner)
	{
		if (fieldLocks.containsKey(inPath))
		{
			return null;
		}
		Lock lock = new Lock(inPath, inOwner);
		fieldLocks.put(inPath, lock);
		return lock;
	}

	public synchronized void release(Lock inLock)
	{
		if (inLock != null && fieldLocks.get(inLock.getPath()) == inLock)
		{
			fieldLocks.remove(inLock.getPath());
		}
	}
}
