/*
 * Relays one incoming RTMP stream to each enabled simulcast target by running a single ffmpeg
 * process. Before startStream is called, the catalog id, module manager, exec and stream id must
 * be set. It reads the source base and the target rows from the bench for that catalog, builds the
 * ffmpeg arguments through addNextStream, and keeps the process in fieldStreamProcess. isRunning
 * and endStream act on that same field, so they only see the process from the latest start.
 */
package org.elneno.live.streams;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.hittracker.HitTracker;
import org.openedit.util.Exec;
import org.elneno.testbench.TestBench;

public class RtmpStreamer implements CatalogEnabled
{
	protected ModuleManager fieldModuleManager;
	protected Exec fieldExec;
	/**
	 * Process built by startStream; null before the first start and after a start that threw.
	 */
	LongRunningProcess fieldStreamProcess;
	private static final Log log = LogFactory.getLog(LiveStreamManager.class);
	protected String fieldCatalogId;
	protected String fieldStreamId;

	public RtmpStreamer()
	{
		
	}
	public String getStreamId()
	{
		return fieldStreamId;
	}

	public void setStreamId(String inStreamId)
	{
		fieldStreamId = inStreamId;
	}
	/**
	 * Reports on the process kept by the last startStream call.
	 */
	public boolean isRunning() 
	{
		return getStreamProcess().isRunning();
	}
	public String getCatalogId()
	{
		return fieldCatalogId;
	}
	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}
	public void setStreamProcess(LongRunningProcess inNginxProcess)
	{
		fieldStreamProcess = inNginxProcess;
	}
	public MediaArchive getMediaArchive()
	{
		// Beans are looked up on each call by catalog id, so setCatalogId must run before this or
		// getTestBench.
		return (MediaArchive)getModuleManager().getBean(getCatalogId(),"mediaArchive");
	}
	public TestBench getTestBench()
	{
		return (TestBench)getModuleManager().getBean(getCatalogId(),"testBench");
	}
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}
	/**
	 * Restarts rather than attaches, so calling it twice leaves one ffmpeg process.
	 */
	public void startStream()
	{
		if (fieldStreamId == null) 
		{
            throw new OpenEditException("Cannot start stream, no stream ID set");
        }
		TestBench bench = getTestBench();
		// The old process is force-destroyed and cleared, so the block below always builds a fresh
		// one.
		if( fieldStreamProcess != null) 
		{
			getStreamProcess().forceDestroyProcess();
			fieldStreamProcess = null;
			
		}	
		if( fieldStreamProcess == null || !fieldStreamProcess.isRunning())
		{
			fieldStreamProcess = new LongRunningProcess();
			fieldStreamProcess.setExecutorManager(getExec().getExecutorManager());
	        try
	        {
			
	       	 ArrayList args = new ArrayList();
	       	 args.add("-i");
	       	 String source = bench.get("rtmp-source");
	       	 args.add((source == null ? "rtmp://localhost:1936/src" : source) + "/" + getStreamId());
	       	 // Only simulcast rows for this stream whose streamenabled is true become outputs;
	       	 // with none, ffmpeg gets only the input arguments.
	       	 HitTracker streams = bench.query("simulcasts").exact("livestream",getStreamId()).exact("streamenabled",true).search();
	       	 for (Iterator iterator = streams.iterator();iterator.hasNext();)
	       	 {
	       		Data stream = (Data) iterator.next();
	       		addNextStream(stream,args);
	       	 } 
	       	
			fieldStreamProcess.start("ffmpeg", args);
	    }
	    catch (Exception ex)
	    {
	    	// After a failed start the field is null, so endStream then has nothing to destroy.
	    	fieldStreamProcess = null;
	    	throw new OpenEditException(ex);
	   	}
			
		}
		// If ffmpeg has already stopped, its captured output is logged to show why.
		if( !fieldStreamProcess.isRunning())
		{
			log.info(fieldStreamProcess.getStreamcopy().getNextResult());
		}
	}
	private void addNextStream(Data streamdetails, ArrayList args)
	{
		args.add("-f");
       	args.add("flv");
       	String key = streamdetails.get("key");
       	String url = streamdetails.get("url");
		args.add(url + "/" + key);
	}
	
	public LongRunningProcess getStreamProcess()
	{
		return fieldStreamProcess;
	}
	public void stopNginx()
	{
	}
	/**
	 * Uses destroyProcess rather than the forced destroy in startStream, and does nothing if no
	 * stream was ever started.
	 */
	public void endStream() 
	{
		if (getStreamProcess() != null) 
		{
			getStreamProcess().destroyProcess();
		}	

	}
	
	
	
}
