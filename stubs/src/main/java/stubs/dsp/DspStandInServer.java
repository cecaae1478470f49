/*
 * Stand-in for the acoustic sensor service (a device's control server, which can't be had), used in tests and by
 * a person trying the DSP pages. It binds 127.0.0.1 on a given port (0 picks a free one) and answers
 * POST /dispatch {"command":...} from what it is sent:
 *   SensorModule.status               the run state: {"status":"idle"|"running","run":n,"spectrograms":[paths]}
 *   SensorModule.startRun             starts the next run: {"status":"started","run":n}
 *   SensorModule.generate_spectrogram fetches audio_url and writes its spectrogram (sox, n_fft/2+1 bins, at most
 *                                     1025) as a PNG at output_path under the stand-in's folder
 *   SensorModule.cluster_windows      k-means (k clusters) over the windows' rms_mean, rms_var, centroid_mean and
 *                                     centroid_var, each scaled to unit variance: {"status":"success","clusters":
 *                                     {window_id:n}}, clusters numbered in the order the windows come
 *   PerceptionModule.process          for each item, the tensor its contract describes: {"status":"success",
 *                                     "results":[{url,shape,layout,dtype,size}]}
 * Anything else gets 400 {"status":"error","error":...}. A person starts it with
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.dsp.DspStandInServer -Dexec.args="8092 target/dsp"
 * and sets the bench setting dsp-url to the printed address.
 */
package stubs.dsp;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class DspStandInServer implements Closeable
{
	protected static final String[] FEATURES = { "rms_mean", "rms_var", "centroid_mean", "centroid_var" };
	protected HttpServer fieldServer;
	protected File fieldFolder;
	protected int fieldRun;
	protected JSONArray fieldSpectrograms = new JSONArray();

	/** Starts the stand-in on 127.0.0.1:inPort (0 = a free port); spectrograms are written under inFolder. */
	public static DspStandInServer start(int inPort, File inFolder) throws IOException
	{
		DspStandInServer server = new DspStandInServer();
		server.fieldFolder = inFolder;
		server.fieldServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), inPort), 0);
		server.fieldServer.createContext("/dispatch", server::handle);
		server.fieldServer.start();
		return server;
	}

	public static void main(String[] inArgs) throws Exception
	{
		DspStandInServer server = start(inArgs.length > 0 ? Integer.parseInt(inArgs[0]) : 0, new File(inArgs.length > 1 ? inArgs[1] : "target/dsp"));
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("DSP sensor stand-in listening on " + server.getBaseUrl());
		new CountDownLatch(1).await();
	}

	/** The address to set as the bench setting dsp-url. */
	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + fieldServer.getAddress().getPort();
	}

	public void close()
	{
		fieldServer.stop(0);
	}

	protected void handle(HttpExchange inExchange) throws IOException
	{
		JSONObject reply;
		int code = 200;
		try (InputStreamReader in = new InputStreamReader(inExchange.getRequestBody(), StandardCharsets.UTF_8))
		{
			reply = dispatch((JSONObject) new JSONParser().parse(in));
		}
		catch (Exception ex)
		{
			code = 400;
			reply = error(String.valueOf(ex.getMessage()));
		}
		byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
		inExchange.getResponseHeaders().set("Content-Type", "application/json");
		inExchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = inExchange.getResponseBody())
		{
			out.write(body);
		}
	}

	protected synchronized JSONObject dispatch(JSONObject inCommand) throws Exception
	{
		String command = (String) inCommand.get("command");
		JSONObject reply = new JSONObject();
		if ("SensorModule.status".equals(command))
		{
			reply.put("status", fieldRun == 0 ? "idle" : "running");
			reply.put("run", fieldRun);
			reply.put("spectrograms", fieldSpectrograms);
		}
		else if ("SensorModule.startRun".equals(command))
		{
			fieldRun++;
			reply.put("status", "started");
			reply.put("run", fieldRun);
		}
		else if ("SensorModule.generate_spectrogram".equals(command))
		{
			return spectrogram(inCommand);
		}
		else if ("SensorModule.cluster_windows".equals(command))
		{
			reply.put("status", "success");
			reply.put("clusters", cluster((List) inCommand.get("windows"), ((Number) inCommand.get("k")).intValue()));
		}
		else if ("PerceptionModule.process".equals(command))
		{
			reply.put("status", "success");
			reply.put("source", inCommand.get("source"));
			reply.put("results", perceive((List) inCommand.get("items")));
		}
		else
		{
			throw new IllegalArgumentException("unknown command " + command);
		}
		return reply;
	}

	protected JSONObject spectrogram(JSONObject inCommand) throws Exception
	{
		HttpResponse<byte[]> audio = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create((String) inCommand.get("audio_url"))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		if (audio.statusCode() != 200)
		{
			return error("audio_url answered " + audio.statusCode() + ": " + new String(audio.body(), StandardCharsets.UTF_8));
		}
		Path input = Files.createTempFile("dsp-audio", ".flac");
		try
		{
			Files.write(input, audio.body());
			File output = new File(fieldFolder, (String) inCommand.get("output_path"));
			output.getParentFile().mkdirs();
			int bins = Math.min(((Number) inCommand.get("n_fft")).intValue() / 2 + 1, 1025);
			Process sox = new ProcessBuilder("sox", input.toString(), "-n", "spectrogram", "-y", String.valueOf(bins), "-t",
					String.valueOf(inCommand.get("beam_id")), "-o", output.getAbsolutePath()).redirectErrorStream(true).start();
			String said;
			try (InputStream in = sox.getInputStream())
			{
				said = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (sox.waitFor() != 0)
			{
				return error("sox: " + said.trim());
			}
			fieldSpectrograms.add(inCommand.get("output_path"));
			JSONObject reply = new JSONObject();
			reply.put("status", "success");
			reply.put("output_path", inCommand.get("output_path"));
			return reply;
		}
		finally
		{
			Files.deleteIfExists(input);
		}
	}

	/** k-means over the scaled features; the first centre is the first window, each next one the farthest from those chosen. */
	protected JSONObject cluster(List inWindows, int inK)
	{
		int n = inWindows.size();
		double[][] points = new double[n][FEATURES.length];
		for (int f = 0; f < FEATURES.length; f++)
		{
			double sum = 0, squares = 0;
			for (int i = 0; i < n; i++)
			{
				points[i][f] = Double.parseDouble(String.valueOf(((Map) inWindows.get(i)).get(FEATURES[f])));
				sum += points[i][f];
				squares += points[i][f] * points[i][f];
			}
			double mean = sum / n;
			double sd = Math.sqrt(Math.max(squares / n - mean * mean, 0));
			for (int i = 0; i < n; i++)
			{
				points[i][f] = sd == 0 ? 0 : (points[i][f] - mean) / sd;
			}
		}
		int k = Math.min(inK, n);
		List<double[]> centres = new ArrayList<double[]>();
		centres.add(points[0].clone());
		while (centres.size() < k)
		{
			int far = 0;
			for (int i = 1; i < n; i++)
			{
				far = distance(points[i], centres, nearest(points[i], centres)) > distance(points[far], centres, nearest(points[far], centres)) ? i : far;
			}
			centres.add(points[far].clone());
		}
		int[] assigned = new int[n];
		for (int round = 0; round < 100; round++)
		{
			boolean moved = false;
			for (int i = 0; i < n; i++)
			{
				int c = nearest(points[i], centres);
				moved |= c != assigned[i];
				assigned[i] = c;
			}
			for (int c = 0; c < k; c++)
			{
				double[] centre = new double[FEATURES.length];
				int members = 0;
				for (int i = 0; i < n; i++)
				{
					if (assigned[i] == c)
					{
						members++;
						for (int f = 0; f < FEATURES.length; f++)
						{
							centre[f] += points[i][f];
						}
					}
				}
				for (int f = 0; members > 0 && f < FEATURES.length; f++)
				{
					centres.get(c)[f] = centre[f] / members;
				}
			}
			if (!moved && round > 0)
			{
				break;
			}
		}
		JSONObject clusters = new JSONObject();
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
		{
			if (!order.contains(assigned[i]))
			{
				order.add(assigned[i]);
			}
			clusters.put(String.valueOf(((Map) inWindows.get(i)).get("window_id")), order.indexOf(assigned[i]));
		}
		return clusters;
	}

	protected int nearest(double[] inPoint, List<double[]> inCentres)
	{
		int best = 0;
		for (int c = 1; c < inCentres.size(); c++)
		{
			best = distance(inPoint, inCentres, c) < distance(inPoint, inCentres, best) ? c : best;
		}
		return best;
	}

	protected double distance(double[] inPoint, List<double[]> inCentres, int inCentre)
	{
		double sum = 0;
		for (int f = 0; f < inPoint.length; f++)
		{
			sum += Math.pow(inPoint[f] - inCentres.get(inCentre)[f], 2);
		}
		return sum;
	}

	protected JSONArray perceive(List inItems)
	{
		JSONArray results = new JSONArray();
		for (Object each : inItems)
		{
			Map item = (Map) each;
			Map contract = (Map) item.get("contract");
			long size = 1;
			for (Object dimension : (List) contract.get("shape"))
			{
				size *= ((Number) dimension).longValue();
			}
			JSONObject result = new JSONObject();
			result.put("url", item.get("url"));
			result.put("shape", contract.get("shape"));
			result.put("layout", contract.get("layout"));
			result.put("dtype", contract.get("dtype"));
			result.put("size", size);
			results.add(result);
		}
		return results;
	}

	protected JSONObject error(String inMessage)
	{
		JSONObject reply = new JSONObject();
		reply.put("status", "error");
		reply.put("error", inMessage);
		return reply;
	}
}
