/* Stand-in for the Gradle Tooling API: told how a build ended. */
package org.gradle.tooling;

public interface ResultHandler<T>
{
	void onComplete(T inResult);

	void onFailure(GradleConnectionException inFailure);
}
