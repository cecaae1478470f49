/*
 * Handles web requests for live streaming by forwarding them to the LiveStreamManager of the
 * request's test bench. streamStart and streamEnd take the stream id from the name parameter and
 * register or end its streamer. The plan handlers load a livestream record by its id parameter,
 * act on its files, and save changed fields through the media archive. convertToAsset closes the
 * playlists, builds an MP4 and records the new asset on the plan. createCaptionIndex copies
 * caption entries from that asset's tracks into videodata marker records.
 */
package org.elneno.live.streams;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

public class LiveStreamModule extends BaseTestingModule
	{
	private static final Log log = LogFactory.getLog( LiveStreamManager.class );

	public void startNginx( WebPageRequest inReq )
		{
		TestBench tb = getTestBench( inReq );
		LiveStreamManager manager = tb.getLiveStreamManager();
		// parseBoolean treats a missing value as false; the flag is only ever set to true here and
		// stays set on the shared manager.
		if ( Boolean.parseBoolean( inReq.findValue( "local" ) ) )
			{
			manager.setLocal( true );

			}

		manager.startNginx();
		inReq.putPageValue( "streammanager", manager );
		}

	public void streamStart( WebPageRequest inReq )
		{
		log.info( "Stream started" );
		log.info( "Param one" + inReq.findValue( "param1" ) );
		inReq.findValue( "app" );
		// This name is the key in the manager's streamer map; streamEnd must receive the same
		// value to end this stream.
		String streamid = inReq.getRequestParameter( "name" );
		inReq.findValue( "benchid" );

		TestBench bench = getTestBench( inReq );

		bench.getLiveStreamManager().startStreams( streamid );
		}

	public void streamEnd( WebPageRequest inReq )
		{
		log.info( "Stream ended" );

		log.info( "Param one" + inReq.findValue( "param1" ) );

		TestBench bench = getTestBench( inReq );
		String streamid = inReq.getRequestParameter( "name" );
		bench.getLiveStreamManager().cleanupStreams( streamid );
		}

	/**
	 * Closes the plan's playlists, then marks the plan streamclosed.
	 */
	public void finalizeStream( WebPageRequest inReq )
		{

		TestBench bench = getTestBench( inReq );
		String planid = inReq.getRequestParameter( "id" );

		Data plan = bench.getData( "livestream", planid );
		MediaArchive archive = getMediaArchive( inReq );

		LiveStreamManager manager = bench.getLiveStreamManager();
		manager.closeVOD( plan );

		// The flag is saved only after closeVOD returns, so an exception during closing leaves the
		// plan unmarked.
		plan.setValue( "streamclosed", true );
		//Save field
		archive.saveData( "livestream", plan );
		}

	public void convertToAsset( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String planid = inReq.getRequestParameter( "id" );

		Data plan = bench.getData( "livestream", planid );
		MediaArchive archive = getMediaArchive( inReq );

		LiveStreamManager manager = bench.getLiveStreamManager();
		// The playlists are closed first so ffmpeg reads them as complete.
		manager.closeVOD( plan );

		// Null when ffmpeg failed; then no asset is created and the plan is not changed.
		Page output = manager.createMP4( plan );

		//Create an asset
		Date now = new Date();

		if ( output != null )
			{

			// The millisecond time keeps each conversion separate: plan 12 at time 5000 gives
			// "Activities/12/Streams/5000".
			String sourcepath = "Activities/" + plan.getId() + "/Streams/" + now.getTime();
			Asset newasset = bench.createAsset( output, new HashMap(), inReq.getUser(),
					sourcepath );

			// A later conversion replaces this id, so the plan points only at its newest asset.
			plan.setValue( "assetid", newasset.getId() );
			//Save field
			archive.saveData( "livestream", plan );
			}
		}

	public void deleteStream( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String planid = inReq.getRequestParameter( "id" );

		Data plan = bench.getData( "livestream", planid );

		LiveStreamManager manager = bench.getLiveStreamManager();

		// Only the stream files are removed; the livestream record itself stays.
		manager.deleteStreamFiles( plan );

		}

	public void createCaptionIndex( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String planid = inReq.getRequestParameter( "id" );

		Data plan = bench.getData( "livestream", planid );
		MediaArchive archive = getMediaArchive( inReq );

		// Set by convertToAsset; captions are indexed only after a conversion has run.
		String assetid = plan.get( "assetid" );

		//find the caption tracks, 

		Collection captions = bench.getLiveStreamManager().loadClosedCaptions( assetid );
		if ( captions == null )
			{
			return;
			}

		Searcher videopoints = archive.getSearcher( "videodata" );

		//One marker per caption entry, matched by timecodestart and assetid

		for ( Iterator iterator = captions.iterator(); iterator.hasNext(); )
			{
			Data captionset = (Data) iterator.next();

			captionset.get( "sourcelang" );

			// Each entry is a map whose timecodestart and timecodelength must be Integers, or the
			// casts below fail.
			List extracteddata = (List) captionset.getValues( "captions" );
			for ( Iterator iterator2 = extracteddata.iterator(); iterator2.hasNext(); )
				{
				Map somemap = (Map) iterator2.next();
				int timecodelength = (Integer) somemap.get( "timecodelength" );
				String text = (String) somemap.get( "cliplabel" );
				int timecodestart = (Integer) somemap.get( "timecodestart" );
				// Matching on start time and asset makes a rerun update existing markers instead
				// of adding duplicates. Tracks arrive sorted by sourcelang, so where two languages
				// share a start time, the one later in that order keeps its label.
				Data currentcaption = videopoints.query()
						.exact( "timecodestart", String.valueOf( timecodestart ) )
						.exact( "assetid", assetid )
						.searchOne();
				if ( currentcaption == null )
					{
					// A new marker gets the same four fields as an updated one before it is saved.
					currentcaption = videopoints.createNewData();
					}
				currentcaption.setValue( "timecodelength", timecodelength );
				currentcaption.setValue( "cliplabel", text );
				currentcaption.setValue( "timecodestart", timecodestart );
				currentcaption.setValue( "assetid", assetid );
				videopoints.saveData( currentcaption );
				}
			}

		}

	}
