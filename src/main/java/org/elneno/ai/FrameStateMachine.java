package org.elneno.ai;

import java.util.Map;

import org.openedit.WebPageRequest;
import org.openedit.event.WebEvent;
import org.elneno.fsm.ElneNo;
import org.elneno.testbench.TestBench;

/**
 * Contract for a state machine that drives one ElneNo: it is built from source text,
 * advanced by tick, and fed web events either synchronously or asynchronously.
 */
public interface FrameStateMachine
{
	public void setTestBench(TestBench inBench);
	public void setFrame(ElneNo inFrame);
	public ElneNo getFrame();
	public WebPageRequest getRequest();
	public void setRequest(WebPageRequest inReq);
	
	public void tick();
	public void handleEvent(WebEvent inEvent);
	/**
	 * isThreadSafe tells callers whether the machine may be driven from more than one thread.
	 */
	public void handleAsync(WebEvent inEvent);
	public boolean isThreadSafe();
	public Map<String, Map<String, Object>> getDetails();
	public void createFromSource(String inSrc);

	public void buildFsm(String inSrc);
}
