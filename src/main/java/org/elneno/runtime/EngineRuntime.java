package org.elneno.runtime;

import java.util.Map;

import org.openedit.ModuleManager;
import org.openedit.servlet.OpenEditEngine;

/**
 * The ElneNo engine as a host program (an IDE or a terminal) drives it: start it over a webapp,
 * ask it, render templates with it, read the workspace snapshot through its bridge, then close it.
 */
public interface EngineRuntime extends AutoCloseable
{
	void start(EngineConfig config);

	OpenEditEngine getEngine();

	ModuleManager getModuleManager();

	/** The bound port in web-stack mode, or -1. */
	int getPort();

	boolean isReady();

	Map<String, Object> captureWorkspace();

	Map<String, Object> ask(String session, String prompt, Map<String, Object> context);

	String render(String template, Map<String, Object> values);

	Object getBean(String id);

	/**
	 * Redeclared without the checked Exception of AutoCloseable.close(), so try-with-resources
	 * needs no catch for it.
	 */
	@Override
	void close();
}
