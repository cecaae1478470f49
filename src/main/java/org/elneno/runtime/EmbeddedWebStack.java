package org.elneno.runtime;

import java.io.File;
import java.util.Set;

import javax.websocket.server.ServerEndpointConfig;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.ee8.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.elneno.websocket.BenchConnection;
import org.entermediadb.websocket.AutomaticWebsocketScanner;
import org.openedit.WebServer;

/**
 * Runs the OpenEdit webapp in an embedded Jetty server in this process.
 * {@link #start()} boots it, {@link #getPort()} reports the bound port,
 * {@link #getWebServer()} returns the OpenEdit web server from the servlet
 * context, and {@link #stop()} stops Jetty.
 */
public class EmbeddedWebStack
{
	/**
	 * Fields are set only after Jetty has started, so a failed start() leaves the stack looking
	 * stopped.
	 */
	protected static final Log log = LogFactory.getLog( EmbeddedWebStack.class );

	protected String webappRoot;
	protected String bindHost = "127.0.0.1";
	/**
	 * 0 lets the OS pick a free port; the real one is read back after start.
	 */
	protected int requestedPort = 0; // 0 = OS-assigned
	protected int port = -1;

	protected Server server;
	protected ServerConnector connector;
	protected WebAppContext context;

	public EmbeddedWebStack withWebappRoot( String root )
	{
		setWebappRoot( root );
		return this;
	}

	public EmbeddedWebStack withPort( int port )
	{
		setRequestedPort( port );
		return this;
	}

	public EmbeddedWebStack withBindHost( String host )
	{
		setBindHost( host );
		return this;
	}

	/**
	 * Start Jetty with the webapp. Returns once the server is listening and the
	 * bound port is known.
	 */
	public void start() throws Exception
	{
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// Jetty and the webapp are created under this class's loader so they resolve classes the
		// application sees; the caller's loader is restored in the finally block.
		Thread.currentThread().setContextClassLoader( getClass().getClassLoader() );
		try
		{
			Server newServer = new Server();

			ServerConnector newConnector = new ServerConnector( newServer );
			newConnector.setHost( getBindHost() );
			newConnector.setPort( getRequestedPort() );
			newServer.addConnector( newConnector );

			WebAppContext newContext = new WebAppContext();
			newContext.setContextPath( "/" );
			// Relative roots are resolved against the process working directory.
			newContext.setResourceBase( new File( getWebappRoot() ).getAbsolutePath() );
			// Load classes from the parent (application) classloader first.
			newContext.setParentLoaderPriority( true );
			// The bench websocket is served as the launcher serves it.
			JavaxWebSocketServletContainerInitializer.configure( newContext, ( servletContext, container ) ->
			{
				for ( ServerEndpointConfig config : new AutomaticWebsocketScanner().getEndpointConfigs( Set.of( BenchConnection.class ) ) )
				{
					container.addEndpoint( config );
				}
			} );
			newServer.setHandler( newContext );

			// Blocks until the connector is bound, so getLocalPort() below is the real port.
			newServer.start();

			setServer( newServer );
			setConnector( newConnector );
			setContext( newContext );
			setPort( newConnector.getLocalPort() );
		}
		finally
		{
			Thread.currentThread().setContextClassLoader( previous );
		}
		log.info( "ElneNo web stack listening on " + getBindHost() + ":" + getPort()
				+ " (webapp " + getWebappRoot() + ")" );
	}

	/**
	 * The OpenEdit web server stored in the servlet context, or null when the
	 * stack is not running.
	 */
	public WebServer getWebServer()
	{
		if ( getContext() == null || getContext().getServletContext() == null )
		{
			return null;
		}
		// The OpenEdit webapp is expected to publish its WebServer under the class name; null if
		// it has not.
		return (WebServer) getContext().getServletContext()
				.getAttribute( WebServer.class.getName() );
	}

	/** Stop Jetty. Safe to call when already stopped. */
	public void stop()
	{
		if ( getServer() == null )
		{
			return;
		}
		try
		{
			getServer().stop();
		}
		catch ( Exception ex )
		{
			log.warn( "Error stopping web stack", ex );
		}
		// Fields are cleared even if stop() threw, so the stack reports stopped afterwards and
		// getPort() returns -1.
		setServer( null );
		setConnector( null );
		setContext( null );
		setPort( -1 );
	}

	public String getWebappRoot()
	{
		return webappRoot;
	}

	public void setWebappRoot( String webappRoot )
	{
		this.webappRoot = webappRoot;
	}

	public String getBindHost()
	{
		return bindHost;
	}

	public void setBindHost( String bindHost )
	{
		this.bindHost = bindHost;
	}

	public int getRequestedPort()
	{
		return requestedPort;
	}

	public void setRequestedPort( int requestedPort )
	{
		this.requestedPort = requestedPort;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort( int port )
	{
		this.port = port;
	}

	public Server getServer()
	{
		return server;
	}

	public void setServer( Server server )
	{
		this.server = server;
	}

	public ServerConnector getConnector()
	{
		return connector;
	}

	public void setConnector( ServerConnector connector )
	{
		this.connector = connector;
	}

	public WebAppContext getContext()
	{
		return context;
	}

	public void setContext( WebAppContext context )
	{
		this.context = context;
	}
}
