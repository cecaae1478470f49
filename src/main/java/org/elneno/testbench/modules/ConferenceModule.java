/*
 * Picks promoted learning groups to show as ads, sends a broadcast through the bench server, and
 * builds sponsor reports from a position search. Ads come from the learningGroup searcher,
 * filtered by promoted=true plus the request's search terms and sorted by ordering. The sponsor
 * report pages through results for each keyword and each linked sponsor category, skipping places
 * already stored under their place_id.
 */
package org.elneno.testbench.modules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.elneno.geocode.PositionSearch;
import org.elneno.testbench.TestBench;

public class ConferenceModule extends BaseTestingModule {

	Random fieldRandom;

	private static final Log log = LogFactory.getLog(ConferenceModule.class);

	/**
	 * Created on first use unless one was set; a seeded Random passed to setRandom makes the ad
	 * choice repeatable.
	 */
	public Random getRandom() {
		if (fieldRandom == null) {
			fieldRandom = new Random();
		}
		return fieldRandom;
	}

	public void setRandom(Random inRandom) {
		fieldRandom = inRandom;
	}

	public void findAd(WebPageRequest inReq) {

		MediaArchive archive = getMediaArchive(inReq);
		Searcher ads = archive.getSearcher("learningGroup");
		HitTracker matches = ads.query().ignoreEmpty().match("promoted", "true").terms(inReq).sort("ordering")
				.search();
		if (matches.size() > 0) {
			// nextInt gives an index from zero to size minus one, so with three matches 0, 1 or 2
			// is chosen with equal chance.
			int random = getRandom().nextInt(matches.size());
			Data ad = (Data) matches.get(random);
			inReq.putPageValue("ad", ad);
			
			String assetid = ad.get("classbanner");
			// When the ad names a banner asset, the asset and its 1500 pixel preview link are
			// published.
			if (assetid != null) {
				Asset target = archive.getAsset(assetid);
				inReq.putPageValue("adasset", target);
				inReq.putPageValue("imageurl", archive.asLinkToPreview(target, "image1500x1500.jpg"));

			}
		}

	}

	public void findAds(WebPageRequest inReq) {

		MediaArchive archive = getMediaArchive(inReq);
		Searcher ads = archive.getSearcher("learningGroup");
		List selections = new ArrayList();
		HitTracker matches = ads.query().ignoreEmpty().match("promoted", "true").sort("ordering").terms(inReq).search();
		String count = inReq.findValue("adcount");
		// adcount defaults to 1 and must be an integer, or parseInt throws NumberFormatException.
		int total = 1;
		if (count != null) {
			total = Integer.parseInt(count);
		}
		for (Iterator iterator = matches.iterator(); iterator.hasNext();) {
			if (matches.size() > 0) {
				Data ad = (Data) iterator.next();
				selections.add(ad);
				String assetid = ad.get("classbanner");
				if (assetid != null) {
					Asset target = archive.getAsset(assetid);
					// adasset and imageurl are overwritten on each pass, so they end up describing
					// the last chosen ad that has a banner.
					inReq.putPageValue("adasset", target);
					inReq.putPageValue("imageurl", archive.asLinkToPreview(target, "image1500x1500.jpg"));
				}
			}
			// Stops once total ads are collected, e.g. adcount 3 with five matches takes the first
			// three in ordering.
			if (selections.size() >= total) {
				break;
			}

		}
		inReq.putPageValue("ads", selections);
	}

	/**
	 * Sends a fixed notify command with fixed text through the bench server's broadcastMessage.
	 */
	public void sendBroadcast(WebPageRequest inReq) {
		JSONObject command = new JSONObject();
		command.put("command", "notify");
		command.put("content", "Alex was Here");
		getMediaArchive(inReq);
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(command);

	}

	public void createSponsorReport(WebPageRequest inReq) throws Exception {
		TestBench tb = getTestBench(inReq);
		PositionSearch ps = (PositionSearch) tb.getBean("positionSearch");

		String latlong = inReq.findValue("latandlong");
		String eventtype = inReq.findValue("eventcat.value");
		String extrakeywords = inReq.findValue("extrakeywords.value");
		String range = inReq.findValue("range");

		Searcher sponsorreports = tb.getSearcher("sponsorreport");

		// Keywords are split on commas without trimming, so "cafe, bar" searches for cafe and "
		// bar"; a null value gives no keyword searches.
		List<String> extralist = extrakeywords == null ? new ArrayList<String>() : Arrays.asList(extrakeywords.split(","));
		for (Iterator iterator = extralist.iterator(); iterator.hasNext();) {
			String val = (String) iterator.next();

			JSONObject positions = ps.getPositions(latlong, val, range, null);
			savePageOfResults(tb, latlong, eventtype, sponsorreports, val, positions, false);

			String pagetoken = (String) positions.get("next_page_token");
			// A response may carry next_page_token; the search is repeated with it until a page
			// comes back without one.
			while (pagetoken != null) {

				positions = ps.getPositions(latlong, val, range, pagetoken);
				savePageOfResults(tb, latlong, eventtype, sponsorreports, val, positions, false);
				pagetoken = (String) positions.get("next_page_token");
			}
		}

		Searcher sponsoroptions = tb.getSearcher("sponsoroptions");
		// Each sponsoroptions row for the event category names a sponsor category, and that
		// category's name is searched and paged the same way.
		HitTracker searchcategories = sponsoroptions.query().match("eventcat", eventtype).search();
		for (Iterator iterator = searchcategories.iterator(); iterator.hasNext();) {
			Data category = (Data) iterator.next();

			// Search using the name of the sponsor category linked to this event type
			Data sponsorcat = tb.getData("sponsorcat", category.get("sponsorcat"));
			JSONObject positions = ps.getPositions(latlong, sponsorcat.getName(), range, null);
			savePageOfResults(tb, latlong, eventtype, sponsorreports, sponsorcat.getName(), positions, false);

			String pagetoken = (String) positions.get("next_page_token");
			while (pagetoken != null) {

				positions = ps.getPositions(latlong, sponsorcat.getName(), range, pagetoken);
				savePageOfResults(tb, latlong, eventtype, sponsorreports, sponsorcat.getName(), positions, false);
				pagetoken = (String) positions.get("next_page_token");
			}
		}
	}

	/**
	 * Saves new places from one result page. A place already stored under its place_id is skipped
	 * unless refresh is true, and both callers here pass false.
	 */
	protected void savePageOfResults(TestBench inTb, String latlong, String eventtype, Searcher sponsorreports,
			String val, JSONObject positions, boolean refresh) throws Exception {
		ArrayList hits = new ArrayList();

		JSONArray resultlist = (JSONArray) positions.get("results");

		for (Iterator iterator2 = resultlist.iterator(); iterator2.hasNext();) {

			JSONObject hit = (JSONObject) iterator2.next();
			String place_id = (String) hit.get("place_id");
			Data place = sponsorreports.query().exact("place_id", place_id).searchOne();
			if (place == null || refresh) {
				place = sponsorreports.createNewData();

				PositionSearch ps = (PositionSearch) inTb.getBean("positionSearch");
				// Each new place costs one more lookup for its website and phone number.
				JSONObject contactinfo = ps.getContactInfo(place_id);
				JSONObject content = (JSONObject) contactinfo.get("result");
				place.setValue("website", content.get("website"));
				place.setValue("formatted_phone", content.get("formatted_phone_number"));
				place.setName((String) hit.get("name"));
				// Bulky nested fields are dropped before the remaining hit keys are copied as
				// properties and saved as resultjson.
				hit.remove("photos");
				hit.remove("opening_hours");
				hit.remove("geometry");
				hit.remove("plus_code");
				place.setProperties(hit);

				place.setProperty("eventcat", eventtype);
				place.setProperty("resultjson", hit.toJSONString());
				place.setProperty("latandlong", latlong);
				place.setProperty("keyword", val);
				hits.add(place);
			}
			// Records are flushed once more than ten have built up, so in batches of eleven, and
			// the last call saves what is left, which may be nothing.
			if (hits.size() > 10) {
				sponsorreports.saveAllData(hits, null);
				hits.clear();
			}
		}
		sponsorreports.saveAllData(hits, null);
	}

}
