package org.elneno.runtime;

import java.util.Collections;
import java.util.Map;

import org.openedit.OpenEditException;

/**
 * The bridge when no IDE hosts the engine: the workspace is empty and no action can run.
 */
public class NoOpWorkspaceBridge implements WorkspaceBridge
{
	@Override
	public Map<String, Object> captureContext()
	{
		// Immutable: a caller that tries to add entries gets UnsupportedOperationException.
		return Collections.emptyMap();
	}

	@Override
	public Object invokeAction(String name, Map<String, Object> args)
	{
		throw new OpenEditException("No workspace: " + name + " can't run");
	}
}
