/* Stand-in for the host framework: a HitTracker over a list. */
package org.openedit.hittracker;

import java.util.List;

public class ListHitTracker<T> extends HitTracker<T>
{
	public ListHitTracker()
	{
	}

	public ListHitTracker(List<T> inList)
	{
		super(inList);
	}
}
