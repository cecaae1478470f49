/*
 * Stand-in for the places service (Nearby Search and Place Details JSON), used in tests and by a person trying the
 * sponsor report where the real service can't be had. It binds 127.0.0.1 on a given port (0 picks a free one) and
 * answers from the places in a JSON file (a list of places, each with place_id, name, types, vicinity,
 * geometry.location {lat, lng}, website and formatted_phone_number), read when it starts. Every request needs a
 * key (else REQUEST_DENIED).
 *   GET /maps/api/place/nearbysearch/json?location=lat,lng&radius=metres&keyword=words gives the places within the
 *   radius whose name, types or vicinity hold every word, nearest first, a page at a time (without website and
 *   phone); while more follow, next_page_token asks for the next page (?pagetoken=..).
 *   GET /maps/api/place/details/json?place_id=..&fields=a,b gives "result" with those fields of the place.
 * A person starts it with
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.places.PlacesStandInServer -Dexec.args="8095 places.json"
 * (a third argument sets the page size, 20 by default) and sets the bench setting places-url to the printed URL.
 */
package stubs.places;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.llm.LlmStandInServer;

public class PlacesStandInServer implements Closeable
{
	public static final String PATH = "/maps/api/place/";

	protected HttpServer fieldServer;
	protected List<JSONObject> fieldPlaces;
	protected int fieldPageSize;
	/** The places still to come after a page, by its next_page_token. */
	protected Map<String, List<JSONObject>> fieldPending = new ConcurrentHashMap<String, List<JSONObject>>();

	public static PlacesStandInServer start(int inPort, Path inPlaces, int inPageSize) throws IOException
	{
		PlacesStandInServer server = new PlacesStandInServer();
		server.fieldPlaces = (List<JSONObject>) JSONValue.parse(Files.readString(inPlaces));
		server.fieldPageSize = inPageSize;
		server.fieldServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), inPort), 0);
		server.fieldServer.createContext(PATH, server::dispatch);
		server.fieldServer.start();
		return server;
	}

	public static void main(String[] inArgs) throws Exception
	{
		PlacesStandInServer server = start(Integer.parseInt(inArgs[0].trim()), Path.of(inArgs[1]), inArgs.length > 2 ? Integer.parseInt(inArgs[2].trim()) : 20);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("Places stand-in listening on " + server.getUrl());
		System.out.flush();
		new CountDownLatch(1).await();
	}

	/** The service root, for the bench setting places-url. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + fieldServer.getAddress().getPort() + "/maps/api/place";
	}

	public void close()
	{
		fieldServer.stop(0);
	}

	protected void dispatch(HttpExchange inExchange) throws IOException
	{
		try
		{
			Map<String, String> params = LlmStandInServer.formParams(inExchange.getRequestURI().getRawQuery());
			String route = inExchange.getRequestURI().getPath().substring(PATH.length());
			JSONObject reply;
			// Any key that is not blank is accepted here, unlike the places service, which rejects
			// a key it did not issue.
			if (params.get("key") == null || params.get("key").isBlank())
			{
				reply = status("REQUEST_DENIED", "You must use an API key to authenticate each request.");
			}
			else if (route.equals("nearbysearch/json"))
			{
				reply = nearby(params);
			}
			else if (route.equals("details/json"))
			{
				reply = details(params);
			}
			else
			{
				LlmStandInServer.sendJson(inExchange, 404, status("NOT_FOUND", route));
				return;
			}
			LlmStandInServer.sendJson(inExchange, 200, reply);
		}
		finally
		{
			inExchange.close();
		}
	}

	protected JSONObject nearby(Map<String, String> inParams)
	{
		List<JSONObject> found;
		if (inParams.get("pagetoken") != null)
		{
			found = fieldPending.remove(inParams.get("pagetoken"));
			if (found == null)
			{
				return status("INVALID_REQUEST", "Unknown page token");
			}
		}
		else
		{
			String[] location = inParams.getOrDefault("location", "").split(",");
			if (location.length != 2 || inParams.get("radius") == null)
			{
				return status("INVALID_REQUEST", "location and radius are required");
			}
			double lat = Double.parseDouble(location[0].trim());
			double lng = Double.parseDouble(location[1].trim());
			double radius = Double.parseDouble(inParams.get("radius"));
			String[] words = inParams.getOrDefault("keyword", "").toLowerCase().split("\\s+");
			Map<JSONObject, Double> distances = new HashMap<JSONObject, Double>();
			for (JSONObject place : fieldPlaces)
			{
				Map at = (Map) ((Map) place.get("geometry")).get("location");
				double distance = metres(lat, lng, ((Number) at.get("lat")).doubleValue(), ((Number) at.get("lng")).doubleValue());
				String text = (place.get("name") + " " + place.get("types") + " " + place.get("vicinity")).toLowerCase();
				boolean matches = true;
				for (String word : words)
				{
					matches &= text.contains(word);
				}
				if (matches && distance <= radius)
				{
					distances.put(place, distance);
				}
			}
			found = new ArrayList<JSONObject>(distances.keySet());
			found.sort(Comparator.comparing(distances::get));
		}
		JSONArray results = new JSONArray();
		for (JSONObject place : found.subList(0, Math.min(fieldPageSize, found.size())))
		{
			JSONObject result = new JSONObject(place);
			result.remove("website");
			result.remove("formatted_phone_number");
			results.add(result);
		}
		JSONObject reply = status(results.isEmpty() ? "ZERO_RESULTS" : "OK", null);
		reply.put("results", results);
		if (found.size() > fieldPageSize)
		{
			// This token works at once and only once, and pages go on with no cap. The places
			// service takes a moment before a token is valid and gives at most 60 results.
			String token = UUID.randomUUID().toString();
			fieldPending.put(token, new ArrayList<JSONObject>(found.subList(fieldPageSize, found.size())));
			reply.put("next_page_token", token);
		}
		return reply;
	}

	protected JSONObject details(Map<String, String> inParams)
	{
		for (JSONObject place : fieldPlaces)
		{
			if (place.get("place_id").equals(inParams.get("place_id")))
			{
				JSONObject result = new JSONObject(place);
				if (inParams.get("fields") != null)
				{
					result.keySet().retainAll(List.of(inParams.get("fields").split(",")));
				}
				JSONObject reply = status("OK", null);
				reply.put("result", result);
				return reply;
			}
		}
		return status("NOT_FOUND", "No place " + inParams.get("place_id"));
	}

	/** Great-circle distance in metres. */
	protected double metres(double inLat1, double inLng1, double inLat2, double inLng2)
	{
		double dlat = Math.toRadians(inLat2 - inLat1);
		double dlng = Math.toRadians(inLng2 - inLng1);
		double a = Math.pow(Math.sin(dlat / 2), 2) + Math.cos(Math.toRadians(inLat1)) * Math.cos(Math.toRadians(inLat2)) * Math.pow(Math.sin(dlng / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	protected JSONObject status(String inStatus, String inMessage)
	{
		JSONObject reply = new JSONObject();
		reply.put("status", inStatus);
		if (inMessage != null)
		{
			reply.put("error_message", inMessage);
		}
		return reply;
	}
}
