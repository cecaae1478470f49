/* Stand-in for the Gradle Tooling API: connects to a project folder, built with the installed "gradle" command. */
package org.gradle.tooling;

import java.io.File;

public class GradleConnector
{
	protected File fieldProjectDirectory;

	public static GradleConnector newConnector()
	{
		return new GradleConnector();
	}

	public GradleConnector forProjectDirectory(File inDirectory)
	{
		fieldProjectDirectory = inDirectory;
		return this;
	}

	public ProjectConnection connect()
	{
		return new ProjectConnection(fieldProjectDirectory);
	}
}
