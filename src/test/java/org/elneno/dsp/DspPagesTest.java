/*
 * Starts one BenchSite in a temp folder, writes three window CSVs and two FLAC clips into beam_1's
 * dsp folder, then starts the DspStandInServer and saves both service URLs as settings. The index
 * page is rebuilt before each test. The tests then check the index order, the telemetry and
 * window-event posts, the sensor commands, and audio clips cut across windows.
 */
package org.elneno.dsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.elneno.testbench.BenchSite;
import org.elneno.websocket.BenchConnection;
import org.elneno.websocket.BenchServer;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.dsp.DspStandInServer;

/** The DSP pages over window CSVs and audio the test makes, with the sensor service stand-in. */
class DspPagesTest
{
	/**
	 * Column header shared by every CSV written below; each row follows this column order.
	 */
	static final String HEADER = "window_id,state,start_chunk,end_chunk,start_t,end_t,rms_mean,rms_var,centroid_mean,centroid_var\n";

	@TempDir
	static Path folder;
	static BenchSite site;
	static DspStandInServer sensor;
	String index;

	@BeforeAll
	static void start() throws Exception
	{
		site = BenchSite.start(folder);
		Path beam = Files.createDirectories(site.webapp().resolve("WEB-INF/data/elneno/system/dsp/beam_1"));
		Files.writeString(beam.resolve("TimeWindowIsolator.csv"), HEADER + "w0,active,0,11,0.0,1.024,0.2,0.01,440,5\nw1,active,12,23,1.024,2.048,0.5,0.02,880,9\n");
		Files.writeString(beam.resolve("IsolationForestWindowIsolator.csv"), HEADER + "f0,anomaly,2,9,0.2,0.8,0.21,0.011,445,5\n"
				+ "f1,anomaly,14,20,1.2,1.7,0.52,0.021,870,9\nf2,anomaly,5,18,0.5,1.5,0.9,0.09,2000,40\nf3,anomaly,3,6,0.3,0.5,0.2,0.012,450,6\n");
		// notes.csv has the same header but stays out of the index, which the order check below
		// shows lists only the isolator files.
		Files.writeString(beam.resolve("notes.csv"), HEADER + "n0,active,0,1,0,0.1,0,0,0,0\n");
		// Each clip is named after its chunk range and has its own tone, 440 or 880 Hz; sox must
		// be installed.
		for (String[] window : new String[][] { { "0_11", "440" }, { "12_23", "880" } })
		{
			// 12 chunks of 4096 samples at 48 kHz
			run("sox", "-n", "-r", "48000", "-c", "1", beam.resolve("timewindow_beam_1_" + window[0] + ".flac").toString(), "synth", "49152s", "sine", window[1]);
		}
		sensor = DspStandInServer.start(0, folder.resolve("sensor").toFile());
		site.bench().saveSetting("dsp-url", sensor.getBaseUrl());
		// Built from a request, so the URL carries the site's own host and port for its
		// window.flac page.
		site.bench().saveSetting("dsp-audio-url", site.request("/elneno/frames/dsp/viewer/audio/window.flac").build().uri().toString());
	}

	@AfterAll
	static void stop()
	{
		sensor.close();
		site.close();
	}

	@BeforeEach
	void buildIndex() throws Exception
	{
		index = site.get("/elneno/frames/dsp/buildindex.html");
	}

	static String run(String... inCommand) throws Exception
	{
		// Merging stderr into the output lets the failure message, and the stat check below, see
		// everything the command printed.
		Process process = new ProcessBuilder(inCommand).redirectErrorStream(true).start();
		String said = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), said);
		return said;
	}

	/** Window id to the rest of its line on a page that lists windows. */
	static Map<String, String> windows(String inPage)
	{
		Map<String, String> windows = new HashMap<String, String>();
		for (String line : inPage.trim().split("\n"))
		{
			// Splits at the first space only, so "w1 beam_1 timewindow ..." maps w1 to the rest of
			// the line, and a line with no space maps to an empty string.
			String[] parts = line.trim().split(" ", 2);
			windows.put(parts[0], parts.length > 1 ? parts[1] : "");
		}
		return windows;
	}

	@Test
	void theIndexHoldsTheWindowsOfTheKnownCsvsInChunkOrder()
	{
		List<String> order = new ArrayList<String>();
		for (String line : index.trim().split("\n"))
		{
			order.add(line.split(" ")[0]);
		}
		// The first token, 6, equals the number of windows in the two known CSVs; the windows then
		// run by start chunk: w0 0, f0 2, f3 3, f2 5, w1 12, f1 14.
		assertEquals(List.of("6", "w0", "f0", "f3", "f2", "w1", "f1"), order);
		assertTrue(windows(index).get("w1").startsWith("beam_1 timewindow chunks 12-23 state active"));
		assertTrue(windows(index).get("w1").endsWith("audio /WEB-INF/data/elneno/system/dsp/beam_1/timewindow_beam_1_12_23.flac"));
		assertTrue(windows(index).get("f2").startsWith("beam_1 isolationforest chunks 5-18"));
	}

	@Test
	void telemetryIsBroadcastAndAWindowEventIsSavedAndFired() throws Exception
	{
		List<JSONObject> got = new ArrayList<JSONObject>();
		// A connection with no socket, with its user and session id set in an initializer, records
		// what the hub sends instead of writing it out.
		BenchConnection listener = new BenchConnection()
		{
			{
				fieldUserId = "ann";
				fieldSessionId = "s1";
			}

			public synchronized void sendMessage(JSONObject inMessage)
			{
				got.add(inMessage);
			}
		};
		BenchServer hub = site.bench().getBenchServer();
		hub.addConnection(listener);
		String page = post("/elneno/frames/dsp/telemetry.html", "{\"data\":[{\"rms\":0.4},{\"rms\":0.1}]}");
		// Removed right after the post, so this listener does not stay on the shared hub for later
		// tests.
		hub.removeConnection(listener);
		assertEquals("broadcast 2 readings to 1 users", page.trim());
		assertEquals("dsp.telemetry.batch", got.get(0).get("command"));
		assertEquals("[{\"rms\":0.4},{\"rms\":0.1}]", String.valueOf(got.get(0).get("data")));

		page = post("/elneno/frames/dsp/windowevent.html", "{\"window_id\":\"live7\",\"event\":\"OPENED\",\"source\":\"beam_2\",\"data\":{\"start_chunk\":30}}");
		assertEquals("saved window live7 beam beam_2 isolator timewindow state opened", page.trim());
		assertTrue(site.events.contains("dspaudio:OPENED"), String.valueOf(site.events));
	}

	String post(String inPath, String inJson) throws Exception
	{
		return site.send(BenchSite.newBrowser(), site.request(inPath).header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(inJson))).body();
	}

	@Test
	void sensorCommandsGoToTheSensorService() throws Exception
	{
		assertTrue(site.get("/elneno/frames/dsp/index.html").contains("\"status\":\"idle\""));
		assertTrue(site.get("/elneno/frames/dsp/start.html").contains("\"status\":\"running\""));

		site.get("/elneno/frames/dsp/spectrograms.html");
		List<Path> images;
		// The sensor server was started with sensor/ under the temp folder, so its images can be
		// listed here.
		try (Stream<Path> files = Files.list(folder.resolve("sensor/forensics/spectrograms")))
		{
			images = files.toList();
		}
		assertEquals(4, images.size(), "one spectrogram for each isolation forest window of beam_1");
		// A PNG file starts with byte 0x89 followed by PNG; ISO-8859-1 maps each byte to one char,
		// so the first four bytes are compared exactly.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(images.get(0)), 0, 4, StandardCharsets.ISO_8859_1));

		Map<String, String> clustered = windows(site.get("/elneno/frames/dsp/clusters.html?beam=beam_1"));
		// f0 and f3 have nearly the same features and share cluster 0, while f2 (centroid 2000)
		// and f1 (centroid 870) each get a cluster of their own.
		assertTrue(clustered.get("f0").contains(" cluster 0 ") && clustered.get("f3").contains(" cluster 0 "), String.valueOf(clustered));
		assertTrue(clustered.get("f2").contains(" cluster 1 ") && clustered.get("f1").contains(" cluster 2 "), String.valueOf(clustered));

		assertTrue(site.get("/elneno/frames/dsp/pipeline.html").contains("\"size\":150528"));
	}

	@Test
	void anAudioClipJoinsTheWindowsItOverlapsOrSaysWhyNot() throws Exception
	{
		HttpClient client = HttpClient.newHttpClient();
		String audio = "/elneno/frames/dsp/viewer/audio/window.flac?beam=beam_1&";
		HttpResponse<byte[]> clip = client.send(site.request(audio + "start_chunk=0&end_chunk=23").build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, clip.statusCode());
		Path file = Files.write(folder.resolve("clip.flac"), clip.body());
		// Chunks 0 to 23 span both clips of 49152 samples each, so the joined clip must hold 98304
		// samples.
		assertTrue(run("sox", file.toString(), "-n", "stat").matches("(?s).*Samples read:\\s+98304\\s.*"), "both windows, whole");

		HttpResponse<String> late = site.send(client, site.request(audio + "start_s=2&end_s=1"));
		// An end time before the start time is an error (a 500 with the reason in the body), while
		// a range past every window gets a plain message instead.
		assertEquals(500, late.statusCode());
		assertTrue(late.body().contains("End time is before start time"));
		assertTrue(site.get(audio + "start_s=30&end_s=31").contains("No windows overlap request"));
	}
}
