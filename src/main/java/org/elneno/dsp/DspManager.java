/*
 * Bridges a test bench catalog and an external DSP service. buildDspIndex rebuilds the dspwindow
 * records from window CSV files under the catalog's dsp folder. trackWindowEvent stores each live
 * window event as a new record, and handleSensorTelemetry relays telemetry batches to the bench's
 * connected clients. Status, start-run, spectrogram, clustering and pipeline commands go as JSON
 * through postJsonBlocking to the dsp-url setting plus /dispatch. The TestBench comes lazily from
 * the ModuleManager by catalog id, so setModuleManager and setCatalogId must be called before any
 * other method.
 */
package org.elneno.dsp;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.entermediadb.asset.util.ImportFile;
import org.entermediadb.asset.util.Row;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.openedit.util.PathProcessor;
import org.elneno.testbench.TestBench;

public class DspManager implements CatalogEnabled {

	private static final Log log = LogFactory.getLog(DspManager.class);
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	// Live buffer of Data records
	protected List<Data> fieldLiveBuffer = new ArrayList<>(100);

	protected String fieldCatalogId;

	/**
	 * Runs ./webserver.py with /WEB-INF/bin/linux as its working directory; synchronized so
	 * concurrent calls launch it one at a time.
	 */
	public synchronized void start() {
		Exec exec = (Exec) getTestBench().getBean("exec");

		// Locate the bin folder holding the server script
		Page binfolder = getTestBench().getPageManager().getPage("/WEB-INF/bin/linux");
		File binDir = new File(binfolder.getContentItem().getAbsolutePath());
		List<String> cmd = new ArrayList();
		cmd.add("./webserver.py"); // binary name relative to binDir

		ExecResult res = exec.runExec(cmd, binDir, false, -1L, true);

		// On a failed run both output streams are logged before the exception, because the
		// exception message carries only standard error.
		if (!res.isRunOk()) {
			log.info(res.getStandardOut());
			log.info(res.getStandardError());
			throw new OpenEditException("Failed to start llama-server: " + res.getStandardError());
		}

	}

	/**
	 * Only a payload whose data value is a list is relayed; any other payload is dropped without
	 * error.
	 */
	public void handleSensorTelemetry(JSONObject inPayload) {
		Object dataObj = inPayload.get("data");
		if (dataObj instanceof List) {
			List<?> batchList = (List<?>) dataObj;
			JSONObject msg = new JSONObject();
			msg.put("command", "dsp.telemetry.batch");
			msg.put("data", batchList);
			// The timestamp is this server's clock in epoch milliseconds, not a time taken from
			// the sensor payload.
			msg.put("timestampunix", System.currentTimeMillis());
			getTestBench().getBenchServer().broadcastMessage(msg);
		}

	}

	/**
	 * Every dspwindow record is deleted first, so the index afterwards holds only what the CSV
	 * files contain and is empty while the walk runs.
	 */
	public void buildDspIndex() {
		TestBench bench = getTestBench();

		Searcher windows = bench.getSearcher("dspwindow");

		windows.deleteAll(null);

		List<Data> tosave = new ArrayList(500);

		String datapath = "/WEB-INF/data/" + bench.getCatalogId() + "/dsp";

		// Called once per CSV file found under the dsp folder; each accepted row becomes one
		// dspwindow record.
		PathProcessor processor = new PathProcessor() {

			@Override
			public void processFile(ContentItem inContent, User inUser) {
				Page page = bench.getPageManager().getPage(inContent.getPath());
				ImportFile file = new ImportFile();
				file.setParser(new CSVReader(page.getReader(), ',', '"'));
				try {
					file.read(page.getReader());
					Row row;
					String isolator;
					String audio;
					while ((row = file.getNextRow()) != null) {
						String path = inContent.getPath();
						String filename = inContent.getName();
						// The file name chooses the isolator value; rows of any other CSV are read
						// but skipped.
						if ("TimeWindowIsolator.csv".equals(filename)) {
							isolator = "timewindow";
						}
						else if ("TimeWindowStats.csv".equals(filename)) {
							isolator = "canonical";
						}
						else if ("IsolationForestWindowIsolator.csv".equals(filename)) {
							isolator = "isolationforest";
						}
						else {
							continue;
						}
						// The beam id is the first path segment starting with beam_, so
						// .../dsp/beam_3/TimeWindowIsolator.csv gives beam_3; files with no such
						// segment are skipped.
						String[] parts = path.split("/");
						String beamId = null;
						for (int i = 0; i < parts.length; i++) {
							if (parts[i].startsWith("beam_")) {
								beamId = parts[i];
								break;
							}
						}
						if (beamId == null) {
							continue;
						}
						// window_id is required; rows without it are not indexed.
						String windowId = row.get("window_id");
						if (windowId == null) {
							continue;
						}
						
						Data d = windows.createNewData();
						d.setProperty("window_id", windowId);
						d.setProperty("beam_id", beamId);
						d.setProperty("isolator", isolator);

						d.setProperty("state", row.get("state"));
						d.setProperty("start_chunk", row.get("start_chunk"));
						d.setProperty("end_chunk", row.get("end_chunk"));
						d.setProperty("duration_chunks", row.get("duration_chunks"));
						d.setProperty("num_chunks", row.get("num_chunks"));

						d.setProperty("start_t", row.get("start_t"));
						d.setProperty("end_t", row.get("end_t"));
						d.setProperty("duration_sec", row.get("duration_sec"));

						// audio stats
						d.setProperty("rms_mean", row.get("rms_mean"));
						d.setProperty("rms_var", row.get("rms_var"));
						d.setProperty("rms_min", row.get("rms_min"));
						d.setProperty("rms_max", row.get("rms_max"));

						d.setProperty("centroid_mean", row.get("centroid_mean"));
						d.setProperty("centroid_var", row.get("centroid_var"));

						// Only timewindow rows get an audio_path, built with the same file-name
						// pattern DspAudioGenerator looks for, placed in the CSV's own folder.
						if ("timewindow".equals(isolator)) {
							String start = row.get("start_chunk");
							String end = row.get("end_chunk");

							audio = "timewindow_" + beamId + "_" + start + "_" + end + ".flac";
							d.setProperty("audio_path", page.getParentPath() + "/" + audio);
						}
						tosave.add(d);
						// Records are saved in batches once more than 1000 are pending, which
						// keeps memory bounded on large folders.
						if (tosave.size() > 1000) {
							windows.saveAllData(tosave, inUser);
							tosave.clear();
						}
						incrementCount();
					}
				}
				catch (Exception e) {
					throw new OpenEditException(e);
				}
			}
		};
		// The walk is recursive from the catalog's dsp folder and only visits files matching
		// *.csv.
		processor.setRecursive(true);
		processor.setRootPath(datapath);
		processor.setPageManager(bench.getPageManager());
		processor.setIncludeMatches("*.csv");
		processor.process();

		// Saves whatever is left after the last full batch; it runs after process has returned.
		windows.saveAllData(tosave, null);

	}

	/**
	 * Every command goes to one endpoint, the dsp-url setting followed by /dispatch, and the
	 * command name inside the JSON selects the action.
	 */
	public String getBaseUrl() {
		return getTestBench().get("dsp-url") + "/dispatch";
	}

	/**
	 * Any failure, including an unreachable service, yields an empty JSON object instead of an
	 * exception.
	 */
	public JSONObject getStatus() {
		try {
			JSONObject command = new JSONObject();
			command.put("command", "SensorModule.status");
			return postJsonBlocking(command);
		}
		catch (Exception e) {
			return new JSONObject();
		}
	}

	/**
	 * Sends the payload synchronously and returns the parsed JSON object from the response body;
	 * the response is closed by try-with-resources.
	 */
	public JSONObject postJsonBlocking(JSONObject payload) {
		String url = getBaseUrl();
		RequestBody body = RequestBody.create(payload.toJSONString(), MediaType.parse("application/json; charset=utf-8"));

		Request req = new Request.Builder().url(url).header("Content-Type", "application/json").post(body).build();

		try (Response resp = getTestBench().getHttpClient().newCall(req).execute()) {
			// A non-2xx status becomes an exception holding the status code and any body text.
			if (!resp.isSuccessful()) {
				String error = resp.body() != null ? resp.body().string() : "";
				throw new OpenEditException("HTTP " + resp.code() + " " + error);
			}

			JSONParser parser = new JSONParser();
			return (JSONObject) parser.parse(resp.body().charStream());
		}
		catch (Exception e) {
			throw new OpenEditException("Blocking call failed: " + payload, e);
		}
	}

	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;
	}

	/**
	 * The bench is looked up once by catalog id and then cached in the field.
	 */
	public TestBench getTestBench() {
		if (fieldTestBench == null) {
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	@Override
	public String getCatalogId() {
		return fieldCatalogId;
	}

	@Override
	public void setCatalogId(String inCatalogId) {
		fieldCatalogId = inCatalogId;
	}

	// ------------------------------------------------------------------
	// Receive a single window event
	// ------------------------------------------------------------------
	public void trackWindowEvent(JSONObject inPayload) {

		// Stores one window event as a new dspwindow record and then fires it as a bench frame
		// event.
		TestBench bench = getTestBench();
		Searcher windows = bench.getSearcher("dspwindow");

		String windowId = (String) inPayload.get("window_id");
		String eventType = (String) inPayload.get("event");
		String source = (String) inPayload.get("source");

		String isolator = (String) inPayload.get("isolator");
		// Events that name no isolator are stored as timewindow.
		if (isolator == null) {
			isolator = "timewindow";
		}


		JSONObject data = (JSONObject) inPayload.get("data");

		// If no data payload exists, something is wrong
		if (data == null) {
			throw new IllegalArgumentException("Missing data payload for window " + windowId);
		}

		// A new record is created for every event, so repeated events for one window_id produce
		// separate records.
		Data window = windows.createNewData();

		// Identity fields
		window.setProperty("window_id", windowId);

		// Time this event was recorded
		window.setValue("date", new Date());
		window.setProperty("isolator", isolator);

		// Source / beam selection (optional)
		if (source != null) {
			window.setProperty("beam_id", source);
		}

		// Every non-null entry of data is stored as a string property, and a key such as window_id
		// or isolator replaces the identity value set above.
		for (Object k : data.keySet()) {
			String key = (String) k;
			Object val = data.get(key);
			if (val != null) {
				window.setProperty(key, String.valueOf(val));
			}
		}

		// State override
		window.setProperty("state", eventType.toLowerCase());

		// By now state holds the lowercased event type, which replaces any state key copied from
		// data.
		windows.saveData(window, null);
		// The frame event is fired only after the record is saved, so listeners can find it by
		// search.
		bench.fireFrameEvent(null, eventType, window, "dspaudio");
	}

	/**
	 * Asks the DSP service to start a run and returns its reply; HTTP or parse failures propagate
	 * as exceptions.
	 */
	public JSONObject startRun() {

		JSONObject command = new JSONObject();
		command.put("command", "SensorModule.startRun");
		return postJsonBlocking(command);

	}



	/**
	 * Requests one spectrogram PNG per isolationforest window, in start_chunk order, named by the
	 * record id under /forensics/spectrograms.
	 */
	public void generateWindowSpectorgrams(WebPageRequest inReq) {

		TestBench bench = getTestBench();

		// 1. Query windows
		HitTracker windows = bench.query("dspwindow").exact("isolator", "isolationforest").sort("start_chunk").search();
		// Without the dsp-audio-url setting, the audio URL falls back to a fixed localhost
		// address.
		String audioroot = bench.get("dsp-audio-url");
		if (audioroot == null)
		{
			audioroot = "http://localhost:8080/elneno/frames/dsp/viewer/audio/window.flac";
		}

		for (Iterator iterator = windows.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();

			String beam = hit.get("beam_id");
			String startT = hit.get("start_t");
			String endT = hit.get("end_t");

			// Windows lacking a beam or either time bound are skipped, since the audio URL needs
			// all three.
			if (beam == null || startT == null || endT == null) {
				continue;
			}
            // Build audio extraction URL
            String audioUrl = audioroot +
                                "?beam=" + beam +
                                "&start_s=" + startT +
                                "&end_s=" + endT;

            String audioKey = startT.replace('.', '_') + "_" + endT.replace('.', '_');

            // The beam, start_s and end_s parameters match those DspAudioGenerator reads in
            // seconds mode.
            JSONObject command = new JSONObject();
            command.put("command", "SensorModule.generate_spectrogram");
            command.put("audio_url", audioUrl);
            command.put("output_path", "/forensics/spectrograms/"+hit.getId()+".png");
            command.put("n_fft", 4096);
            command.put("beam_id", beam);

            // A failure for one window is logged and the loop moves on to the next.
            try {
                JSONObject resp = postJsonBlocking(command);
                if (!"success".equals(resp.get("status"))) {
                	log.error("Spectrogram failed for " + hit.getId() + ": " + resp.get("error"));
                }
            }
            catch (Exception e) {
            	log.error("Spectrogram dispatch failed for " + hit.getId(), e);
            }
        }
    }

	/**
	 * Clusters the isolationforest windows of the requested beam on RMS and spectral centroid
	 * statistics and writes each returned cluster id back onto its window.
	 */
	public void generateWindowClusters(WebPageRequest inReq) {

		TestBench bench = getTestBench();
		Searcher windows = bench.getSearcher("dspwindow");

		// 1. Build payload from the windows of the requested beam
		String beam = inReq.findValue("beam");
		HitTracker hits = windows.query().exact("isolator", "isolationforest").exact("beam_id", beam).sort("start_chunk").search();

		List<JSONObject> payloadWindows = new ArrayList();

		for (Iterator iterator = hits.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
			// Only windows carrying all four statistics and start_t are sent.
			if (hit.get("rms_mean") == null || hit.get("rms_var") == null || hit.get("centroid_mean") == null || hit.get("centroid_var") == null || hit.get("start_t") == null) {
				continue; // skip incomplete rows
			}
			JSONObject w = new JSONObject();
			w.put("window_id", hit.get("window_id"));
			w.put("start_t", hit.get("start_t"));
			w.put("rms_mean", hit.get("rms_mean"));
			w.put("rms_var", hit.get("rms_var"));
			w.put("centroid_mean", hit.get("centroid_mean"));
			w.put("centroid_var", hit.get("centroid_var"));

			payloadWindows.add(w);
		}

		// When nothing qualifies, the service is not called and no record changes.
		if (payloadWindows.isEmpty()) {
			log.warn("No valid windows found for clustering");
			return;
		}

		// 2. Build request
		JSONObject command = new JSONObject();
		command.put("command", "SensorModule.cluster_windows");
		command.put("windows", payloadWindows);
		// Three clusters are requested, with plots written under /forensics/kmeans.
		command.put("k", 3);
		command.put("make_plots", true);
		command.put("plot_dir", "/forensics/kmeans");
		command.put("beam_id", beam);

		// 3. Dispatch
		JSONObject resp = postJsonBlocking(command);

		// A reply whose status is not success stops the method before any window is updated.
		if (!"success".equals(resp.get("status"))) {
			throw new OpenEditException("Cluster generation failed: " + resp.get("error"));
		}
		// 4. Extract clusters
		JSONObject clusters = (JSONObject) resp.get("clusters");

		// 5. Persist cluster values onto the windows
		for (Iterator it = clusters.keySet().iterator(); it.hasNext();) {
			// The clusters object is keyed by window_id, with the cluster id as its value.
			String windowId = (String) it.next();
			Object clusterVal = clusters.get(windowId);

			// Each window is looked up again by isolator, beam and window_id; ids with no matching
			// record are passed over.
			Data w = (Data) windows.query().exact("isolator", "isolationforest").exact("beam_id", beam).exact("window_id", windowId).searchOne();
			if (w != null) {
				w.setProperty("cluster", String.valueOf(clusterVal));
				windows.saveData(w, null);
			}
		}

		// The count logged is the number of ids returned, which can exceed the number of records
		// actually updated.
		log.info("Cluster generation complete. Windows updated: " + clusters.size());
	}
	
	/**
	 * Sends a fixed PerceptionModule.process command with one image URL and a 224×224×3 uint8 HWC
	 * input contract, and returns the service's reply.
	 */
	public JSONObject runPipeline(WebPageRequest inReq) {

		JSONObject command = new JSONObject();

	    command.put("command", "PerceptionModule.process");
	    command.put("source", "default");

	    JSONArray items = new JSONArray();

	    JSONObject item = new JSONObject();
	    item.put("url", "http://localhost:8080/bear.jpeg");

	    JSONObject contract = new JSONObject();
	    JSONArray shape = new JSONArray();
	    shape.add(224);
	    shape.add(224);
	    shape.add(3);

	    contract.put("shape", shape);
	    contract.put("layout", "hwc");
	    contract.put("dtype", "uint8");

	    item.put("contract", contract);

	    items.add(item);
	    command.put("items", items);

	    // dispatch
	    return postJsonBlocking(command);
    }


}
