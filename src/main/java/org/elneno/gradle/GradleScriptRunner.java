/*
 * Runs a Gradle task in the project folder behind a page, using the Gradle Tooling API. exec
 * connects to that folder and adds "--info" to the caller's arguments. It captures standard output
 * and error in memory buffers, copies the extra details into a GradleResultHandler, and launches
 * the build with that handler. The handler reports the result through its callbacks and fires the
 * success or failure events. The connection is closed in the finally block, and closing it blocks
 * until any pending operations are complete.
 */
package org.elneno.gradle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.gradle.tooling.BuildLauncher;
import org.gradle.tooling.GradleConnector;
import org.gradle.tooling.ProjectConnection;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;

public class GradleScriptRunner
{
	protected PageManager fieldPageManager;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager( PageManager inPageManager )
	{
		fieldPageManager = inPageManager;
	}

	public GradleResultHandler exec( WebPageRequest inReq, TestBench inBench, Page inPage, String inTask, Data inRepo, User inUser, Collection inGradleArgs, Map inExtraDetails ) throws OpenEditException
	{

		GradleConnector connector = GradleConnector.newConnector();
		// The page's content must be on disk, and its folder must be a Gradle project.
		String absolutePath = inPage.getContentItem().getAbsolutePath();
		connector.forProjectDirectory( new File( absolutePath ) );
		ProjectConnection connection = connector.connect();

		try
		{
			// Create a build launcher
			BuildLauncher build = connection.newBuild();

			// Default output to the console
			build.setStandardOutput( System.out );
			build.setStandardError(System.err);
			// This caps the build JVM heap at 1 GB.
			build.setJvmArguments("-Xmx1024m"); // increase memory for the build JVM

			// The caller's collection is changed in place, so it must be modifiable. Reusing it
			// adds "--info" again.
			inGradleArgs.add( "--info" );
			build.withArguments(inGradleArgs);
			
			// A null task runs the project's default tasks.
			if( inTask != null )
			{
				build.forTasks( inTask );
			}

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
			GradleResultHandler handler = new GradleResultHandler( outputStream, errorStream );
			handler.setUser( inUser );
			handler.setRepo( inRepo );
			handler.setTestBench( inBench );
			handler.setContext(inReq);

			// These calls replace the console streams set above, so build output goes only to the
			// buffers the handler reads.
			build.setStandardOutput( outputStream );
			build.setStandardError( errorStream );

			// Each extra detail becomes a value on the handler, available to event listeners. Keys
			// must be Strings, and the map must not be null.
			for (final Iterator iterator = inExtraDetails.keySet().iterator(); iterator.hasNext();)
			{
				String key = (String) iterator.next();
				Object val = inExtraDetails.get(key);
				handler.setValue(key, val);
			}			


			// Run the build with the provided result handler
			build.run( handler );

			// The handler is returned even though its callbacks report the outcome. Callers should
			// check isSuccess rather than rely on this method throwing.
			return handler;

		}
		catch( Exception e )
		{
			// Handle any unexpected exceptions

			throw new OpenEditException( "Error executing Gradle task", e );
		}
		finally
		{
			// Always close the connection to the Gradle project
			connection.close();
		}

	}

}
