package org.elneno.fsm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.event.WebEvent;
import org.openedit.event.WebEventListener;
import org.openedit.hittracker.HitTracker;
import org.openedit.locks.Lock;
import org.elneno.ai.FrameStateMachine;
import org.elneno.testbench.TestBench;

/**
 * Runs frame state machines in response to web events, then delivers the event to any frames that
 * listen for it.
 */
public class FrameEventHandler  implements WebEventListener
{

	private static final Log log = LogFactory.getLog(FrameEventHandler.class);
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public void eventFired(WebEvent inEvent)
	{
		String catalogid = inEvent.getCatalogId();
		TestBench bench = (TestBench) getModuleManager().getBean(catalogid, "testBench");

		// pathA: the FSM was handed directly on the event.
		// pathB: no FSM on the event but the source is a frame,
		//        so re-hydrate and run its state machine.
		FrameStateMachine fsm = (FrameStateMachine) inEvent.getValue("fsm");

		log.info("frame event " + inEvent.getSearchType() + ":" + inEvent.getOperation()
				+ " source=" + sourceLabel(inEvent)
				+ " fsm=" + (fsm == null ? "null" : "yes")
				+ " asyncframe=" + inEvent.getBoolean("asyncframe"));

		// Path A runs without a lock, unlike path B and delivery.
		if (fsm != null)
		{
			// PATH A: tick the FSM attached to the event.
			//  - asyncframe=true: only handleAsync() is called.
			//  - otherwise: handleEvent() is called.
			ElneNo frame = fsm.getFrame();
			if (frame == null)
			{
				log.warn("pathA (fsm on event) with no frame attached: " + inEvent);
				return;
			}
			if (inEvent.getBoolean("asyncframe"))
			{
				log.info("pathA async -> " + frame.getFramePath() + " op=" + inEvent.getOperation());
				fsm.handleAsync(inEvent);
			}
			else
			{
				log.info("pathA tick  -> " + frame.getFramePath() + " op=" + inEvent.getOperation()
						+ " (async handlers will NOT run on this path)");
				fsm.handleEvent(inEvent);
			}

			// The frame is saved after either handler and before the method returns, so listeners
			// are not notified on this path.
			bench.getFrameManager().saveFrame(frame);
			return;
		}

		Object source = inEvent.getSource();
		pathB:
		if (source instanceof ElneNo)
		{
			// PATH B: no FSM on the event — lock the source frame, re-hydrate its FSM
			// and run its async handlers via handleAsync.
			ElneNo incoming = (ElneNo) source;
			String framepath = incoming.getFramePath();
			org.openedit.locks.LockManager lockmanager = bench.getMediaArchive().getLockManager();
			// The lock is not waited for: if another holder has the path, this event is dropped
			// for the frame.
			Lock lock = lockmanager.lockIfPossible(framepath, "framemesh");
			if (lock == null)
			{
				log.info("pathB -> could not acquire lock for framepath=" + framepath + " (event dropped)");
				break pathB;
			}
			try
			{
				if (!bench.getFrameManager().isRunnable(incoming))
				{
					log.info("pathB -> not runnable (no framesource/framecode) " + framepath);
					break pathB;
				}
				fsm = bench.getFrameManager().getStateMachine(incoming);
				if (fsm == null)
				{
					log.info("pathB -> no state machine for framepath=" + framepath);
					break pathB;
				}
				fsm.setFrame(incoming);
				fsm.setTestBench(bench);

				log.info("pathB async -> " + framepath + " op=" + inEvent.getOperation());
				fsm.handleAsync(inEvent);
				bench.getFrameManager().saveFrame(incoming);
			}
			finally 	
			{
				// The lock is released even on early exits from the try block.
				lockmanager.release(lock);
			}
		}
		// Listeners are notified after path B and also when the source is not a frame.
		findInterestedFrames(inEvent);


	}

	/** Human-readable source for log lines: a frame's path, or the source's class name. */
	protected String sourceLabel(WebEvent inEvent)
	{
		Object source = inEvent.getSource();
		if (source instanceof ElneNo)
		{
			return ((ElneNo) source).getFramePath();
		}
		return source == null ? "null" : source.getClass().getSimpleName();
	}

	/**
	 * Publishes this event to every frame that is &quot;interested&quot; in it: it looks up the
	 * matching listeners in the <code>framelistener</code> searcher and delivers the event to
	 * each listener's frame.
	 */
	public void findInterestedFrames(WebEvent inEvent)
	{
		TestBench bench = (TestBench) getModuleManager().getBean(inEvent.getCatalogId(), "testBench");

		String searchType = inEvent.getSearchType();
		if (searchType == null)
		{
			return; // no searcher context -> nothing to match a listener against
		}
		// For a frame source, the frame path replaces any "dataid" value, so listeners match it by
		// path.
		String dataid = inEvent.get("dataid");
		String operation = inEvent.getOperation();
		if (inEvent.getSource() instanceof ElneNo)
		{
			dataid = ((ElneNo)inEvent.getSource()).getFramePath();
		}
		
		Searcher searcher = bench.getSearcher("framelistener");
		
		//See if other frames care about the event:
		Map<String,Data> listeners = new LinkedHashMap<>();
		HitTracker candidates = searcher.search(searcher.query().exact("listensearchtype",searchType).getQuery());
		for (Iterator iterator = candidates.iterator(); iterator.hasNext();)
		{
			Data listener = (Data) iterator.next();
			if(matches(listener, operation, dataid))
			{
				listeners.put(listener.getId(),listener);
			}
		}
		//Could be many
		log.info("findInterestedFrames " + searchType + ":" + operation + " dataid=" + dataid
				+ " candidates=" + candidates.size() + " matched=" + listeners.size());
		for (Data data : listeners.values())
		{
			deliver(bench, data, inEvent);
		}

	}

	/** True if the listener's operation/dataid patterns match this event. Blank/"*" = wildcard. */
	protected boolean matches(Data listener, String operation, String dataid)
	{
		return wildcardMatch(listener.get("operation"), operation) && wildcardMatch(listener.get("dataid"), dataid);
	}

	/** A pattern matches when blank or "*" (any), otherwise it must equal the value exactly. */
	private static boolean wildcardMatch(String pattern, String value)
	{
		// Null, empty and "*" match any value, including a null value.
		if (pattern == null || pattern.isEmpty() || "*".equals(pattern))
		{
			return true;
		}
		return pattern.equals(value);
	}

	/** Locks and re-hydrates the listener frame's FSM and delivers the event via handleAsync. */
	protected void deliver(TestBench bench, Data listener, WebEvent inEvent)
	{
		String framepath = (String) listener.get("framepath");
		if (framepath == null)
		{
			return; // listener not tied to a frame -> nothing to dispatch
		}
		String operation = inEvent.getOperation();

		org.openedit.locks.LockManager lockmanager = bench.getMediaArchive().getLockManager();
		Lock lock = lockmanager.lockIfPossible(framepath, "framemesh");
		if (lock == null)
		{
			log.info("Could not acquire lock for framepath=" + framepath);
			return ;
		}
		try
		{
			ElneNo frame = bench.getFrameManager().loadFrameFromPath(framepath);
			if (frame == null)
			{
				log.warn("No frame found for " + framepath);
				return ;
			}
			if (!bench.getFrameManager().isRunnable(frame))
			{
				log.info("Cannot call events without a framesource or framecode " + framepath + " operation=" + operation);
				return ;
			}
			FrameStateMachine fsm = bench.getFrameManager().getStateMachine(frame);
			if (fsm == null)
			{
				log.info("Unable to find state machine for framepath=" + framepath);
				return ;
			}
			fsm.setFrame(frame);
			fsm.setTestBench(bench);

			// Delivery tick: run the listener frame's async handlers with this event
			fsm.handleAsync(inEvent);

			bench.getFrameManager().saveFrame(frame);
		}
		finally 
		{
			lockmanager.release(lock);
		}
	}



}
