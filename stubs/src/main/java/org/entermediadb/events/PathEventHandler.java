/*
 * Stand-in for the host framework: runs the event page of each event. An event of catalog C, search
 * type S and operation O runs the actions of the page /C/events/S/O.html, when there is one, for the
 * event's user, with the page values "webevent" (the event) and "data" (its data, else its source),
 * and its text properties as request parameters. It is a listener of the eventManager bean.
 */
package org.entermediadb.events;

import java.util.Map;

import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.event.WebEvent;
import org.openedit.event.WebEventListener;
import org.openedit.page.Page;
import org.openedit.util.RequestUtils;

public class PathEventHandler implements WebEventListener
{
	protected RequestUtils fieldRequestUtils;

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils)
	{
		fieldRequestUtils = inRequestUtils;
	}

	public void eventFired(WebEvent inEvent)
	{
		if (inEvent.getCatalogId() == null || inEvent.getSearchType() == null || inEvent.getOperation() == null)
		{
			return;
		}
		WebServer server = getRequestUtils().getWebServer();
		String path = "/" + inEvent.getCatalogId() + "/events/" + inEvent.getSearchType() + "/" + inEvent.getOperation() + ".html";
		Page page = server.getPageManager().getPage(path);
		if (!page.exists())
		{
			return;
		}
		WebPageRequest req = getRequestUtils().createPageRequest(path, inEvent.getUser());
		for (Object entry : inEvent.getProperties().entrySet())
		{
			Object value = ((Map.Entry) entry).getValue();
			if (value instanceof String)
			{
				req.setRequestParameter(String.valueOf(((Map.Entry) entry).getKey()), (String) value);
			}
		}
		req.putPageValue("webevent", inEvent);
		Object data = inEvent.getValue("data");
		req.putPageValue("data", data != null ? data : inEvent.getSource());
		server.getOpenEditEngine().runActions(page, req);
	}
}
