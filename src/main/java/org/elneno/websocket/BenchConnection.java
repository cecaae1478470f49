/*
 * Binds a websocket session to the shared bench server for as long as it is open. onOpen fills the
 * fields from the query string and only then adds the connection, receive routes each incoming
 * text frame, sendMessage carries the server's pushes back, and onClose removes the connection
 * again. The user id stays null unless a key and a catalog id were both given and the key matched
 * a user, and that null is what stops such a connection from posting chat.
 */
package org.elneno.websocket;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.websocket.AutomaticWebsocketScanner;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.ModuleManager;
import org.openedit.users.User;
import org.openedit.users.UserManager;

/**
 * One browser (or test user) connected to the bench websocket. It opens with the query values
 * catalogid, entermedia.key (the user's login key) and sessionid, joins the {@link BenchServer},
 * and hands on what it receives: chat messages are saved as thoughts and broadcast; "rtc..."
 * signalling goes to the other connections of the same rtc-session room.
 */
public class BenchConnection extends Endpoint
{
	private static final Log log = LogFactory.getLog(BenchConnection.class);

	protected Session fieldSession;
	protected BenchServer fieldBenchServer;
	protected String fieldCatalogId;
	protected String fieldUserId;
	protected String fieldSessionId;
	protected Map<String, Object> fieldProperties = new HashMap<String, Object>();

	@Override
	public void onOpen(Session inSession, EndpointConfig inConfig)
	{
		fieldSession = inSession;
		fieldCatalogId = first(inSession, "catalogid");
		fieldSessionId = first(inSession, "sessionid");
		// Without a sessionid query value the container's own session id is used, so every
		// connection has one.
		if (fieldSessionId == null)
		{
			fieldSessionId = inSession.getId();
		}
		ModuleManager manager = AutomaticWebsocketScanner.getWebServer(inSession.getContainer()).getModuleManager();
		String key = first(inSession, "entermedia.key");
		// Both values are needed to reach the catalog's user manager; a key that matches no user
		// also leaves the id null.
		if (key != null && fieldCatalogId != null)
		{
			User user = ((UserManager) manager.getBean(fieldCatalogId, "userManager")).getUserByKey(key);
			fieldUserId = user == null ? null : user.getId();
		}
		fieldBenchServer = (BenchServer) manager.getBean("benchServer");
		inSession.addMessageHandler(new MessageHandler.Whole<String>()
		{
			@Override
			public void onMessage(String inText)
			{
				receive(inText);
			}
		});
		// Registration comes last, so whatever the server does with this connection finds its
		// fields and handler already set.
		fieldBenchServer.addConnection(this);
	}

	protected String first(Session inSession, String inName)
	{
		List<String> values = inSession.getRequestParameterMap().get(inName);
		// Returns the first value of a query parameter, or null when it is absent or has no
		// values.
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	protected void receive(String inText)
	{
		try
		{
			JSONObject message = (JSONObject) new JSONParser().parse(inText);
			String command = (String) message.get("command");
			if (command != null && command.startsWith("rtc"))
			{
				// The room comes from sessionid, else rtc-session, and is kept in the properties
				// under rtc-session; a message carrying neither keeps whatever room was stored
				// before.
				Object room = message.get("sessionid") != null ? message.get("sessionid") : message.get("rtc-session");
				if (room != null)
				{
					getProperties().put("rtc-session", room);
				}
				getBenchServer().broadcastRtc(message, this);
				return;
			}
			// only a connection that logged in with its key saves and sends messages, as its own user
			if ("messagereceived".equals(command) && fieldUserId != null)
			{
				message.put("catalogid", fieldCatalogId);
				message.put("user", fieldUserId);
				getBenchServer().saveMessage(message);
				getBenchServer().broadcastMessage(message);
			}
		}
		catch (Exception ex)
		{
			// Bad JSON, a message that is not an object, and failures while saving or broadcasting
			// are only logged; the socket stays open.
			log.error("Could not handle " + inText, ex);
		}
	}

	public synchronized void sendMessage(JSONObject inMessage)
	{
		// Synchronized so this method never writes to the remote from two threads at once; a
		// closed or never-opened session drops the message without an error.
		if (fieldSession == null || !fieldSession.isOpen())
		{
			return;
		}
		try
		{
			fieldSession.getBasicRemote().sendText(inMessage.toJSONString());
		}
		catch (IOException ex)
		{
			log.warn("Could not send to " + getUserId() + ": " + ex);
		}
	}

	@Override
	public void onClose(Session inSession, CloseReason inReason)
	{
		if (fieldBenchServer != null)
		{
			fieldBenchServer.removeConnection(this);
		}
	}

	@Override
	public void onError(Session inSession, Throwable inError)
	{
		log.warn("Websocket error for " + getUserId(), inError);
	}

	public BenchServer getBenchServer()
	{
		return fieldBenchServer;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public String getUserId()
	{
		return fieldUserId;
	}

	public String getSessionId()
	{
		return fieldSessionId;
	}

	public Map<String, Object> getProperties()
	{
		return fieldProperties;
	}
}
