/*
 * Callback for a Gradle Tooling API build. It holds the byte streams the build writes its output
 * and errors to, along with the user, repository record, request context and TestBench. Because it
 * is a BaseData, callers can also attach extra key/value details. On completion it marks success
 * and fires a "buildsuccess" frame event; on failure it records the exception message, logs the
 * captured streams and fires "buildfailed". The handler passes itself as the event data, so
 * listeners read results from it. The TestBench must be set before either callback runs.
 */
package org.elneno.gradle;

import java.io.ByteArrayOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.gradle.tooling.GradleConnectionException;
import org.gradle.tooling.ResultHandler;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;

public class GradleResultHandler extends BaseData implements ResultHandler<Void>
{
	private static final Log log = LogFactory.getLog( GradleResultHandler.class );
	protected TestBench fieldTestBench;
	protected ByteArrayOutputStream fieldOutputStream;
	protected ByteArrayOutputStream fieldErrorStream;
	/**
	 * Stays false until onComplete runs, so a build that has not finished reads as unsuccessful.
	 */
	protected boolean fieldSuccess = false;
	protected Data fieldRepo;
	protected User fieldUser;
	protected String fieldError;
	protected String fieldMessage;
	protected WebPageRequest fieldContext;

	public WebPageRequest getContext()
	{
		return fieldContext;
	}

	public void setContext( WebPageRequest inContext )
	{
		fieldContext = inContext;
	}
	
	public String getMessage()
	{
		return fieldMessage;
	}

	public void setMessage( String inMessage )
	{
		fieldMessage = inMessage;
	}

	public void setError( String inError )
	{
		fieldError = inError;
	}

	public void setOutputStream( ByteArrayOutputStream inOutputStream )
	{
		fieldOutputStream = inOutputStream;
	}

	public void setErrorStream( ByteArrayOutputStream inErrorStream )
	{
	
		fieldErrorStream = inErrorStream;
	}

	/**
	 * The streams must be the same ones the build writes to; getOutput and getError read them
	 * directly.
	 */
	public GradleResultHandler( ByteArrayOutputStream outputStream, ByteArrayOutputStream errorStream )
	{
		setOutputStream( outputStream );
		setErrorStream( errorStream );
	}

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench( TestBench inTestBench )
	{
		fieldTestBench = inTestBench;
	}

	public Data getRepo()
	{
		return fieldRepo;
	}

	public void setRepo( Data inRepo )
	{
		fieldRepo = inRepo;
	}

	public ByteArrayOutputStream getOutputStream()
	{
		return fieldOutputStream;
	}

	/**
	 * @return the errorStream
	 */
	public ByteArrayOutputStream getErrorStream()
	{
		return fieldErrorStream;
	}

	/**
	 * @param inSuccess
	 *            the success to set
	 */
	public void setSuccess( boolean inSuccess )
	{
		fieldSuccess = inSuccess;
	}

	@Override
	public void onComplete( Void result )
	{
		setSuccess( true );
		log.info( "Build completed successfully." );
		// ByteArrayOutputStream.toString decodes the captured bytes with the platform default
		// charset.
		log.info( "Build Output: " + getOutputStream().toString() );
		// The handler itself is the event payload, so listeners can read getOutput, getRepo,
		// isSuccess and any extra values set on it.
		getTestBench().fireFrameEvent(getContext(), getUser(), "buildsuccess", this, "gitrepository");
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser( User inUser )
	{
		fieldUser = inUser;
	}

	public void onFailure( GradleConnectionException failure )
	{
		setSuccess( false );
		// Capture the error stream content
		setError( getErrorStream().toString() );
		// The exception message is kept separately from the stream text, so listeners get both.
		setMessage( failure.getMessage() );
		// Log the error and compiler output with detailed info
		log.error( "Build failed with an exception: " + getMessage() );
		log.error( "Compiler Errors: " + getError() );
		log.error( "Compiler output: " + getOutput() );

		// If the exception has a cause, log it as well
		if( failure.getCause() != null )
		{
			// The cause is logged with its stack trace, because the top exception is often only a
			// connection wrapper.
			log.error( "Root cause: " + failure.getCause().getMessage(), failure.getCause() );
		}

	
		// The failure event is fired after logging, so the log already holds the details when
		// listeners react.
		getTestBench().fireFrameEvent(getContext(), getUser(), "buildfailed", this, "gitrepository");
	}

	/**
	 * @return the success
	 */
	public boolean isSuccess()
	{
		return fieldSuccess;
	}

	public String getOutput()
	{
		// Each call reads the live stream, so the text includes everything written so far.
		return getOutputStream().toString();
	}

	public String getError()
	{
		return getErrorStream().toString();
	}

}
