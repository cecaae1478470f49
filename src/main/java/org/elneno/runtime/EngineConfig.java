package org.elneno.runtime;

/**
 * How an {@link EngineRuntime} starts: the webapp folder, the catalog, the ask page, the workspace
 * bridge and the mode. Asking for a port turns on web-stack mode, since a port is only served
 * there; otherwise the engine runs as a fixture in this process.
 */
public class EngineConfig
{
	protected String webappRoot = "webapp";
	protected String catalogId = "elneno/system";
	protected String askPage;
	protected WorkspaceBridge bridge;
	protected boolean webStack;
	/**
	 * 0 asks for an OS-assigned port, as EmbeddedWebStack does.
	 */
	protected int port = 0;

	public static EngineConfig create()
	{
		return new EngineConfig();
	}

	public EngineConfig withWebappRoot(String root)
	{
		this.webappRoot = root;
		return this;
	}

	public EngineConfig withCatalogId(String catalog)
	{
		this.catalogId = catalog;
		return this;
	}

	public EngineConfig withAskPage(String page)
	{
		this.askPage = page;
		return this;
	}

	public EngineConfig withBridge(WorkspaceBridge workspaceBridge)
	{
		this.bridge = workspaceBridge;
		return this;
	}

	/**
	 * Calling this with false after withPort switches web-stack mode off again but keeps the port,
	 * so call order matters.
	 */
	public EngineConfig withWebStack(boolean on)
	{
		this.webStack = on;
		return this;
	}

	public EngineConfig withPort(int requested)
	{
		this.port = requested;
		this.webStack = true;
		return this;
	}

	public String getWebappRoot()
	{
		return webappRoot;
	}

	public String getCatalogId()
	{
		return catalogId;
	}

	public String getAskPage()
	{
		return askPage;
	}

	public WorkspaceBridge getBridge()
	{
		return bridge;
	}

	public boolean isWebStack()
	{
		return webStack;
	}

	public int getPort()
	{
		return port;
	}
}
