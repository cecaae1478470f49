/*
 * Stand-in for the DeepSeek/OpenAI chat API, used in tests and by a person trying the app where no
 * model can run. This class is the HTTP server: it binds 127.0.0.1 on a given port (0 picks a free
 * one), hands each request to the route registered for its method and path, refuses a keyed route
 * without "Authorization: Bearer <key>" (401; any non-blank key is accepted), answers unknown
 * paths with 404 and writes every error in OpenAI's {"error":{message,type,param,code}} shape.
 * Routes: POST /v1/chat/completions (ChatCompletionsRoute), POST /v1/responses and GET
 * /v1/responses/<id> (ResponsesRoute). A person starts it with
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.llm.LlmStandInServer -Dexec.args=8091
 * and points the testbench setting deepseek-endpoint at the printed chat URL.
 */
package stubs.llm;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class LlmStandInServer implements Closeable
{
	public static final String CHAT_COMPLETIONS_PATH = "/v1/chat/completions";
	public static final String RESPONSES_PATH = "/v1/responses";

	protected HttpServer fieldServer;
	protected ExecutorService fieldExecutor;
	protected Map<String, HttpHandler> fieldRoutes = new ConcurrentHashMap<String, HttpHandler>();
	protected Set<String> fieldKeyedRoutes = ConcurrentHashMap.newKeySet();
	protected AtomicLong fieldCounter = new AtomicLong();
	protected String fieldIdPrefix = Long.toString(System.currentTimeMillis(), 36);

	/** Starts a server with all stand-in routes on 127.0.0.1:inPort (0 = a free port). */
	public static LlmStandInServer start(int inPort) throws IOException
	{
		LlmStandInServer server = new LlmStandInServer();
		server.addRoute("POST", CHAT_COMPLETIONS_PATH, true, new ChatCompletionsRoute(server));
		server.addRoute("POST", RESPONSES_PATH, true, new ResponsesRoute(server));
		server.addRoute("POST", EmbeddingsRoute.PATH, false, new EmbeddingsRoute());
		LlamaRoutes.register(server);
		server.listen(inPort);
		return server;
	}

	public static void main(String[] inArgs) throws Exception
	{
		int port = inArgs.length > 0 ? Integer.parseInt(inArgs[0].trim()) : 0;
		LlmStandInServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("LLM stand-in listening on " + server.getBaseUrl() + " (chat completions: " + server.getChatCompletionsUrl() + ")");
		System.out.flush();
		new CountDownLatch(1).await();
	}

	/** Registers a route; inNeedsKey makes it answer 401 without a Bearer key. */
	public void addRoute(String inMethod, String inPath, boolean inNeedsKey, HttpHandler inHandler)
	{
		String key = inMethod.toUpperCase() + " " + inPath;
		fieldRoutes.put(key, inHandler);
		if (inNeedsKey)
		{
			fieldKeyedRoutes.add(key);
		}
	}

	public void listen(int inPort) throws IOException
	{
		fieldServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), inPort), 0);
		fieldExecutor = Executors.newCachedThreadPool();
		fieldServer.setExecutor(fieldExecutor);
		fieldServer.createContext("/", this::dispatch);
		fieldServer.start();
	}

	public int getPort()
	{
		return fieldServer.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public String getChatCompletionsUrl()
	{
		return getBaseUrl() + CHAT_COMPLETIONS_PATH;
	}

	/** A number unique within this server, for reply and tool call ids. */
	public long nextNumber()
	{
		return fieldCounter.incrementAndGet();
	}

	public String getIdPrefix()
	{
		return fieldIdPrefix;
	}

	@Override
	public void close()
	{
		if (fieldServer != null)
		{
			fieldServer.stop(0);
			fieldServer = null;
		}
		if (fieldExecutor != null)
		{
			fieldExecutor.shutdownNow();
			fieldExecutor = null;
		}
	}

	protected void dispatch(HttpExchange inExchange) throws IOException
	{
		try
		{
			String key = inExchange.getRequestMethod().toUpperCase() + " " + inExchange.getRequestURI().getPath();
			HttpHandler route = fieldRoutes.get(key);
			if (route == null)
			{
				sendError(inExchange, 404, "Invalid URL (" + key + ")");
			}
			else if (fieldKeyedRoutes.contains(key) && bearerKey(inExchange) == null)
			{
				sendError(inExchange, 401, "You didn't provide an API key. You need to provide your API key in an Authorization header using Bearer auth (i.e. Authorization: Bearer YOUR_KEY).");
			}
			else
			{
				route.handle(inExchange);
			}
		}
		catch (IllegalArgumentException ex)
		{
			sendQuietly(inExchange, 400, ex.getMessage());
		}
		catch (Exception ex)
		{
			sendQuietly(inExchange, 500, "The stand-in failed: " + ex);
		}
		finally
		{
			inExchange.close();
		}
	}

	/** The key after "Bearer " in the Authorization header, or null when there is none. */
	public static String bearerKey(HttpExchange inExchange)
	{
		String header = inExchange.getRequestHeaders().getFirst("Authorization");
		// Any non-blank key passes, unlike OpenAI and DeepSeek, which answer 401 to a key they do
		// not know.
		if (header == null || !header.regionMatches(true, 0, "Bearer ", 0, 7))
		{
			return null;
		}
		String key = header.substring(7).trim();
		return key.isEmpty() ? null : key;
	}

	/** Parses the request body as a JSON object; bad JSON becomes an IllegalArgumentException (400). */
	public static JSONObject readJson(HttpExchange inExchange) throws IOException
	{
		String body;
		try (InputStream in = inExchange.getRequestBody())
		{
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Object parsed;
		try
		{
			parsed = new JSONParser().parse(body);
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("We could not parse the JSON body of your request: " + ex);
		}
		if (!(parsed instanceof JSONObject))
		{
			throw new IllegalArgumentException("The request body must be a JSON object.");
		}
		return (JSONObject) parsed;
	}

	/** The parameters of a URL-encoded query or form body ("a=1&b=2"); a name without "=" has the value "". */
	public static Map<String, String> formParams(String inEncoded)
	{
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String pair : inEncoded == null ? new String[0] : inEncoded.split("&"))
		{
			if (!pair.isEmpty())
			{
				int split = pair.indexOf('=');
				String name = URLDecoder.decode(split < 0 ? pair : pair.substring(0, split), StandardCharsets.UTF_8);
				params.put(name, split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static void sendJson(HttpExchange inExchange, int inStatus, JSONObject inJson) throws IOException
	{
		byte[] bytes = inJson.toJSONString().getBytes(StandardCharsets.UTF_8);
		inExchange.getResponseHeaders().set("Content-Type", "application/json");
		inExchange.sendResponseHeaders(inStatus, bytes.length);
		try (OutputStream out = inExchange.getResponseBody())
		{
			out.write(bytes);
		}
	}

	/** Sends {"error":{message,type,param:null,code}} the way OpenAI does. */
	public static void sendError(HttpExchange inExchange, int inStatus, String inMessage) throws IOException
	{
		JSONObject error = new JSONObject();
		error.put("message", inMessage);
		error.put("type", inStatus >= 500 ? "server_error" : "invalid_request_error");
		error.put("param", null);
		error.put("code", inStatus == 401 ? "invalid_api_key" : null);
		JSONObject root = new JSONObject();
		root.put("error", error);
		sendJson(inExchange, inStatus, root);
	}

	protected void sendQuietly(HttpExchange inExchange, int inStatus, String inMessage)
	{
		try
		{
			sendError(inExchange, inStatus, inMessage);
		}
		catch (IOException | RuntimeException ex)
		{
			// the route had already started its reply; nothing more can be sent
		}
	}
}
