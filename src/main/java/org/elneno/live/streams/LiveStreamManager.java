/*
 * Controls an nginx streaming process and the HLS files it writes for one catalog. The module
 * manager and catalog id must be set first, because the media archive and test bench are looked up
 * from them on every call, and setExec must be called before startNginx. startNginx runs an nginx
 * binary and config taken from the catalog's streaming directory, choosing local variants when the
 * local flag is set. RtmpStreamer objects are kept in a map keyed by stream id, from startStreams
 * until cleanupStreams. The file methods walk the streams root, close a plan's playlists, remux
 * them to MP4 with ffmpeg, or delete them.
 */
package org.elneno.live.streams;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.repository.filesystem.StringItem;
import org.openedit.users.User;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.openedit.util.PathProcessor;
import org.elneno.testbench.TestBench;

public class LiveStreamManager implements CatalogEnabled
	{
	protected ModuleManager fieldModuleManager;
	protected Exec fieldExec;
	/**
	 * Null until startNginx runs, reset to null when a start fails, and replaced when the previous
	 * process is no longer running.
	 */
	LongRunningProcess fieldNginxProcess;
	protected String fieldCatalogId;
	private static final Log log = LogFactory.getLog( LiveStreamManager.class );
	/**
	 * Maps stream id to its RtmpStreamer; created on first use by getStreams.
	 */
	protected HashMap fieldStreams;
	/**
	 * Read only by startNginx, so changing it while nginx runs has no effect until a new process
	 * is started.
	 */
	protected boolean fieldLocal = false;

	public boolean isLocal()
		{
		return fieldLocal;
		}

	public void setLocal( boolean inLocal )
		{
		fieldLocal = inLocal;
		}

	public HashMap<String, RtmpStreamer> getStreams()
		{
		if ( fieldStreams == null )
			{
			fieldStreams = new HashMap();
			}
		return fieldStreams;
		}

	public void setStreams( HashMap inStreams )
		{
		fieldStreams = inStreams;
		}

	/**
	 * Needs startNginx to have run, because the process field is null until then.
	 */
	public boolean isRunning()
		{
		return getNginxProcess().isRunning();
		}

	public String getCatalogId()
		{
		return fieldCatalogId;
		}

	public void setCatalogId( String inCatalogId )
		{
		fieldCatalogId = inCatalogId;
		}

	public void setNginxProcess( LongRunningProcess inNginxProcess )
		{
		fieldNginxProcess = inNginxProcess;
		}


	/**
	 * Looked up on each call for the current catalog id, so a changed catalog id takes effect on
	 * the next call.
	 */
	public MediaArchive getMediaArchive()
		{
		return (MediaArchive) getModuleManager().getBean( getCatalogId(), "mediaArchive" );
		}

	public TestBench getTestBench()
		{
		return (TestBench) getModuleManager().getBean( getCatalogId(), "testBench" );
		}

	public ModuleManager getModuleManager()
		{
		return fieldModuleManager;
		}

	public void setModuleManager( ModuleManager inModuleManager )
		{
		fieldModuleManager = inModuleManager;
		}

	public Exec getExec()
		{
		return fieldExec;
		}

	public void setExec( Exec fieldExec )
		{
		this.fieldExec = fieldExec;
		}

	public void startNginx()
		{
		// A running process is reused, so repeated calls start nginx at most once until it exits.
		if ( fieldNginxProcess == null || !fieldNginxProcess.isRunning() )
			{

			fieldNginxProcess = new LongRunningProcess();
			fieldNginxProcess.setExecutorManager( getExec().getExecutorManager() );

			try
				{
				ArrayList<String> args = new ArrayList<String>();

				Page config = getMediaArchive().getPageManager()
						.getPage( "/" + getCatalogId() + "/streaming/streaming.conf" );
				// Both config and binary live under /<catalogid>/streaming; the local flag swaps
				// each for its -local variant.
				if ( fieldLocal )
					{
					config = getMediaArchive().getPageManager()
							.getPage( "/" + getCatalogId() + "/streaming/streaming-local.conf" );
					}

				Page nginx = getMediaArchive().getPageManager()
						.getPage( "/" + getCatalogId() + "/streaming/nginx" );

				if ( fieldLocal )
					{

					nginx = getMediaArchive().getPageManager()
							.getPage( "/" + getCatalogId() + "/streaming/nginx-local" );

					}

				// The permission set replaces the existing bits, leaving only owner read, write
				// and execute. On a non-POSIX file system this throws, and the catch below turns
				// it into an OpenEditException.
				File file = new File( nginx.getContentItem().getAbsolutePath() );
				Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();

				//add owners permission
				perms.add( PosixFilePermission.OWNER_READ );
				perms.add( PosixFilePermission.OWNER_WRITE );
				perms.add( PosixFilePermission.OWNER_EXECUTE );

				Files.setPosixFilePermissions( file.toPath(), perms );

				// nginx is started as "<binary> -c <config path>".
				args.add( "-c" );
				args.add( config.getContentItem().getAbsolutePath() );

				fieldNginxProcess.start( nginx.getContentItem().getAbsolutePath(), args );
				}

			catch ( Exception ex )
				{
				// Clearing the field lets the next call try a fresh start.
				fieldNginxProcess = null;
				throw new OpenEditException( ex );
				}

			}
		// A process that has already exited at this point failed to start or stopped early, so its
		// captured output is logged.
		if ( !fieldNginxProcess.isRunning() )
			{
			//Read the output
			log.info( fieldNginxProcess.getStreamcopy().getNextResult() );
			}
		}

	public LongRunningProcess getNginxProcess()
		{
		return fieldNginxProcess;
		}

	public void stopNginx()
		{
		if ( getNginxProcess() != null )
			{
			// The field keeps the destroyed process, so isRunning can still be asked afterwards.
			getNginxProcess().destroyProcess();
			}
		}

	/**
	 * Walks the streams root recursively and appends #EXT-X-ENDLIST to each of the plan's
	 * playlists, which marks them as complete, so players treat them as finished recordings
	 * instead of live streams.
	 */
	public void closeVOD( Data inPlan )
		{
		TestBench bench = getTestBench();
		PageManager pm = bench.getPageManager();

		PathProcessor processor = new PathProcessor()
			{
			public void processFile( ContentItem inContent, User inUser )
				{
				String fullpath = inContent.getPath();

				// A path segment starting with "<id>_": for id 12, "12_hi/index.m3u8" matches and
				// "112_hi/index.m3u8" does not.
				if ( fullpath.contains( "m3u8" ) && fullpath.contains( "/" + inPlan.getId() + "_" ) )
					{
					Page page = pm.getPage( fullpath );

					String pagecontent = page.getContent();
					// Playlists that are already closed are left as they are, so calling closeVOD
					// again changes nothing.
					if ( pagecontent.contains( "#EXT-X-ENDLIST" ) )
						{
						return;
						}

					StringBuffer buffer = new StringBuffer();

					buffer.append( pagecontent );
					buffer.append( "#EXT-X-ENDLIST\n" );
					// The whole playlist is rewritten as UTF-8 with the end tag as its last line.
					StringItem newcontent = new StringItem( fullpath, buffer.toString(), "UTF-8" );
					page.setContentItem( newcontent );
					pm.putPage( page );
					}

				}
			};

		processor.setRecursive( true );
		processor.setRootPath( getStreamsRoot() );
		processor.setPageManager( bench.getPageManager() );

		processor.process();
		log.info( "reindexed " + processor.getExecCount() );

		}

	/**
	 * Every stream path in this class is built from this root, so a subclass can move all of them
	 * by overriding it.
	 */
	protected String getStreamsRoot()
		{
		return "/streams";
		}

	/**
	 * For id 7 this reads /streams/7_hi/index.m3u8 and writes /streams/7.mp4. Returns null after
	 * logging ffmpeg output when the run fails.
	 */
	public Page createMP4( Data inData )
		{

		TestBench bench = getTestBench();

		inData.getId();

		Page m3page = bench.getPageManager()
				.getPage( getStreamsRoot() + "/" + inData.getId() + "_hi/index.m3u8" );

		Page output = bench.getPageManager()
				.getPage( getStreamsRoot() + "/" + inData.getId() + ".mp4" );

		// ffmpeg gets no -y flag, so an existing output must be removed first or ffmpeg would not
		// overwrite it.
		if ( output.exists() )
			{
			bench.getPageManager().removePage( output );
			}

		//ffmpeg -i <playlist> -c copy -bsf:a aac_adtstoasc <output>.mp4

		ArrayList<String> args = new ArrayList<String>();

		args.add( "-i" );
		args.add( m3page.getContentItem().getAbsolutePath() );
		// -c copy remuxes without re-encoding, and aac_adtstoasc converts the ADTS AAC audio from
		// the TS segments into the form MP4 needs.
		args.add( "-c" );
		args.add( "copy" );
		args.add( "-bsf:a" );
		args.add( "aac_adtstoasc" );

		args.add( output.getContentItem().getAbsolutePath() );

		ExecResult task = getExec().runExec( "ffmpeg", args );
		if ( task.isRunOk() )
			{
			return output;
			}
		else
			{
			log.info( task.getStandardError() );

			log.info( task.getStandardOut() );
			}
		return null;
		}

	/**
	 * Returns the asset's videotrack records sorted by sourcelang, an empty result when it has
	 * none, and null when no asset has that id.
	 */
	public Collection loadClosedCaptions( String inAssetId )
		{
		MediaArchive archive = getMediaArchive();
		Searcher captionsearcher = archive.getSearcher( "videotrack" );
		//Load the caption tracks of the asset
		Asset asset = archive.getAsset( inAssetId );
		if ( asset != null )
			{
			Collection tracks = captionsearcher.query()
					.exact( "assetid", asset.getId() )
					.sort( "sourcelang" )
					.search();
			return tracks;
			}
		return null;
		}

	/**
	 * Removes every directory under the streams root with a path segment starting with "<id>_", then
	 * the root playlist /streams/<id>.m3u8.
	 */
	public void deleteStreamFiles( Data inPlan )
		{
		TestBench bench = getTestBench();
		PageManager pm = bench.getPageManager();

		PathProcessor processor = new PathProcessor()
			{
			@Override
			public void processDir( ContentItem inContent )
				{
				String fullpath = inContent.getPath();

				// The same rule as closeVOD: id 12 does not match "112_" directories.
				if ( fullpath.contains( "/" + inPlan.getId() + "_" ) )
					{
					Page folder = pm.getPage( fullpath );
					pm.removePage( folder );
					}
				}

			public void processFile( ContentItem inContent, User inUser )
				{

				}
			};

		processor.setRecursive( true );
		processor.setRootPath( getStreamsRoot() );
		processor.setPageManager( bench.getPageManager() );

		processor.process();
		log.info( "reindexed " + processor.getExecCount() );

		// The root playlist is removed after the walk whether or not any directory matched.
		Page rootfile = pm.getPage( getStreamsRoot() + "/" + inPlan.getId() + ".m3u8" );
		pm.removePage( rootfile );

		}

	public void startStreams( String inStreamid )
		{
		//Use the registered streamer or create a new one
		TestBench bench = getTestBench();

		// A second start for the same id reuses the registered streamer and calls startStream on
		// it again.
		RtmpStreamer streamer = getStreams().get( inStreamid );

		if ( streamer == null )
			{
			// A new streamer comes from the bench bean and is registered under the id before it
			// starts.
			streamer = (RtmpStreamer) bench.getBean( "rtmpStreamer" );
			streamer.setStreamId( inStreamid );
			getStreams().put( inStreamid, streamer );
			}
		streamer.startStream();
		}

	public void cleanupStreams( String inStreamid )
		{
		// Removing the streamer before ending it means a later startStreams for this id builds a
		// new one.
		RtmpStreamer streamer = getStreams().remove( inStreamid );
		streamer.endStream();
		}

	}
