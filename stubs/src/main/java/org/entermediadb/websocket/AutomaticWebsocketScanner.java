/*
 * Stand-in for the host framework: maps each websocket Endpoint class to the path
 * /entermedia/services/websocket/<class name with dots as slashes>; annotated endpoints are kept as they are.
 * It also knows the WebServer of each websocket container (WebServerListener registers it), so an
 * endpoint finds the engine its session belongs to.
 */
package org.entermediadb.websocket;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.websocket.Endpoint;
import javax.websocket.WebSocketContainer;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

import org.openedit.OpenEditException;
import org.openedit.WebServer;

public class AutomaticWebsocketScanner implements ServerApplicationConfig
{
	public static final String ROOT = "/entermedia/services/websocket/";
	protected static final Map<WebSocketContainer, WebServer> WEBSERVERS = new LinkedHashMap<WebSocketContainer, WebServer>();

	public AutomaticWebsocketScanner()
	{
	}

	public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> inEndpointClasses)
	{
		Set<ServerEndpointConfig> configs = new LinkedHashSet<ServerEndpointConfig>();
		for (Class<? extends Endpoint> type : inEndpointClasses)
		{
			configs.add(ServerEndpointConfig.Builder.create(type, ROOT + type.getName().replace('.', '/')).build());
		}
		return configs;
	}

	public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> inScanned)
	{
		return inScanned;
	}

	/** The container may be null when the web app has none yet. */
	public static synchronized void registerWebServer(WebSocketContainer inContainer, WebServer inServer)
	{
		WEBSERVERS.put(inContainer, inServer);
	}

	public static synchronized void unregisterWebServer(WebServer inServer)
	{
		WEBSERVERS.values().removeIf(server -> server == inServer);
	}

	/** The WebServer registered for the container; when there is one WebServer only, that one. */
	public static synchronized WebServer getWebServer(WebSocketContainer inContainer)
	{
		WebServer server = WEBSERVERS.get(inContainer);
		if (server == null && WEBSERVERS.size() == 1)
		{
			server = WEBSERVERS.values().iterator().next();
		}
		if (server == null)
		{
			throw new OpenEditException("No WebServer for websocket container " + inContainer);
		}
		return server;
	}
}
