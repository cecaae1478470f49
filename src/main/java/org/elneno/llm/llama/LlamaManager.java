/*
 * Sends chat, embedding and function-call requests to an HTTP language-model server and keeps
 * prompt caches for each conversation in numbered server slots. querySession is the main path: it
 * locks the conversation id, takes a free slot id from availableSlots, erases that slot, then
 * restores the conversation's saved cache file or rebuilds it by ingesting the seed text. It then
 * sends the user query, saves the cache again and hands the slot back. Slot, session and embedding
 * calls go to getBaseUrl(), while runPageAsInput and callFunction post to getApiEndpoint() with a
 * bearer key. Asynchronous calls go through sendLlamaRequest and blocking ones through
 * postJsonBlocking; all of them share one OkHttpClient, and replies are wrapped in LlamaResponse.
 */
package org.elneno.llm.llama;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.CatalogEnabled;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.elneno.llm.BaseLLMManager;
import org.elneno.llm.BaseLLMResponse;
import org.elneno.llm.LLMManager;
import org.elneno.llm.LLMResponse;
import org.elneno.testbench.TestBench;

public class LlamaManager extends BaseLLMManager implements CatalogEnabled, LLMManager {
	
	private static final Log log = LogFactory.getLog(LlamaManager.class);
	protected final TestBench fieldTestBench;
	protected final String modelPath;
	protected final int port;
	protected final OkHttpClient httpClient;
	
	protected String fieldCatalogId;
	/**
	 * The constructor derives three things from this value: the slot ids queued (0 to
	 * MAX_SLOTS-1), the dispatcher's per-host limit and the idle connection pool size. Changing it
	 * changes all three together.
	 */
	protected final int MAX_SLOTS = 5;		// Set this to whatever the server concurrency really is
	public final Integer INJEST_SLOT = 5;
	
	/**
	 * Holds the ids of slots no call is using. querySession blocks in take() while all of them are
	 * out, and releaseSlot puts them back. The capacity is MAX_SLOTS, so an id offered to a full
	 * queue is dropped.
	 */
	protected final BlockingQueue<Integer> availableSlots = new LinkedBlockingQueue<>(MAX_SLOTS);
	/**
	 * One monitor per conversation id, created on first use and kept in the map, so later calls
	 * with the same id synchronize on the same object.
	 */
	protected final ConcurrentHashMap<String, Object> sessionLocks = new ConcurrentHashMap<>();

	public LlamaManager(TestBench inBench, String inModelPath, int inPort) {
		this.fieldTestBench = inBench;
		this.modelPath = inModelPath;
		this.port = inPort;

		// Pre-fill the queue with slot IDs 0..MAX_SLOTS-1
		for (int i = 0; i < MAX_SLOTS; i++) {
			availableSlots.add(i);
		}
		
		final Dispatcher dispatcher = new Dispatcher();
		// This limit counts only enqueued calls made through sendLlamaRequest. Extra calls wait in
		// the dispatcher's queue, and blocking execute() calls are not counted against it.
		dispatcher.setMaxRequestsPerHost(MAX_SLOTS);                 // match the server's slot count

		// Requests are sent with stream false, so the server sends nothing until generation ends.
		// With no call timeout, the five-minute read timeout is what bounds the wait for one
		// reply. The pool keeps up to MAX_SLOTS idle connections for five minutes.
		this.httpClient = new OkHttpClient.Builder()
			    .dispatcher(dispatcher)
			    .connectTimeout(60, TimeUnit.SECONDS)
			    .writeTimeout(60, TimeUnit.SECONDS)
			    .readTimeout(5, TimeUnit.MINUTES)              // safe enough for long prompts
			    .callTimeout(0, TimeUnit.SECONDS)              // no global cap
			    .connectionPool(new ConnectionPool(MAX_SLOTS, 5, TimeUnit.MINUTES))
			    .retryOnConnectionFailure(true)
			    .build();


		log.info("Initialized async LlamaServer (" + modelPath + ") with " + MAX_SLOTS + " slots on port " + port);
	}

	public TestBench getTestBench() {
		return fieldTestBench;
	}

	public String getModelPath() {
		return modelPath;
	}

	public int getPort() {
		return port;
	}

	/** The bench setting "llama-endpoint" (such as http://127.0.0.1:8090), else the server's own address. */
	public String getBaseUrl() {
		// The setting is read again on every call, so a change takes effect on the next request.
		// Paths such as "/health" are appended directly, so a trailing slash in the setting would
		// produce a double slash.
		String endpoint = getTestBench().get("llama-endpoint");
		return endpoint != null ? endpoint : "http://203.0.113.10:" + port;
	}

	/**
	 * Check if the server is alive.
	 */
	public boolean isAlive() {
		// Any failure gives false: connection errors, timeouts and non-2xx statuses alike. A
		// server that does not answer can hold this call for up to the 60-second connect timeout.
		String url = getBaseUrl() + "/health";
		try (Response resp = httpClient.newCall(new Request.Builder().url(url).get().build()).execute()) {
			return resp.isSuccessful();
		} catch (Exception e) {
			return false;
		}
	}
	

	/**
	 * Release a slot after the response is finished.
	 */
	private void releaseSlot(Integer slot) {
		if (slot == null) {
			return;
		}
		// offer does not block. If the queue is already full it returns false and the id is not
		// added.
		availableSlots.offer(slot);
	}

	// ------------------------------------------------------------------------
	// SESSION HELPERS
	// ------------------------------------------------------------------------
	
	private String sessionFile(String model, String id) {
		// For example, model "m" and id "abc" give "abc.m.framesession". Saving and restoring both
		// use this name, so they pair up only when the model and id match.
		return id + "." + model + ".framesession";
	}
	

	/**
	 * Clear all KV cache in a slot.
	 */
	private JSONObject clearSlot(int slotId) throws Exception {
		// The body is an empty JSON object. Any failure surfaces as the OpenEditException thrown
		// by postJsonBlocking.
		return postJsonBlocking("/slots/" + slotId + "?action=erase", new JSONObject());
	}

	/**
	 * Save KV cache for the given conversation.
	 */
	private JSONObject saveSession(int slotId, String filename) throws Exception {
		JSONObject payload = new JSONObject();
		payload.put("filename", filename);
		// tryRestoreSession reads the file written here when a later query comes for the same
		// model and id.
		return postJsonBlocking("/slots/" + slotId + "?action=save", payload);
	}

	/**
	 * Try to restore a session into a slot.
	 * @return true if the session file existed and was valid, false if it should be re-ingested.
	 */
	private boolean tryRestoreSession(int slotId, String filename)  {
		JSONObject payload = new JSONObject();
		payload.put("filename", filename);

		try {
			JSONObject result = postJsonBlocking("/slots/" + slotId + "?action=restore", payload);
			// A missing or non-numeric n_restored is treated as 0, so such a reply also leads to
			// re-ingest.
			Object restoredCountObj = result.get("n_restored");
			long nRestored = 0;
			if (restoredCountObj instanceof Number) {
				nRestored = ((Number) restoredCountObj).longValue();
			}
			if (nRestored == 0) {
				log.warn("Session file " + filename + " was empty (n_restored: 0). Triggering re-ingest.");
				return false;
			}
			return true;
			
		} catch (OpenEditException e) {
			return false;
		}
	}

	/**
	 * On-the-fly ingest of a text string into a specific slot.
	 */
	public void ingestIntoSlot(int slot, String inModel, String inId, String inText) throws Exception {
		// The request carries the system message and the seed with n_predict 1. The server
		// therefore processes the whole prompt into the slot but generates only one token.
		JSONObject req = buildBasicChatRequest(inModel, slot, inText);
		
		// The callback completes this future. The get() below blocks the caller and rethrows a
		// request failure, a save failure or the timeout, wrapped in an ExecutionException.
		CompletableFuture<Void> done = new CompletableFuture<>();

		// The callback runs on the HTTP client's thread. saveSession blocks there, so the future
		// completes only after the cache file has been written.
		sendLlamaRequest("/v1/chat/completions", req, json -> {
			try {
				if (done.isDone()) return; // timed out: the slot may hold another conversation by now
				// Persist the KV cache after ingest
				saveSession(slot, sessionFile(inModel, inId));
				done.complete(null);
			} catch (Exception e) {
				done.completeExceptionally(e);
			}
		}, error -> done.completeExceptionally(error));
		
		// A timeout ends the wait but does not cancel the in-flight request. The slot may still be
		// busy on the server.
		done.orTimeout(5, TimeUnit.MINUTES).get(); // block until complete
	}

	// ------------------------------------------------------------------------
	// ASYNC QUERY METHODS
	// ------------------------------------------------------------------------
	
	public LlamaResponse runSessionStep(String inModel, String inId, Integer inSlot, 
	                                    Integer maxtokens, String inPrompt, Page inFunction) throws Exception {

	    // The caller chooses the slot. This method neither takes it from availableSlots nor
	    // restores or saves a session file, and it sends only the single prompt message with no
	    // system message.
	    if (inSlot == null) {
	        throw new OpenEditException("runSessionStep requires an explicit slot");
	    }

	    JSONObject req = new JSONObject();
	    req.put("id_slot", inSlot);
	    req.put("model", inModel);
	    req.put("stream", false);

	    // Apply max tokens
	    if (maxtokens != null) {
	        // n_predict caps the number of generated tokens; when it is null, the server's own
	        // default applies.
	        req.put("n_predict", maxtokens);
	    }

	    // Create the messages array
	    JSONArray messages = new JSONArray();
	    JSONObject user = new JSONObject();
	    user.put("role", "user");
	    user.put("content", inPrompt);
	    messages.add(user);
	    req.put("messages", messages);

	    // --- Tool definition logic ---
	    if (inFunction != null && inFunction.exists()) {
	        JSONParser parser = new JSONParser();
	        // The function page must hold a JSON object for the function definition, including its
	        // "name". Content that is not an object fails the cast and throws.
	        JSONObject toolinfo = (JSONObject) parser.parse(inFunction.getContent());

	        JSONArray tools = new JSONArray();
	        JSONObject toolWrapper = new JSONObject();
	        toolWrapper.put("type", "function");
	        toolWrapper.put("function", toolinfo);
	        tools.add(toolWrapper);

	        req.put("tools", tools);

	        // Force function call by specifying it explicitly
	        JSONObject toolChoice = new JSONObject();
	        toolChoice.put("type", "function");
	        JSONObject toolChoiceFn = new JSONObject();
	        toolChoiceFn.put("name", toolinfo.get("name"));
	        toolChoice.put("function", toolChoiceFn);
	        req.put("tool_choice", toolChoice);
	    }

	    // Send request and wait
	    JSONObject json = postJsonBlocking("/v1/chat/completions", req);

	    LlamaResponse resp = new LlamaResponse();
	    resp.setRawResponse(json);
	    return resp;
	}

	
	/**
	 * Calls for the same id run one at a time under that id's lock. Calls for different ids run in
	 * parallel up to MAX_SLOTS, and further callers wait in take().
	 */
	public LlamaResponse querySession(String inModel, String inId, String inSeed, String inText, Page inFunction) throws Exception {
		 // Obtain a lock specific to this ID to prevent race conditions on the same conversation
		Object lock = sessionLocks.computeIfAbsent(inId, k -> new Object());

		synchronized (lock) {
			// take() waits without a limit. The id lock stays held meanwhile, so other callers for
			// the same id also wait.
			Integer slot = availableSlots.take();
			try {
				String sessionFile = sessionFile(inModel, inId);
				// Slots are shared among conversations, so the slot may still hold the cache of
				// whatever conversation last ran in it. It is erased before restoring.
				clearSlot(slot);

				// Try restore; if restore fails (session missing or empty), re-ingest seed on the fly
				boolean restored = tryRestoreSession(slot, sessionFile);
				if (!restored) {
					log.info("No valid session for " + inId + " \u2013 performing on-the-fly ingest");
					// If the ingest fails or times out, its exception leaves querySession, and the
					// finally block still returns the slot.
					ingestIntoSlot(slot, inModel, inId, inSeed);  // This will save the session after ingest
				}

				// Do the user query
				JSONObject req = buildChatRequest(inModel, slot, inSeed, inText, inFunction);
				CompletableFuture<LlamaResponse> future = new CompletableFuture<>();

				// The isDone guard matters because, after a timeout, the finally block has already
				// released the slot to another caller. Saving at that point would write a
				// different conversation's cache under this id's file.
				sendLlamaRequest("/v1/chat/completions", req, json -> {
					try {
						if (future.isDone()) return; // timed out: the slot may hold another conversation by now
						// Save again after every user turn
						saveSession(slot, sessionFile);

						LlamaResponse resp = new LlamaResponse();
						resp.setRawResponse(json);
						log.info(json);
						future.complete(resp);
					} catch (Exception e) {
						future.completeExceptionally(e);
					}
					
				}, error -> future.completeExceptionally(error));

				// get() rethrows a request failure, a save failure or the timeout, wrapped in an
				// ExecutionException.
				return future.orTimeout(5, TimeUnit.MINUTES).get();
			} finally {
				// Runs on every exit path, including exceptions from clear, ingest or the query,
				// so the slot id always goes back to the queue.
				releaseSlot(slot);
			}
		}
	}

	// ------------------------------------------------------------------------
	// ASYNC REQUEST HELPERS
	// ------------------------------------------------------------------------

	private void sendLlamaRequest(String path, JSONObject payload, Consumer<JSONObject> onSuccess, Consumer<Throwable> onFailure) {

		// The callbacks run on the client's threads, not the caller's. onFailure receives network
		// errors, non-2xx replies as an IOException of the form "HTTP 500 body", parse errors, and
		// any exception thrown by onSuccess.
		String url = getBaseUrl() + path;
		RequestBody body = RequestBody.create( payload.toJSONString(),MediaType.parse("application/json; charset=utf-8"));

		Request req = new Request.Builder().url(url).header("Content-Type", "application/json").post(body).build();

		httpClient.newCall(req).enqueue(new Callback() {
			
			
			@Override
			public void onFailure(Call call, IOException e) {
				if (onFailure != null) {
					onFailure.accept(e);
				}
			}

			@Override
			public void onResponse(Call call, Response response)  throws IOException   {
				// The body is closed when this block ends, which is after onSuccess has returned.
				// Callers therefore receive the parsed JSON rather than the stream.
				try (ResponseBody body = response.body()) {
					if (!response.isSuccessful()) {
						String err = (body != null) ? body.string() : "";
						if (onFailure != null) {
							onFailure.accept(new IOException("HTTP " + response.code() + " " + err));
						}
						return;
					}
					JSONParser parser = new JSONParser();
					// A top-level JSON array fails this cast, and the resulting exception is
					// passed to onFailure by the catch below.
					JSONObject json = (JSONObject) parser.parse(body.charStream());
					if (onSuccess != null) {
						onSuccess.accept(json);
					}
				} catch (Exception e) {
					if (onFailure != null) {
						onFailure.accept(e);
					}
				}
			}
		});
	}


	/**
	 * The slot is released exactly once. If onSuccess throws, releaseSlot in the first lambda is
	 * skipped, sendLlamaRequest's catch passes the exception to the error lambda, and that lambda
	 * logs it and releases the slot.
	 */
	private void postJsonAsync(String path, JSONObject payload, Integer slot, Consumer<JSONObject> onSuccess) {
		sendLlamaRequest(path, payload, json -> {
			onSuccess.accept(json);
			releaseSlot(slot);
		}, err -> {
			log.error("Async error: " + err);
			releaseSlot(slot);
		});
	}

	/**
	 * Runs on the caller's thread and is not counted by the dispatcher limit. Every failure,
	 * including the HTTP error thrown just below, becomes an OpenEditException naming the path,
	 * with the original as its cause.
	 */
	private JSONObject postJsonBlocking(String path, JSONObject payload) {
		String url = getBaseUrl() + path;
		RequestBody body = RequestBody.create(payload.toJSONString(), MediaType.parse("application/json; charset=utf-8"));
		Request req = new Request.Builder().url(url).header("Content-Type", "application/json").post(body).build();
		try (Response resp = httpClient.newCall(req).execute()) {
			if (!resp.isSuccessful()) {
				String error = resp.body() != null ? resp.body().string() : "";
				throw new OpenEditException("HTTP " + resp.code() + " " + error);
			}
			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(resp.body().charStream());
		} catch (Exception e) {
			throw new OpenEditException("Blocking call failed: " + path, e);
		}

	}

	/**
	 * Builds the system message plus one user message holding content. It matches the first two
	 * messages of buildChatRequest, so the text ingested here is the same prefix that later
	 * queries send.
	 */
	private JSONObject buildBasicChatRequest(String model, int slot, String content) {
		JSONArray messages = new JSONArray();
		
		JSONObject system = new JSONObject();
		system.put("role", "system");
		system.put("content", "You act as a Data Archivist.");
		messages.add(system);

		JSONObject user = new JSONObject();
		user.put("role", "user");
		user.put("content", content);
		messages.add(user);
		
		JSONObject req = new JSONObject();
		req.put("id_slot", slot);
		req.put("model", model);
		req.put("messages", messages);
		req.put("stream", false);
		req.put("n_predict", 1); //just want to cache session
		return req;
	}

	/**
	 * The message order is the system message, the seed as a user message, then the query as a
	 * second user message. When the function page exists, the request also names that function in
	 * tool_choice so the reply must call it.
	 */
	private JSONObject buildChatRequest(String inModel, int slot, String inSeed, String inText, Page inFunction) throws Exception {
		JSONArray messages = new JSONArray();
		
		JSONObject system = new JSONObject();
		system.put("role", "system");
		system.put("content", "You act as a Data Archivist.");
		messages.add(system);
		
		JSONObject seedMsg = new JSONObject();
		seedMsg.put("role", "user");
		seedMsg.put("content", inSeed);
		messages.add(seedMsg);
		
		JSONObject queryMsg = new JSONObject();
		queryMsg.put("role", "user");
		queryMsg.put("content", inText);
		messages.add(queryMsg);

		JSONObject req = new JSONObject();
		req.put("id_slot", slot);
		req.put("model", inModel);
		req.put("stream", false);
		
		if (inFunction != null && inFunction.exists()) {
			JSONArray tools = new JSONArray();
			JSONParser parser = new JSONParser();
			// As in runSessionStep, the page must hold a JSON object with a "name" field. If the
			// name is missing, tool_choice is sent with a null name.
			JSONObject toolinfo = (JSONObject) parser.parse(inFunction.getContent());
			JSONObject toolWrapper = new JSONObject();
			toolWrapper.put("type", "function");
			toolWrapper.put("function", toolinfo);

			tools.add(toolWrapper);
			req.put("tools", tools);
			
			// Ensure the LLM MUST choose the tool (force the tool call)
			String name = (String) toolinfo.get("name");
			JSONObject toolChoice = new JSONObject();
			toolChoice.put("type", "function");

			JSONObject toolChoiceFunction = new JSONObject();
			toolChoiceFunction.put("name", name);
			toolChoice.put("function", toolChoiceFunction);

			req.put("tool_choice", toolChoice);
		}
		
		req.put("messages", messages);
		return req;
	}

	
	
	
	/**
	 * The template renders the whole JSON request body, which is posted unchanged to
	 * getApiEndpoint() + "/api/chat" with the API key, not to getBaseUrl(). Any failure is
	 * rethrown as OpenEditException("runPageAsInput failed").
	 */
	@Override
	public BaseLLMResponse runPageAsInput(WebPageRequest inReq, String inModel, String inTemplate) {
		try {
			// 1. Render the JSON request from a page/template
			String input = loadInputFromTemplate(inReq, inTemplate);

			// 2. Endpoint
			String endpoint = getApiEndpoint() + "/api/chat";

			// 3. Build request
			RequestBody body = RequestBody.create(input, MediaType.parse("application/json; charset=utf-8"));

			Request request = new Request.Builder()
					.url(endpoint)
					.addHeader("authorization", "Bearer " + getApikey())
					.addHeader("Content-Type", "application/json")
					.post(body)
					.build();

			// 4. Execute
			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					String err = response.body() != null ? response.body().string() : "";
					throw new OpenEditException("HTTP " + response.code() + ": " + err);
				}
				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject) parser.parse(response.body().charStream());

				LlamaResponse out = new LlamaResponse();
				out.setRawResponse(json);
				return out;
			}

		} catch (Exception e) {
			throw new OpenEditException("runPageAsInput failed", e);
		}
	}

	/**
	 * Returns the first vector as JSON text; for example, data [{"embedding":[0.1,0.2]}] gives
	 * "[0.1,0.2]". The request always names the model "local-default" and does not send inModel.
	 * Any failure, including an empty data array, is rethrown as OpenEditException("getEmbedding
	 * failed").
	 */
	@Override
	public String getEmbedding(String inModel, String inQuery) throws Exception {
		try {
			JSONObject req = new JSONObject();
			req.put("input", inQuery);
			req.put("model", "local-default");

			String url = getBaseUrl() + "/v1/embeddings";
			RequestBody body = RequestBody.create(req.toJSONString(), MediaType.parse("application/json; charset=utf-8"));

			Request request = new Request.Builder()
					.url(url)
					.post(body)
					.addHeader("Content-Type", "application/json")
					.build();

			try (Response response = httpClient.newCall(request).execute()) {
				if (!response.isSuccessful()) {
					String err = response.body() != null ? response.body().string() : "";
					throw new OpenEditException("HTTP " + response.code() + ": " + err);
				}
				JSONParser parser = new JSONParser();
				JSONObject json = (JSONObject) parser.parse(response.body().charStream());

				// Expected shape: {"data":[{"embedding":[...]}]}
				JSONArray data = (JSONArray) json.get("data");
				if (data == null || data.isEmpty()) {
					throw new OpenEditException("Invalid embedding response: " + json.toJSONString());
				}
				// Only the first entry is read, even when the reply holds several.
				JSONObject first = (JSONObject) data.get(0);
				JSONArray embed = (JSONArray) first.get("embedding");
				if (embed == null) {
					throw new OpenEditException("Missing embedding vector in response: " + json.toJSONString());
				}
				return embed.toJSONString();
			}

		} catch (Exception e) {
			throw new OpenEditException("getEmbedding failed", e);
		}
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public LLMResponse createImage(WebPageRequest inReq, String inModel, int inI, String inString, String inImagestyle,
								   String inTemplate) {
		return null;
	}

	@Override
	public String getEmbedding(String inQuery) throws Exception {
		return getEmbedding(getModelPath(), inQuery);
	}

	/**
	 * This request uses a different shape from buildChatRequest. The function definition goes in
	 * "functions" and is forced through "function_call", and an image is attached as an "images"
	 * array on the user message. The definition is rendered from inFunction's path through the
	 * template loader, and the request is posted to getApiEndpoint() with the API key.
	 */
	@Override
	public LLMResponse callFunction(WebPageRequest inReq, String inModel, Page inFunction, String inQuery, int temp,
									int maxtokens, String inBase64Image) throws Exception {
		getTestBench().getMediaArchive();
		JSONObject obj = new JSONObject();
		obj.put("model", inModel);
		obj.put("stream", false);
		JSONArray messages = new JSONArray();
		JSONObject message = new JSONObject();
		message.put("role", "user");
		message.put("content", inQuery);
		// The images field is added only when inBase64Image is non-null and non-empty.
		if (inBase64Image != null && !inBase64Image.isEmpty()) {
			JSONArray images = new JSONArray();
			images.add(inBase64Image);
			message.put("images", images);
		}
		messages.add(message);
		obj.put("messages", messages);
		String definition = loadInputFromTemplate(inReq, inFunction.getPath());


		JSONArray tools  = new JSONArray();
		JSONParser parser = new JSONParser();

		JSONObject toolinfo = (JSONObject)parser.parse(definition);
		String name =(String)toolinfo.get("name");

		// The list is put into obj before toolinfo is added to it. obj holds that same list
		// object, so the definition is still sent.
		obj.put("functions", tools);
		tools.add(toolinfo);

		JSONObject func = new JSONObject();
		func.put("name", name);
		obj.put("function_call", func);

		String endpoint = getApiEndpoint() + "/api/chat";

		RequestBody body = RequestBody.create(obj.toJSONString(), MediaType.parse("application/json; charset=utf-8"));
		Request request = new Request.Builder()
				.url(endpoint)
				.addHeader("authorization", "Bearer " + getApikey())
				.addHeader("Content-Type", "application/json")
				.post(body)
				.build();


		// Any failure, including an HTTP error status or an unparsable reply, is rethrown as
		// OpenEditException("callFunction failed").
		try 
		{
			try
				( Response response = httpClient.newCall(request).execute())
			{
				if( !response.isSuccessful()) 
				{
					String err = response.body() != null ? response.body().string() : "";
					throw new OpenEditException("HTTP " + response.code() + ": " + err);
				}
				JSONObject json = (JSONObject) parser.parse(response.body().charStream());


				log.info("Llama returned: " + json.toJSONString());

				LlamaResponse out = new LlamaResponse();
				out.setRawResponse(json);
				return out;
			}
		}
		catch (Exception e)
		{
			throw new OpenEditException("callFunction failed", e);
		}
	}

	@Override
	public String startDeepResearch(String inModel, String inPrompt, String inEffort, boolean inWebSearch) {
		return null;
	}

	@Override
	public LLMResponse getResponseById(String inId) {
		return null;
	}

	public String getCatalogId() {
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}
}
