/* Stand-in for the host framework: hands each event to every listener, in order, on the caller's thread. */
package org.openedit.event;

import java.util.ArrayList;
import java.util.List;

public class EventManager
{
	protected List<WebEventListener> fieldListeners = new ArrayList<WebEventListener>();

	public void setListeners(List<WebEventListener> inListeners)
	{
		fieldListeners = new ArrayList<WebEventListener>(inListeners);
	}

	public void addListener(WebEventListener inListener)
	{
		fieldListeners.add(inListener);
	}

	public void fireEvent(WebEvent inEvent)
	{
		for (WebEventListener listener : fieldListeners)
		{
			listener.eventFired(inEvent);
		}
	}
}
