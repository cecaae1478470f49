/*
 * Stand-in for the Gradle Tooling API: runs the installed "gradle" command in the project folder with the
 * tasks and arguments (JVM arguments go in GRADLE_OPTS), copies its output to the given streams, and tells
 * the handler how it ended before run returns.
 */
package org.gradle.tooling;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BuildLauncher
{
	protected File fieldProjectDirectory;
	protected OutputStream fieldStandardOutput = System.out;
	protected OutputStream fieldStandardError = System.err;
	protected List<String> fieldJvmArguments = new ArrayList<String>();
	protected List<String> fieldArguments = new ArrayList<String>();
	protected List<String> fieldTasks = new ArrayList<String>();

	public BuildLauncher(File inProjectDirectory)
	{
		fieldProjectDirectory = inProjectDirectory;
	}

	public BuildLauncher setStandardOutput(OutputStream inOut)
	{
		fieldStandardOutput = inOut;
		return this;
	}

	public BuildLauncher setStandardError(OutputStream inErr)
	{
		fieldStandardError = inErr;
		return this;
	}

	public BuildLauncher setJvmArguments(String... inArguments)
	{
		fieldJvmArguments = Arrays.asList(inArguments);
		return this;
	}

	public BuildLauncher withArguments(Iterable<String> inArguments)
	{
		fieldArguments = new ArrayList<String>();
		inArguments.forEach(fieldArguments::add);
		return this;
	}

	public BuildLauncher forTasks(String... inTasks)
	{
		fieldTasks = Arrays.asList(inTasks);
		return this;
	}

	/**
	 * Blocks until gradle has exited and the handler has been told, unlike the Tooling API, whose
	 * run with a handler returns at once and reports later.
	 */
	public void run(ResultHandler<? super Void> inHandler)
	{
		List<String> command = new ArrayList<String>();
		command.add("gradle");
		command.addAll(fieldTasks);
		command.addAll(fieldArguments);
		ProcessBuilder builder = new ProcessBuilder(command).directory(fieldProjectDirectory);
		builder.environment().put("GRADLE_OPTS", String.join(" ", fieldJvmArguments));
		try
		{
			Process process = builder.start();
			Thread errors = copy(process.getErrorStream(), fieldStandardError);
			copy(process.getInputStream(), fieldStandardOutput).join();
			errors.join();
			int exit = process.waitFor();
			if (exit == 0)
			{
				inHandler.onComplete(null);
			}
			else
			{
				inHandler.onFailure(new GradleConnectionException("gradle " + String.join(" ", command.subList(1, command.size())) + " failed with exit code " + exit));
			}
		}
		catch (Exception ex)
		{
			inHandler.onFailure(new GradleConnectionException("Could not run gradle in " + fieldProjectDirectory, ex));
		}
	}

	protected Thread copy(InputStream inFrom, OutputStream inTo)
	{
		Thread thread = new Thread(() -> {
			try
			{
				inFrom.transferTo(inTo);
			}
			catch (Exception ex)
			{
				// the process ended
			}
		});
		thread.start();
		return thread;
	}
}
