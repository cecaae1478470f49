/*
 * Starts an embedded Jetty server on port 8080 that serves the webapp directory as the root
 * context and registers the BenchConnection WebSocket endpoint through AutomaticWebsocketScanner.
 * The scanner runs in a callback that fires during server.start, once the javax WebSocket
 * container exists. Before and after start, the code prints where the servlet API, the classpath
 * entries and the scanner class come from, to show which class loader supplies each. A request
 * listener reports requests that end with servlet error attributes set. The main thread then
 * blocks in join until the server stops.
 */
package org.elneno.launcher;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;
import javax.websocket.Endpoint;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.eclipse.jetty.ee8.webapp.Configuration;
import org.eclipse.jetty.ee8.webapp.WebAppContext;
import org.eclipse.jetty.ee8.websocket.javax.server.config.JavaxWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.entermediadb.websocket.AutomaticWebsocketScanner;
import org.elneno.websocket.BenchConnection;

public class ElneNoLauncher
	{
	public static void main( String[] args ) throws Exception
		{
		Server server = new Server();

		// Prints the jar and loader that supplied javax.servlet, so a clash between copies of the
		// servlet API shows up at boot.
		System.out.println( ServletRequest.class.getProtectionDomain().getCodeSource() );
		System.out.println( ServletRequest.class.getClassLoader() );

		// Each printed URL is one copy of ServletRequest visible to the context loader; more than
		// one means the API is on the classpath twice.
		Enumeration<URL> urls = Thread.currentThread().getContextClassLoader()
				.getResources( "javax/servlet/ServletRequest.class" );
		while ( urls.hasMoreElements() )
			{
			System.out.println( urls.nextElement() );
			}

		System.getProperty( "java.class.path" )
				.lines()
				.forEach( System.out::println );

		// No host is set, so the connector listens on every interface.
		ServerConnector connector = new ServerConnector( server );
		connector.setPort( 8080 );
		server.addConnector( connector );

		WebAppContext context = new WebAppContext();
		context.setContextPath( "/" );
		// The relative path resolves against the working directory, so the launcher must run from
		// the directory that holds webapp.
		File webappDir = new File( "webapp" );
		context.setResourceBase( webappDir.getAbsolutePath() );
		// With parent-first loading, classes on the launcher classpath, such as BenchConnection
		// and the scanner, resolve to the same Class objects inside the webapp as in this method.
		context.setParentLoaderPriority( true ); // Parent class loader is asked before the webapp's

		// Manually scan the endpoint class for annotations
		JavaxWebSocketServletContainerInitializer.configure( context, ( servletContext, serverContainer ) -> 
			{
			try
				{
				// Create a set and inject the exact class you want to scan
				Set<Class<? extends Endpoint>> scannedClasses =
						new HashSet<>();
				// Only BenchConnection is scanned; any other endpoint class stays unregistered
				// unless it is added to this set.
				scannedClasses.add( BenchConnection.class );
				
				// Instantiate the scanner utility directly (self-contained execution)
				AutomaticWebsocketScanner scanner = new AutomaticWebsocketScanner();
				
				// Build endpoint configurations from the scanned classes
				Set<ServerEndpointConfig> generatedConfigs =
						scanner.getEndpointConfigs( scannedClasses );
				
				// Explicitly register the mapped configurations with the container
				for ( ServerEndpointConfig config : generatedConfigs )
					{
					// addEndpoint needs the live container, which is why registration happens
					// inside this callback rather than before start.
					serverContainer.addEndpoint( config );
					System.out.println( "✅ Scanner mapped and registered: " + config.getPath() );
					}
				
				}
			catch ( Exception e1 )
				{
				// The failure is caught and printed, so the server still starts, but without
				// WebSocket endpoints.
				System.err.println( "🛑 Failed to run WebSocket scanner programmatically:" );
				e1.printStackTrace();
				}
		} );

		System.out.println( "Configurations:" );
		for ( Configuration c : context.getConfigurations() )
			{
			System.out.println( "  " + c.getClass().getName() );
			}
		System.out.println( "asdf" );

		// Lists every jar that declares a ServerApplicationConfig service, which the container may
		// also pick up.
		Enumeration<URL> e = Thread.currentThread().getContextClassLoader().getResources(
				"META-INF/services/javax.websocket.server.ServerApplicationConfig" );
		while ( e.hasMoreElements() )
			{
			System.out.println( e.nextElement() );
			}

		// requestDestroyed runs at the end of every request; Jetty sets the javax.servlet.error
		// attributes when a request goes through error handling.
		context.addEventListener( new ServletRequestListener()
			{

			@Override
			public void requestDestroyed( ServletRequestEvent sre )
				{
				HttpServletRequest req = ( HttpServletRequest ) sre.getServletRequest();

				// Check if Jetty populated the standard error attributes
				Object exception = req.getAttribute( "javax.servlet.error.exception" );
				Object message = req.getAttribute( "javax.servlet.error.message" );
				Object servletName = req.getAttribute( "javax.servlet.error.servlet_name" );

				// Either attribute triggers the report; the servlet name may print as null.
				if ( exception != null || message != null )
					{
					System.err.println( "\n🛑 !!! INTERNAL SERVLET LIFECYCLE ERROR DETECTED !!! 🛑" );
					System.err.println( "Target URI:  " + req.getRequestURI() );
					System.err.println( "Failed Component: " + servletName );
					System.err.println( "Error Message:    " + message );

					// instanceof is false for null, so an error with only a message prints no
					// stack trace.
					if ( exception instanceof Throwable )
						{
						( ( Throwable ) exception ).printStackTrace();
						}
				}
			}

			@Override
			public void requestInitialized( ServletRequestEvent sre )
				{
				}
		} );

		// The webapp is the only handler, so it receives every path.
		server.setHandler( context );

		System.out.println( "🚀 ElneNo Engine booting locally at http://localhost:8080" );
		server.start();

		// The initializer stores the container under this attribute during start; it prints null
		// if WebSocket support was not set up.
		ServerContainer container = ( ServerContainer ) context.getServletContext()
				.getAttribute( "javax.websocket.server.ServerContainer" );

		System.out.println( container );

		ClassLoader cl = context.getClassLoader();
		
		System.out.println( "WebApp CL = " + cl );
		
		try
			{
			// loadClass errors are caught as Throwable and printed, so a missing class does not
			// stop the server here.
			Class<?> c = cl.loadClass( "org.entermediadb.websocket.AutomaticWebsocketScanner" );
			System.out.println( "Loaded: " + c );
			System.out.println( c.getProtectionDomain().getCodeSource().getLocation() );
			
		}
		catch ( Throwable t )
			{
			t.printStackTrace();
		}
		
		System.out.println( cl );
		
		// Unlike the try above, forName with initialize set runs static initializers, and any
		// failure propagates out of main before join.
		Class<?> c = Class.forName(
				"org.entermediadb.websocket.AutomaticWebsocketScanner",
				true,
				cl );

		System.out.println( c.getProtectionDomain().getCodeSource().getLocation() );
		
		System.out.println( c );

		// Blocks the main thread until the server stops.
		server.join();
		}
	}
