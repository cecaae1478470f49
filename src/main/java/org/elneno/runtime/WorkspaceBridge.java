package org.elneno.runtime;

import java.util.Map;

/**
 * The link to the IDE that hosts the engine: it reads the workspace as plain data and carries out
 * actions there (open, write, replaceSelection, format, organizeImports).
 */
public interface WorkspaceBridge
{
	Map<String, Object> captureContext();

	/**
	 * The result depends on the action, and any exception, checked ones included, may come back.
	 */
	Object invokeAction(String name, Map<String, Object> args) throws Exception;
}
