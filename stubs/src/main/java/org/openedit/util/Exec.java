/*
 * Stand-in for the host framework: runs an external command (found on the PATH) with its arguments,
 * collects what it prints on stdout and stderr, and waits for it to end.
 */
package org.openedit.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.ModuleManager;

public class Exec
{
	private static final Log log = LogFactory.getLog(Exec.class);
	protected ExecutorManager fieldExecutorManager;
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/** The "executorManager" bean, unless one was set. */
	public ExecutorManager getExecutorManager()
	{
		if (fieldExecutorManager == null && getModuleManager() != null)
		{
			fieldExecutorManager = (ExecutorManager) getModuleManager().getBean("executorManager");
		}
		return fieldExecutorManager;
	}

	public void setExecutorManager(ExecutorManager inExecutorManager)
	{
		fieldExecutorManager = inExecutorManager;
	}

	/** Runs the command and waits for it; a command that cannot be started gives a result that is not ok, with the reason as its error. */
	public ExecResult runExec(String inCommand, List inArgs)
	{
		List<String> command = new ArrayList<String>();
		command.add(inCommand);
		if (inArgs != null)
		{
			for (Object arg : inArgs)
			{
				command.add(String.valueOf(arg));
			}
		}
		ExecResult result = new ExecResult();
		Process process;
		try
		{
			process = new ProcessBuilder(command).start();
		}
		catch (IOException ex)
		{
			log.info("Could not start " + inCommand + ": " + ex.getMessage());
			result.setStandardOut("");
			result.setStandardError(String.valueOf(ex.getMessage()));
			return result;
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		Thread errReader = new Thread(() -> copy(process.getErrorStream(), err), "exec-stderr " + inCommand);
		errReader.setDaemon(true);
		errReader.start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			process.getOutputStream().close();
			copy(process.getInputStream(), out);
			result.setReturnValue(process.waitFor());
			errReader.join();
		}
		catch (IOException ex)
		{
			process.destroyForcibly();
			result.setStandardError(ex.getMessage());
		}
		catch (InterruptedException ex)
		{
			process.destroyForcibly();
			Thread.currentThread().interrupt();
		}
		result.setStandardOut(out.toString(StandardCharsets.UTF_8));
		if (result.getStandardError() == null)
		{
			result.setStandardError(err.toString(StandardCharsets.UTF_8));
		}
		return result;
	}

	protected void copy(InputStream inStream, ByteArrayOutputStream inOut)
	{
		try (InputStream in = inStream)
		{
			IOUtils.copy(in, inOut);
		}
		catch (IOException ex)
		{
			// the process ended or was stopped
		}
	}

	/** The same run; the output is always kept. */
	public ExecResult runExec(String inCommand, List inArgs, boolean inSaveOutput)
	{
		return runExec(inCommand, inArgs);
	}
}
