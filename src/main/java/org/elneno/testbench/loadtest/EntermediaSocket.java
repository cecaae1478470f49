/*
 * Wraps one client WebSocket to a URI and acts as its own listener, so it can log incoming
 * byte-form text messages and reconnect after drops it did not ask for. setUri must be called
 * before connect, which creates the socket, registers this listener, opens the connection and then
 * sets a 30-second ping interval. The disconnect flag separates a requested close from an
 * unrequested one: onDisconnected reconnects only while the flag is false. Every other listener
 * callback does nothing. A JSONParser per thread is also available on request.
 */
package org.elneno.testbench.loadtest;

import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketListener;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.parser.JSONParser;
import org.elneno.testbench.livetest.LiveTestManager;

public class EntermediaSocket implements WebSocketListener
{
	private static final Log log = LogFactory.getLog(LiveTestManager.class);
	/**
	 * Holds one JSONParser for each calling thread; see getJSONParser.
	 */
	protected ThreadLocal perThreadCache = new ThreadLocal();
	/**
	 * Set by disconnect() and never cleared, so after that this instance no longer reconnects on
	 * any later drop.
	 */
	protected boolean disconnect = false;
	protected boolean autoreconnect = false;
	/**
	 * Null until connect() assigns it, and replaced by reconnect(); isConnected and disconnect
	 * throw NullPointerException if it is still null.
	 */
	WebSocket socket;
	protected String fieldUri;

	public String getUri()
	{
		return fieldUri;
	}

	public void setUri(String inUri)
	{
		fieldUri = inUri;
	}

	/**
	 * Returns false instead of throwing on any failure, such as a malformed URI or a failed
	 * handshake; if only the handshake failed, the field still holds the socket that never opened.
	 */
	public boolean connect()
	{
		WebSocketFactory factory = new WebSocketFactory();
		try
		{
			URI uri = new URI(getUri());
			socket = factory.createSocket(uri);
			socket.addListener(this);
			socket.connect();
			// Set after the handshake succeeds, so from then on a ping is sent every 30000 ms.
			socket.setPingInterval(30 * 1000L);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}

	}
	/**
	 * Each thread lazily gets its own parser, so one instance is never shared between threads.
	 */
	public JSONParser getJSONParser()
	{
		JSONParser jSONParser = (JSONParser) perThreadCache.get();
		if (jSONParser == null)
		{
			jSONParser = new JSONParser();
			perThreadCache.set(jSONParser);
		}
		return jSONParser;
	}

	/**
	 * Writes to whichever socket is current, so after a reconnect the text goes through the
	 * recreated socket.
	 */
	private void send(String inText)
	{
		socket.sendText(inText);

	}

	/**
	 * String-form text messages are dropped; only the byte-array overload below logs.
	 */
	@Override
	public void onTextMessage(WebSocket inWebsocket, String inMessage) throws Exception
	{
		//Ignore
	}

	/**
	 * The flag is raised before closing so that the onDisconnected callback which follows sees it
	 * and skips reconnecting.
	 */
	public void disconnect()
	{
		disconnect = true;
		socket.disconnect();
	}

	public boolean isConnected()
	{
		return socket.isOpen();
	}

	/**
	 * recreate() builds a new socket with the old one's settings, and connect() blocks until the
	 * handshake finishes. Failures are printed and reported as false.
	 */
	public boolean reconnect()
	{
		try
		{
			socket = socket.recreate().connect();
			return true;
		}
		catch (IOException | WebSocketException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void onStateChanged(WebSocket inWebsocket, WebSocketState inNewState) throws Exception
	{
		//Ignore
	}

	@Override
	public void onConnected(WebSocket inWebsocket, Map<String, List<String>> inHeaders)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onConnectError(WebSocket inWebsocket, WebSocketException inCause) throws Exception
	{
		//Ignore
	}

	@Override
	public void onDisconnected(
		WebSocket inWebsocket,
		WebSocketFrame inServerCloseFrame,
		WebSocketFrame inClientCloseFrame,
		boolean inClosedByServer)
		throws Exception
	{
		// Only unrequested closes lead to a reconnect; the boolean result of reconnect() is
		// discarded here.
		if (!disconnect)
		{
			reconnect();
		}
	}

	@Override
	public void onFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onContinuationFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onTextFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onBinaryFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onCloseFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onPingFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onPongFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	/**
	 * Decodes the bytes with the platform default charset before logging them.
	 */
	@Override
	public void onTextMessage(WebSocket inWebsocket, byte[] inBytes) throws Exception
	{
		log.info(new String(inBytes));
		
	}

	@Override
	public void onBinaryMessage(WebSocket inWebsocket, byte[] inBinary) throws Exception
	{
		//Ignore
	}

	@Override
	public void onSendingFrame(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onFrameSent(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onFrameUnsent(WebSocket inWebsocket, WebSocketFrame inFrame) throws Exception
	{
		//Ignore
	}

	@Override
	public void onThreadCreated(
		WebSocket inWebsocket,
		ThreadType inThreadType,
		Thread inThread)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onThreadStarted(
		WebSocket inWebsocket,
		ThreadType inThreadType,
		Thread inThread)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onThreadStopping(
		WebSocket inWebsocket,
		ThreadType inThreadType,
		Thread inThread)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onError(WebSocket inWebsocket, WebSocketException inCause) throws Exception
	{
		//Ignore
	}

	@Override
	public void onFrameError(
		WebSocket inWebsocket,
		WebSocketException inCause,
		WebSocketFrame inFrame)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onMessageError(
		WebSocket inWebsocket,
		WebSocketException inCause,
		List<WebSocketFrame> inFrames)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onMessageDecompressionError(
		WebSocket inWebsocket,
		WebSocketException inCause,
		byte[] inCompressed)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onTextMessageError(
		WebSocket inWebsocket,
		WebSocketException inCause,
		byte[] inData)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onSendError(
		WebSocket inWebsocket,
		WebSocketException inCause,
		WebSocketFrame inFrame)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void onUnexpectedError(WebSocket inWebsocket, WebSocketException inCause)
		throws Exception
	{
		//Ignore
	}

	@Override
	public void handleCallbackError(WebSocket inWebsocket, Throwable inCause) throws Exception
	{
		//Ignore
	}

	@Override
	public void onSendingHandshake(
		WebSocket inWebsocket,
		String inRequestLine,
		List<String[]> inHeaders)
		throws Exception
	{
		//Ignore
	}

}
