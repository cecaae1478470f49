/* Stand-in for the host framework: receives events. */
package org.openedit.event;

public interface WebEventListener
{
	void eventFired(WebEvent inEvent);
}
