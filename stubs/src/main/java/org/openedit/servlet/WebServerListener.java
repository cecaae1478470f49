/*
 * Stand-in for the host framework: builds the WebServer over the web app folder and publishes it in the
 * servlet context. It is also registered for the context's websocket container (none yet is fine: a sole
 * WebServer is found for any container).
 */
package org.openedit.servlet;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.websocket.WebSocketContainer;

import org.entermediadb.websocket.AutomaticWebsocketScanner;
import org.openedit.WebServer;

public class WebServerListener implements ServletContextListener
{
	/** The servlet context attribute of the websocket server container. */
	public static final String CONTAINER = "javax.websocket.server.ServerContainer";

	public void contextInitialized(ServletContextEvent inEvent)
	{
		File root = new File(inEvent.getServletContext().getRealPath("/"));
		WebServer server = new WebServer(root);
		inEvent.getServletContext().setAttribute(WebServer.class.getName(), server);
		Object container = inEvent.getServletContext().getAttribute(CONTAINER);
		AutomaticWebsocketScanner.registerWebServer(container instanceof WebSocketContainer ? (WebSocketContainer) container : null, server);
	}

	public void contextDestroyed(ServletContextEvent inEvent)
	{
		WebServer server = (WebServer) inEvent.getServletContext().getAttribute(WebServer.class.getName());
		if (server != null)
		{
			server.getOpenEditEngine().shutdown();
		}
		if (server != null)
		{
			AutomaticWebsocketScanner.unregisterWebServer(server);
		}
	}
}
