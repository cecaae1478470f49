/* Stand-in for the host framework: thread pools for background work; closed when the engine shuts down. */
package org.openedit.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.openedit.OpenEditException;

public class ExecutorManager implements AutoCloseable
{
	protected ExecutorService fieldShared = Executors.newCachedThreadPool();
	protected List<ExecutorService> fieldExecutors = new ArrayList<ExecutorService>();

	public synchronized ExecutorService createExecutor(int inCore, int inMax, String inName)
	{
		ThreadPoolExecutor executor = new ThreadPoolExecutor(inCore, Math.max(inCore, inMax), 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
			Thread thread = new Thread(runnable, inName);
			thread.setDaemon(true);
			return thread;
		});
		fieldExecutors.add(executor);
		return executor;
	}

	public void execute(Runnable inRunnable)
	{
		fieldShared.execute(inRunnable);
	}

	/** Runs each one at once on its own thread of the named pool, and returns when all have finished. */
	public void execute(String inPoolName, Collection inRunnables)
	{
		List<Future> running = new ArrayList<Future>();
		for (Object runnable : inRunnables)
		{
			running.add(fieldShared.submit((Runnable) runnable));
		}
		try
		{
			for (Future one : running)
			{
				one.get();
			}
		}
		catch (InterruptedException ex)
		{
			Thread.currentThread().interrupt();
		}
		catch (ExecutionException ex)
		{
			throw new OpenEditException(ex.getCause());
		}
	}

	public synchronized void close()
	{
		fieldShared.shutdownNow();
		for (ExecutorService executor : fieldExecutors)
		{
			executor.shutdownNow();
		}
	}
}
