package org.elneno.live.streams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openedit.util.ExecutorManager;

/**
 * An outside program (nginx, ffmpeg) that keeps running in the background; its output is read on
 * an executor thread and handed out with {@link StreamCopy#getNextResult()}.
 */
public class LongRunningProcess
{
	protected ExecutorManager fieldExecutorManager;
	protected Process fieldProcess;
	/**
	 * One buffer serves the object's whole life. start does not replace it, so output of a
	 * restarted process joins any text not yet read.
	 */
	protected StreamCopy fieldStreamcopy = new StreamCopy();

	public ExecutorManager getExecutorManager()
	{
		return fieldExecutorManager;
	}

	public void setExecutorManager(ExecutorManager inExecutorManager)
	{
		fieldExecutorManager = inExecutorManager;
	}

	public StreamCopy getStreamcopy()
	{
		return fieldStreamcopy;
	}

	public void start(String inCommand, List inArgs) throws IOException
	{
		List<String> command = new ArrayList<String>();
		command.add(inCommand);
		for (Object arg : inArgs)
		{
			command.add(String.valueOf(arg));
		}
		// Merging stderr into stdout lets one reader drain all output. A pipe left unread can fill
		// and stall the process.
		fieldProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Captured in a final local, so the reader keeps the process it was started for even if a
		// later start replaces the field.
		final Process process = fieldProcess;
		Runnable reader = () -> getStreamcopy().copy(process);
		if (getExecutorManager() != null)
		{
			getExecutorManager().execute(reader);
		}
		else
		{
			// Without an executor manager, the output is read on a thread of its own.
			new Thread(reader, "output of " + inCommand).start();
		}
	}

	public boolean isRunning()
	{
		return fieldProcess != null && fieldProcess.isAlive();
	}

	/** Asks the process to stop, and kills it when it has not stopped within three seconds (ffmpeg waiting on an idle input does not). */
	public void destroyProcess()
	{
		if (fieldProcess != null)
		{
			fieldProcess.destroy();
			try
			{
				if (!fieldProcess.waitFor(3, TimeUnit.SECONDS))
				{
					fieldProcess.destroyForcibly();
				}
			}
			catch (InterruptedException ex)
			{
				fieldProcess.destroyForcibly();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Kills at once, without waiting for the process to exit.
	 */
	public void forceDestroyProcess()
	{
		if (fieldProcess != null)
		{
			fieldProcess.destroyForcibly();
		}
	}

	/** The output of the process, gathered as it comes. */
	public static class StreamCopy
	{
		protected StringBuilder fieldBuffer = new StringBuilder();

		protected void copy(Process inProcess)
		{
			try (BufferedReader in = new BufferedReader(new InputStreamReader(inProcess.getInputStream(), StandardCharsets.UTF_8)))
			{
				String line;
				// readLine returns null once the process closes its output, which ends the copy.
				while ((line = in.readLine()) != null)
				{
					synchronized (this)
					{
						fieldBuffer.append(line).append('\n');
					}
				}
			}
			catch (IOException ex)
			{
				// the process ended
			}
		}

		/** The output gathered since the last call. */
		public synchronized String getNextResult()
		{
			String text = fieldBuffer.toString();
			fieldBuffer.setLength(0);
			return text;
		}
	}
}
