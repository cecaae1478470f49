package org.elneno.runtime;

import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONValue;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.TestFixture;
import org.openedit.WebPageRequest;
import org.openedit.WebServer;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.util.RequestUtils;
import org.elneno.fsm.FrameManager;
import org.elneno.fsm.FrameModule;
import org.elneno.fsm.ElneNo;
import org.elneno.llm.MarkdownTool;
import org.elneno.llm.VelocityRenderUtil;

/**
 * Default {@link EngineRuntime}. Runs the OpenEdit engine either over a
 * {@link TestFixture} or inside an {@link EmbeddedWebStack}, depending on the
 * {@link EngineConfig}, and serves asks, template renders and frame pumps
 * through it.
 */
public class DefaultEngineRuntime implements EngineRuntime
{
	private static final Log log = LogFactory.getLog( DefaultEngineRuntime.class );

	/** Ask page used when the configuration does not name one. */
	protected static final String ASK_PAGE = "/WEB-INF/base/elneno/frames/tui/cli/ask.html";

	/** The configured ask page, or {@link #ASK_PAGE} when none is configured. */
	protected String getAskPage()
	{
		// A null config means start() has not run yet, so the default page is used.
		String configured = getConfig() == null ? null : getConfig().getAskPage();
		return configured != null && !configured.isEmpty() ? configured : ASK_PAGE;
	}

	/** Marker that introduces the IDE workspace snapshot appended to the prompt. */
	public static final String SNAPSHOT_MARKER = "IDE workspace snapshot (plain data, authoritative):";

	/** The fixture path only; null in web-stack mode. */
	protected TestFixture fixture;
	/**
	 * Set in both modes; every entry point treats a null web server as "not started".
	 */
	protected WebServer webServer;
	/** Set only in web-stack mode. */
	protected EmbeddedWebStack webStack;
	protected EngineConfig config;
	protected WorkspaceBridge bridge;
	/**
	 * Volatile so isReady() can be read without the lock that start() and close() hold.
	 */
	protected volatile boolean ready;

	@Override
	public synchronized void start(EngineConfig config)
	{
		// A second start() on a running runtime is ignored, including any new config it passes.
		if (isReady())
		{
			return;
		}
		setConfig(config != null ? config : EngineConfig.create());
		WorkspaceBridge resolvedBridge = getConfig().getBridge();
		// A no-op bridge replaces a missing one, so captureWorkspace() and the registered
		// singleton are never null after start.
		setBridge(resolvedBridge != null ? resolvedBridge : new NoOpWorkspaceBridge());

		if (getConfig().isWebStack())
		{
			startWebStack();
		}
		else
		{
			startFixture();
		}

		// Set only after the driver returned; if startup throws, ready stays false and start() can
		// be retried.
		setReady(true);
		log.info("ElneNo engine ready (" + (getConfig().isWebStack() ? "web stack" : "fixture") + ") at "
				+ getConfig().getWebappRoot());
	}

	/**
	 * FIXTURE driver: an OpenEdit test fixture over the configured webapp root.
	 */
	protected void startFixture()
	{
		TestFixture newFixture = new TestFixture();
		if (getConfig().getWebappRoot() != null)
		{
			newFixture.setRootPath(getConfig().getWebappRoot());
		}
		if (getConfig().getCatalogId() != null)
		{
			newFixture.setCategoryId(getConfig().getCatalogId());
		}
		// Called once only for its side effect, so the engine boots before the bridge is
		// registered against its bean loader.
		newFixture.getWebServer(); // boots the engine
		setFixture(newFixture);
		setWebServer(newFixture.getWebServer());
		registerBridge();
	}

	/**
	 * WEB-STACK driver: boots the webapp in an embedded Jetty and records the
	 * bound port in an instance file.
	 */
	protected void startWebStack()
	{
		EmbeddedWebStack newStack = new EmbeddedWebStack().withWebappRoot(getConfig().getWebappRoot())
				.withPort(getConfig().getPort());
		try
		{
			newStack.start();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not start ElneNo web stack", ex);
		}
		setWebStack(newStack);
		setWebServer(newStack.getWebServer());
		registerBridge();
		// The file is written after registerBridge(), using the port Jetty actually bound, which
		// differs from the requested one when that was 0.
		writeInstanceFile(newStack.getPort());
	}

	protected void registerBridge()
	{
		if (getWebServer() != null)
		{
			// Registered under the fixed id "workspaceBridge", replacing any earlier singleton
			// with that id.
			getWebServer().getBeanLoader().registerSingleton("workspaceBridge", getBridge());
		}
	}

	/**
	 * Record the bound port in a JSON file under {@code ${elneno.home}/instances}
	 * (or {@code ~/.elneno/instances} when that property is unset). The file
	 * name is derived from the webapp root. Failures are logged and ignored.
	 */
	protected void writeInstanceFile(int port)
	{
		try
		{
			String home = System.getProperty("elneno.home");
			Path base;
			if (home != null && !home.isEmpty())
			{
				base = Path.of(home);
			}
			else
			{
				base = Path.of(System.getProperty("user.home"), ".elneno");
			}
			Path instDir = base.resolve("instances");
			Files.createDirectories(instDir);
			// The same webapp root always maps to the same file, so a restart overwrites its
			// earlier entry instead of adding one.
			String key = getConfig().getWebappRoot() != null ? getConfig().getWebappRoot() : "elneno";
			Path instFile = instDir.resolve(hash(key) + ".json");
			Map<String, Object> info = new LinkedHashMap<>();
			info.put("port", port);
			// Hard-coded to match the stack's default bind host; a different host set through
			// withBindHost() is not reflected here.
			info.put("host", "127.0.0.1");
			info.put("pid", ProcessHandle.current().pid());
			info.put("webappRoot", getConfig().getWebappRoot());
			info.put("mode", "webstack");
			Files.writeString(instFile, JSONValue.toJSONString(info) + "\n", StandardCharsets.UTF_8);
			log.info("Wrote instance file " + instFile);
		}
		catch (Exception ex)
		{
			log.warn("Could not write instance file", ex);
		}
	}

	/** A short stable hash of a string, used to name the instance file. */
	protected String hash(String value)
	{
		try
		{
			// The first 6 digest bytes give 12 lowercase hex characters; each byte is masked so
			// negative values do not sign-extend.
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] digest = md.digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(12);
			for (int i = 0; i < 6; i++)
			{
				sb.append(String.format("%02x", digest[i] & 0xff));
			}
			return sb.toString();
		}
		catch (Exception ex)
		{
			// Fallback keeps the file name usable if the digest cannot be computed.
			return "elneno";
		}
	}

	@Override
	public OpenEditEngine getEngine()
	{
		return getWebServer() == null ? null : getWebServer().getOpenEditEngine();
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return getWebServer() == null ? null : getWebServer().getModuleManager();
	}

	/** The bound port in web-stack mode, or -1 in fixture mode / before start. */
	@Override
	public int getPort()
	{
		return getWebStack() == null ? -1 : getWebStack().getPort();
	}

	@Override
	public boolean isReady()
	{
		return ready;
	}

	public void setReady(boolean ready)
	{
		this.ready = ready;
	}

	@Override
	public Map<String, Object> captureWorkspace()
	{
		WorkspaceBridge bridge = getBridge();
		if (bridge == null)
		{
			return Collections.emptyMap();
		}
		return bridge.captureContext();
	}

	/**
	 * Renders the ask page with the prompt (plus the workspace snapshot, if any)
	 * and returns the page values it set as a reply map.
	 */
	@Override
	public Map<String, Object> ask(String session, String prompt, Map<String, Object> context)
	{
		Map<String, Object> reply = new LinkedHashMap<>();
		try
		{
			// Errors are returned in the reply map rather than thrown, so callers always get an
			// envelope.
			if (getWebServer() == null)
			{
				reply.put("error", "engine is not started");
				return reply;
			}
			RequestUtils rutil = (RequestUtils) getBean("requestUtils");
			WebPageRequest req = rutil.createPageRequest(getAskPage(), null);

			// A blank or absent session is not passed on.
			req.setRequestParameter("prompt", prompt);
			// A blank or absent session is not passed on, so the page sees no session parameter.
			if (session != null && !session.trim().isEmpty())
			{
				req.setRequestParameter("session", session);
			}

			// The IDE workspace snapshot is appended to the prompt as plain data.
			if (context != null && !context.isEmpty())
			{
				// The snapshot follows a blank line and SNAPSHOT_MARKER, as one line of JSON,
				// overwriting the plain prompt set above.
				req.setRequestParameter("prompt", prompt + System.lineSeparator() + System.lineSeparator()
						+ SNAPSHOT_MARKER + System.lineSeparator() + JSONValue.toJSONString(context));
			}
			else
			{
				req.setRequestParameter("prompt", prompt);
			}

			// Capture the rendered page output and discard the byte stream.
			StringWriter sink = new StringWriter();
			req.setWriter(sink);
			// The page gets the writer as "wout" and a null stream as "out", so raw byte output is
			// dropped while text output is captured.
			req.putPageValue("wout", sink);
			req.putPageValue("out", OutputStream.nullOutputStream());
			getEngine().beginRender(req);

			// If the page set no result value it ran no action; report that
			// explicitly instead of returning an empty answer.
			if (req.getPageValue("answer") == null && req.getPageValue("error") == null
					&& req.getPageValue("kind") == null)
			{
				// This diagnostic error survives because the page error below is only added if
				// absent.
				reply.put("error", "ask page ran no action (redirected=" + req.hasRedirected() + ", path="
						+ req.getPath() + ")");
			}

			// Wrap the page's reply in the envelope the IDE/TUI expects.
			reply.put("answer", req.getPageValue("answer"));
			reply.putIfAbsent("error", req.getPageValue("error"));
			reply.put("kind", req.getPageValue("kind"));
			reply.put("subtitle", req.getPageValue("subtitle"));
			// Echo the prompt back and pass through the frame state.
			reply.put("prompt", prompt);
			reply.put("framestate", req.getPageValue("framestate"));
			// Default action is "ask" when the page set none.
			Object action = req.getPageValue("action");
			reply.put("action", action == null ? "ask" : action);
			// Replacement text for an edit, falling back to the answer, plus
			// where it applies.
			Object editText = req.getPageValue("edittext");
			// Falls back to the answer when the page set no separate edit text.
			reply.put("text", editText != null ? editText : req.getPageValue("answer"));
			reply.put("editpath", req.getPageValue("editpath"));
			reply.put("editoffset", req.getPageValue("editoffset"));
			reply.put("editlength", req.getPageValue("editlength"));
		}
		catch (Throwable ex)
		{
			log.error("ask failed", ex);
			// Throwable is caught so even errors from rendering come back as an "error" entry
			// instead of escaping to the caller.
			reply.put("error", ex.toString());
		}
		return reply;
	}

	/**
	 * Render a page template: build a {@link WebPageRequest} for the path, put the
	 * values and a {@code markdown} tool in the page context, and render it with the
	 * engine's {@link VelocityRenderUtil}.
	 */
	@Override
	public String render(String template, Map<String, Object> values)
	{
		if (getWebServer() == null)
		{
			// Unlike ask(), render() reports a stopped engine by throwing.
			throw new IllegalStateException("engine is not started");
		}
		try
		{
			RequestUtils rutil = (RequestUtils) getBean("requestUtils");
			WebPageRequest req = rutil.createPageRequest(template, null);
			if (values != null)
			{
				for (Map.Entry<String, Object> entry : values.entrySet())
				{
					req.putPageValue(entry.getKey(), entry.getValue());
					// Mirror primitive values as request parameters too, for
					// pages that read them from the request.
					Object value = entry.getValue();
					if (value instanceof String || value instanceof Number || value instanceof Boolean)
					{
						// Only String, Number and Boolean values are mirrored; other values are
						// available only as page values.
						req.setRequestParameter(entry.getKey(), String.valueOf(value));
					}
				}
			}
			// Put after the caller's values, so a caller entry named "markdown" is replaced.
			req.putPageValue("markdown", new MarkdownTool());
			VelocityRenderUtil render = (VelocityRenderUtil) getBean("velocityRenderUtil");
			return render.loadInputFromTemplate(req, template);
		}
		catch (RuntimeException ex)
		{
			// Rethrown unchanged so only checked exceptions are wrapped in OpenEditException.
			throw ex;
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not render " + template, ex);
		}
	}

	/** Maximum number of frame steps run per pump. */
	protected int pumpSteps = 5;

	public int getPumpSteps()
	{
		return pumpSteps;
	}

	public void setPumpSteps(int pumpSteps)
	{
		this.pumpSteps = pumpSteps;
	}

	/**
	 * Run {@code FrameModule} steps on the frame while its state is
	 * {@code organize} or {@code format}, at most {@link #getPumpSteps()} times.
	 * Returns the states that were run.
	 */
	public List<String> pump(String framePath)
	{
		List<String> visited = new ArrayList<>();
		if (getWebServer() == null)
		{
			return visited;
		}
		try
		{
			FrameModule module = (FrameModule) getBean("FrameModule");
			FrameManager manager = (FrameManager) getModuleManager().getBean(getConfig().getCatalogId(), "frameManager");
			RequestUtils rutil = (RequestUtils) getBean("requestUtils");
			// One request is reused for every step; only framepath is set on it.
			WebPageRequest req = rutil.createPageRequest(getAskPage(), null);
			req.setRequestParameter("framepath", framePath);
			for (int i = 0; i < getPumpSteps(); i++)
			{
				// The frame is reloaded each step because executeFrame may advance and save its
				// state.
				ElneNo frame = manager.loadFrameFromPath(framePath);
				if (frame == null)
				{
					break;
				}
				String state = frame.get("state");
				// A missing frame, or any state other than organize or format, ends the pump
				// early; a pumpSteps of 0 or less runs nothing.
				if (!"organize".equals(state) && !"format".equals(state))
				{
					break;
				}
				module.executeFrame(req);
				visited.add(state);
			}
		}
		catch (Throwable ex)
		{
			// A failure ends the pump but still returns the states already run.
			log.warn("pump failed for " + framePath, ex);
		}
		return visited;
	}

	@Override
	public Object getBean(String id)
	{
		if (getWebServer() == null)
		{
			return null;
		}
		return getModuleManager().getBean(id);
	}

	public WorkspaceBridge getBridge()
	{
		return bridge;
	}

	public void setBridge(WorkspaceBridge bridge)
	{
		this.bridge = bridge;
	}

	public TestFixture getFixture()
	{
		return fixture;
	}

	public void setFixture(TestFixture fixture)
	{
		this.fixture = fixture;
	}

	public WebServer getWebServer()
	{
		return webServer;
	}

	public void setWebServer(WebServer webServer)
	{
		this.webServer = webServer;
	}

	public EmbeddedWebStack getWebStack()
	{
		return webStack;
	}

	public void setWebStack(EmbeddedWebStack webStack)
	{
		this.webStack = webStack;
	}

	public EngineConfig getConfig()
	{
		return config;
	}

	public void setConfig(EngineConfig config)
	{
		this.config = config;
	}

	@Override
	public synchronized void close()
	{
		setReady(false);
		// In web-stack mode stopping Jetty takes down the engine, so shutdown() is not called
		// here.
		if (getWebStack() != null)
		{
			getWebStack().stop();
			setWebStack(null);
			setWebServer(null);
			setFixture(null);
			return;
		}
		// fixture mode: shut the engine down directly.
		if (getEngine() != null)
		{
			try
			{
				getEngine().shutdown();
			}
			catch (Throwable ex)
			{
				log.warn("Error shutting down ElneNo engine", ex);
			}
		}
		setWebServer(null);
		setFixture(null);
	}
}
