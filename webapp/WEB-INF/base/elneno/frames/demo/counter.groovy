import org.elneno.ai.FrameStateMachine
import org.elneno.fsm.ElneNo
import org.elneno.testbench.TestBench
import org.openedit.WebPageRequest
import org.openedit.event.WebEvent

/**
 * A frame that counts: from init it starts counting; each tick counts one through the response page
 * demo/count.html, until the count reaches the frame's limit (3 unless set), then it is done.
 * Events: "reset" starts it again; "spawn" runs the response page demo/spawn.html, whose settings give
 * the path and source of a new frame that FrameModule.spawnFrame creates and links to this one.
 */
class CounterFrame implements FrameStateMachine
{
	TestBench testBench
	ElneNo frame
	WebPageRequest request

	void setTestBench(TestBench inBench) { testBench = inBench }
	void setFrame(ElneNo inFrame) { frame = inFrame }
	ElneNo getFrame() { frame }
	WebPageRequest getRequest() { request }
	void setRequest(WebPageRequest inReq) { request = inReq }
	boolean isThreadSafe() { false }
	Map<String, Map<String, Object>> getDetails() { [limit: [type: "number"], count: [type: "number"]] }
	void createFromSource(String inSrc) { }
	void buildFsm(String inSrc) { }

	void tick()
	{
		switch (frame.get("state"))
		{
			case "init":
				frame.setValue("count", 0)
				moveTo("counting")
				break
			case "counting":
				int count = (frame.get("count") ?: "0") as int
				int limit = (frame.get("limit") ?: "3") as int
				frame.setValue("count", ++count)
				testBench.getFrameManager().loadFrameResponse("count", this, frame, testBench, [limit: limit])
				if (count >= limit)
				{
					frame.setValue("state", "done")
				}
				testBench.getFrameManager().saveFrame(frame)
				break
		}
	}

	void handleEvent(WebEvent inEvent)
	{
		handleAsync(inEvent)
	}

	/** The caller saves the frame afterwards. */
	void handleAsync(WebEvent inEvent)
	{
		switch (inEvent.getOperation())
		{
			case "reset":
				frame.setValue("state", "init")
				break
			case "spawn":
				def response = testBench.getFrameManager().loadFrameResponse("spawn", this, frame, testBench, [webevent: inEvent, child: "child" + (frame.getEdges().size() + 1)])
				testBench.getModuleManager().getModule("FrameModule").spawnFrame(response.getRequest())
				break
		}
	}

	protected void moveTo(String inState)
	{
		frame.setValue("state", inState)
		testBench.getFrameManager().saveFrame(frame)
	}
}
