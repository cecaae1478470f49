/*
 * Stand-in for the host framework: runs an external command (found on the PATH) with its arguments,
 * collects what it prints on stdout and stderr, and waits for it to end.
 */
package org.openedit.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

	/**
	 * Runs the command line in the folder and waits for it, up to inTimeout ms (-1: no limit). With inInDir a
	 * relative command is found in the folder.
	 */
	public ExecResult runExec(List inCommandLine, File inDir, boolean inSaveOutput, long inTimeout, boolean inInDir)
	{
		List<String> command = new ArrayList<String>();
		for (Object arg : inCommandLine)
		{
			command.add(String.valueOf(arg));
		}
		if (inInDir && !new File(command.get(0)).isAbsolute())
		{
			command.set(0, new File(inDir, command.get(0)).getPath());
		}
		return run(new ProcessBuilder(command).directory(inDir), null, inTimeout);
	}

	/** Runs the command, copying what it prints on stdout into inOut as it comes; stderr is kept in the result. */
	public ExecResult runExecStream(String inCommand, List inArgs, OutputStream inOut, long inTimeout)
	{
		List<String> command = new ArrayList<String>();
		command.add(inCommand);
		for (Object arg : inArgs)
		{
			command.add(String.valueOf(arg));
		}
		return run(new ProcessBuilder(command), inOut, inTimeout);
	}

	/** Starts the process and waits for it; stdout goes to inOut, or into the result when inOut is null. */
	protected ExecResult run(ProcessBuilder inBuilder, OutputStream inOut, long inTimeout)
	{
		ExecResult result = new ExecResult();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		try
		{
			Process process = inBuilder.start();
			process.getOutputStream().close();
			Thread errReader = new Thread(() -> copy(process.getErrorStream(), err), "exec-stderr");
			errReader.setDaemon(true);
			errReader.start();
			Thread outReader = new Thread(() -> copyTo(process.getInputStream(), inOut == null ? out : inOut), "exec-stdout");
			outReader.setDaemon(true);
			outReader.start();
			if (inTimeout > 0 && !process.waitFor(inTimeout, TimeUnit.MILLISECONDS))
			{
				process.destroyForcibly();
				err.writeBytes(("timed out after " + inTimeout + " ms").getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				result.setReturnValue(process.waitFor());
			}
			outReader.join();
			errReader.join();
		}
		catch (IOException ex)
		{
			err.writeBytes(String.valueOf(ex.getMessage()).getBytes(StandardCharsets.UTF_8));
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		result.setStandardOut(out.toString(StandardCharsets.UTF_8));
		result.setStandardError(err.toString(StandardCharsets.UTF_8));
		return result;
	}

	protected void copyTo(InputStream inStream, OutputStream inOut)
	{
		try (InputStream in = inStream)
		{
			IOUtils.copy(in, inOut);
		}
		catch (IOException ex)
		{
			// the process ended, or the reader of the output went away
		}
	}

	/** Runs the command in the folder and waits for it, up to inTimeout ms (-1: no limit). */
	public ExecResult runExec(String inCommand, List inArgs, boolean inSaveOutput, File inDir, long inTimeout)
	{
		List<String> command = new ArrayList<String>();
		command.add(inCommand);
		for (Object arg : inArgs)
		{
			command.add(String.valueOf(arg));
		}
		return run(new ProcessBuilder(command).directory(inDir), null, inTimeout);
	}
}
