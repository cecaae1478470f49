package org.elneno.geocode;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.CatalogEnabled;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.elneno.testbench.TestBench;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Nearby-places search for the sponsor report: places around "lat,lng" for a keyword within a radius, page by
 * page, and a place's contact details. It calls a places service (Nearby Search and Place Details JSON) at the
 * bench setting places-url with the key in the setting places-key.
 */
public class PositionSearch implements CatalogEnabled
{
	/**
	 * Used when the bench has no places-url setting.
	 */
	public static final String DEFAULT_URL = "https://maps.googleapis.com/maps/api/place";

	protected String fieldCatalogId;
	protected ModuleManager fieldModuleManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public TestBench getTestBench()
	{
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	/** One page of places; a null token asks for the first page. The reply has "results" and, when more follow, "next_page_token". */
	public JSONObject getPositions(String inLatLong, String inKeyword, String inRange, String inPageToken) throws Exception
	{
		HttpUrl.Builder url = url("nearbysearch");
		if (inPageToken != null)
		{
			// The token carries the earlier query, so location, radius and keyword go only with
			// the first page.
			url.addQueryParameter("pagetoken", inPageToken);
		}
		else
		{
			// inLatLong is "lat,lng", for example "40.7,-74.0"; inRange is a radius in meters.
			url.addQueryParameter("location", inLatLong).addQueryParameter("radius", inRange).addQueryParameter("keyword", inKeyword);
		}
		return call(url);
	}

	/** The place's details: "result" with its website and formatted_phone_number. */
	public JSONObject getContactInfo(String inPlaceId) throws Exception
	{
		return call(url("details").addQueryParameter("place_id", inPlaceId).addQueryParameter("fields", "website,formatted_phone_number"));
	}

	protected HttpUrl.Builder url(String inService)
	{
		String base = getTestBench().get("places-url");
		if (base == null)
		{
			base = DEFAULT_URL;
		}
		// A base ending in "/place" with service "details" gives ".../place/details/json", with
		// the key as the first query parameter.
		return HttpUrl.get(base + "/" + inService + "/json").newBuilder().addQueryParameter("key", getTestBench().get("places-key"));
	}

	protected JSONObject call(HttpUrl.Builder inUrl) throws Exception
	{
		Request request = new Request.Builder().url(inUrl.build()).build();
		try (Response response = getTestBench().getHttpClient().newCall(request).execute())
		{
			// The body is parsed before the status check so the service's error_message can go
			// into the exception; a body that is not a JSON object fails here instead.
			JSONObject json = (JSONObject) new JSONParser().parse(response.body().string());
			String status = (String) json.get("status");
			// ZERO_RESULTS is a success with an empty result list; any other status fails, even on
			// HTTP 200.
			if (!response.isSuccessful() || !("OK".equals(status) || "ZERO_RESULTS".equals(status)))
			{
				throw new OpenEditException("Places service answered " + response.code() + " " + status + " " + json.get("error_message"));
			}
			return json;
		}
	}
}
