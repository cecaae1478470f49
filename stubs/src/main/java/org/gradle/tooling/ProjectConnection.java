/* Stand-in for the Gradle Tooling API: a connection to one project folder. */
package org.gradle.tooling;

import java.io.File;

public class ProjectConnection
{
	protected File fieldProjectDirectory;

	public ProjectConnection(File inProjectDirectory)
	{
		fieldProjectDirectory = inProjectDirectory;
	}

	public BuildLauncher newBuild()
	{
		return new BuildLauncher(fieldProjectDirectory);
	}

	/**
	 * An empty body: this stub holds nothing open, while the Tooling API's close releases the
	 * connection.
	 */
	public void close()
	{
	}
}
