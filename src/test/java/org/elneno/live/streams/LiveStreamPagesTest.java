/*
 * Runs against a BenchSite with nginx and ffmpeg on the host. streaming.conf is rewritten to free
 * ports, live stream 12 is saved with one enabled and one disabled simulcast, and an ffmpeg
 * listener waits as the enabled target. The pages then start nginx, a five-second test stream is
 * published, and finalize, convert, captions and delete are called in that order, each working on
 * what the one before left. Stream 112's folder checks that work on stream 12 leaves other streams
 * alone.
 */
package org.elneno.live.streams;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.elneno.testbench.BenchSite;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.data.Searcher;

/**
 * Live streams through nginx with the RTMP module: a stream published with ffmpeg's test source is simulcast to an
 * "ffmpeg -listen 1" target until it ends; its HLS is closed, made an asset, indexed for captions and deleted.
 */
class LiveStreamPagesTest
{
	@TempDir
	Path folder;

	/**
	 * Binds port 0 so the OS picks a free port, then closes the socket; the port is only likely
	 * still free when nginx or ffmpeg binds it later.
	 */
	static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	static String ffmpeg(String... inArgs) throws Exception
	{
		ProcessBuilder builder = new ProcessBuilder(inArgs).redirectErrorStream(true);
		// Puts the fixed options in front of the caller's arguments: no stdin, errors-only
		// logging, and -y to overwrite outputs.
		builder.command().addAll(0, List.of("ffmpeg", "-nostdin", "-loglevel", "error", "-y"));
		Process process = builder.start();
		// Reads all output before waitFor, so a full pipe can't block the child; the output is the
		// failure message when the exit code is not 0.
		String said = new String(process.getInputStream().readAllBytes());
		assertEquals(0, process.waitFor(), said);
		return said;
	}

	static double seconds(Path inFile) throws Exception
	{
		Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", inFile.toString()).start();
		// csv=p=0 prints only the bare duration in seconds, which parseDouble reads after trim.
		return Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
	}

	@Test
	void aPublishedStreamIsSimulcastUntilItEndsThenKeptAsAnAssetAndDeleted() throws Exception
	{
		BenchSite site = BenchSite.start(folder);
		String rtmp = String.valueOf(freePort());
		int target = freePort();
		Path conf = site.webapp().resolve("WEB-INF/base/elneno/system/streaming/streaming.conf");
		// Replaces the config's 1936 with the chosen RTMP port, and 8080 with the site's HTTP
		// port, taken from the URI of a request for /.
		Files.writeString(conf, Files.readString(conf).replace("1936", rtmp).replace("8080", String.valueOf(site.request("/").build().uri().getPort())));
		site.bench().saveSetting("rtmp-source", "rtmp://127.0.0.1:" + rtmp + "/src");
		save(site.searcher("livestream"), Map.of("id", "12"), Map.of("id", "112"));
		// Only the enabled row, aimed at the listener's port with key k12, should get the stream;
		// the disabled one names port 1.
		save(site.searcher("simulcasts"), Map.of("livestream", "12", "streamenabled", "true", "url", "rtmp://127.0.0.1:" + target + "/live", "key", "k12"),
				Map.of("livestream", "12", "streamenabled", "false", "url", "rtmp://127.0.0.1:1/live", "key", "off"));
		Path copy = folder.resolve("simulcast.flv");
		// ffmpeg -listen 1 acts as an RTMP server at live/k12, the url plus key, and copies what
		// it receives into simulcast.flv until the sender disconnects.
		Process receiver = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-listen", "1", "-i", "rtmp://127.0.0.1:" + target + "/live/k12", "-c", "copy", copy.toString()).start();
		try
		{
			assertEquals("nginx running: true", site.get("/elneno/streaming/start.html").trim());
			// -re sends at real-time speed and -t 5 stops after five seconds; -g 25 puts a
			// keyframe every second at 25 frames per second.
			ffmpeg("-re", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=25", "-f", "lavfi", "-i", "sine", "-t", "5", "-c:v", "libx264", "-g", "25",
					"-pix_fmt", "yuv420p", "-c:a", "aac", "-f", "flv", "rtmp://127.0.0.1:" + rtmp + "/src/12");
			// The listener exits only when the simulcast sender disconnects, which follows the end
			// of the published stream; 20 s leaves room beyond its 5 s.
			assertTrue(receiver.waitFor(20, TimeUnit.SECONDS), "the stream's end stops the simulcast");
			assertTrue(seconds(copy) > 3, "the simulcast carried the stream");

			Path streams = site.webapp().resolve("streams");
			Files.createDirectories(streams.resolve("112_hi"));
			Files.writeString(streams.resolve("112_hi/index.m3u8"), "#EXTM3U\n");
			// 112_hi gets a playlist without an end tag, which must stay untouched while stream
			// 12's playlist gains #EXT-X-ENDLIST.
			assertEquals("plan 12 streamclosed true asset", site.get("/elneno/streaming/finalize.html?id=12").trim());
			assertTrue(Files.readString(streams.resolve("12_hi/index.m3u8")).endsWith("#EXT-X-ENDLIST\n"));
			assertEquals("#EXTM3U\n", Files.readString(streams.resolve("112_hi/index.m3u8")));

			// convert repeats finalize's line and appends the new asset id, which is taken by
			// removing that prefix.
			String assetid = site.get("/elneno/streaming/convert.html?id=12").trim().replace("plan 12 streamclosed true asset ", "");
			MediaArchive archive = site.bench().getMediaArchive();
			assertTrue(seconds(Path.of(archive.getOriginalContent(archive.getAsset(assetid)).getAbsolutePath())) > 3, "the asset is the stream");
			Data track = site.searcher("videotrack").createNewData();
			track.setValue("assetid", assetid);
			track.setValue("captions", List.of(Map.of("timecodestart", 0, "timecodelength", 1500, "cliplabel", "hello"),
					Map.of("timecodestart", 2000, "timecodelength", 1000, "cliplabel", "world")));
			site.searcher("videotrack").saveData(track);
			((BaseElasticSearcher) site.searcher("videotrack")).clearIndex();
			site.get("/elneno/streaming/captions.html?id=12");
			// The page is called twice: the second output must still end with one marker line per
			// caption (start, +length, label, e.g. 0 +1500 hello) and no duplicates from the first
			// run.
			assertTrue(site.get("/elneno/streaming/captions.html?id=12").endsWith("0 +1500 hello\n2000 +1000 world\n"), "one marker a caption, kept on a rerun");

			// Deleting stream 12 removes its 12_hi folder and reports 112_hi as the only stream
			// left.
			assertTrue(site.get("/elneno/streaming/delete.html?id=12").contains("streams left: [/streams/112_hi]"));
			assertFalse(Files.exists(streams.resolve("12_hi")));
		}
		finally
		{
			// Stops the nginx process started by the start page, before the listener is ended and
			// the site closes.
			site.bench().getLiveStreamManager().stopNginx();
			receiver.destroy();
			site.close();
		}
	}

	/**
	 * Saves each map as one row: its id entry becomes the record id (null when absent), and every
	 * entry, id included, is also set as a field.
	 */
	static void save(Searcher inSearcher, Map<String, String>... inRows)
	{
		for (Map<String, String> row : inRows)
		{
			Data data = inSearcher.createNewData();
			data.setId(row.get("id"));
			row.forEach(data::setValue);
			inSearcher.saveData(data);
		}
	}
}
