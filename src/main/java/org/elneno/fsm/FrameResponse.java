/*
 * Carries the result of running a request: the request itself, output text, an error flag, any
 * thrown exception and a script logger, held as plain fields beside the inherited BaseData
 * properties.
 */
package org.elneno.fsm;

import org.entermediadb.scripts.ScriptLogger;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;

public class FrameResponse extends BaseData
{
	protected WebPageRequest fieldRequest;
	protected String fieldOutput;
	/**
	 * Boxed, so it stays null until set, which is distinct from false.
	 */
	protected Boolean fieldError;
	protected Throwable fieldException;
	protected ScriptLogger fieldLogs;
	
	public ScriptLogger getLogs()
	{
		return fieldLogs;
	}
	public void setLogs(ScriptLogger inLogs)
	{
		fieldLogs = inLogs;
	}

	public Throwable getException()
	{
		return fieldException;
	}
	public void setException(Throwable inThrowable)
	{
		fieldException = inThrowable;
	}
	
	
	public WebPageRequest getRequest()
	{
		return fieldRequest;
	}
	public void setRequest(WebPageRequest inRequest)
	{
		fieldRequest = inRequest;
	}
	public String getOutput()
	{
		return fieldOutput;
	}
	public void setOutput(String inString)
	{
		fieldOutput = inString;
	}
	public Boolean getError()
	{
		return fieldError;
	}
	public void setError(Boolean inError)
	{
		fieldError = inError;
	}
	
	
}
