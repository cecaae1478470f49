/*
 * Stand-in for the host framework: the log handed to scripts and templates. Each line goes to the
 * commons-logging log; between startCapture and stopCapture it is also kept (listLogs) and handed to
 * the text appender, if one is set. Kept lines are the message, with "WARN " or "ERROR " before warnings
 * and errors, and ": <exception>" after an error's exception.
 */
package org.entermediadb.scripts;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ScriptLogger
{
	private static final Log log = LogFactory.getLog(ScriptLogger.class);
	protected String fieldPrefix;
	protected TextAppender fieldTextAppender;
	protected boolean fieldCapturing;
	protected List<String> fieldLogs = new ArrayList<String>();

	public String getPrefix()
	{
		return fieldPrefix;
	}

	/** Put before each line written to the commons-logging log. */
	public void setPrefix(String inPrefix)
	{
		fieldPrefix = inPrefix;
	}

	public void setTextAppender(TextAppender inTextAppender)
	{
		fieldTextAppender = inTextAppender;
	}

	public synchronized void startCapture()
	{
		fieldCapturing = true;
	}

	public synchronized void stopCapture()
	{
		fieldCapturing = false;
	}

	/** The lines captured so far. */
	public synchronized List<String> listLogs()
	{
		return new ArrayList<String>(fieldLogs);
	}

	protected String prefixed(String inMessage)
	{
		return fieldPrefix == null ? inMessage : fieldPrefix + ": " + inMessage;
	}

	protected synchronized void capture(String inLine)
	{
		if (!fieldCapturing)
		{
			return;
		}
		fieldLogs.add(inLine);
		if (fieldTextAppender != null)
		{
			fieldTextAppender.appendText(inLine);
		}
	}

	public void info(String inMessage)
	{
		log.info(prefixed(inMessage));
		capture(inMessage);
	}

	public void debug(String inMessage)
	{
		log.debug(prefixed(inMessage));
		capture(inMessage);
	}

	public void warn(String inMessage)
	{
		log.warn(prefixed(inMessage));
		capture("WARN " + inMessage);
	}

	public void error(String inMessage)
	{
		log.error(prefixed(inMessage));
		capture("ERROR " + inMessage);
	}

	public void error(String inMessage, Throwable inError)
	{
		log.error(prefixed(inMessage), inError);
		capture("ERROR " + inMessage + (inError == null ? "" : ": " + inError));
	}
}
