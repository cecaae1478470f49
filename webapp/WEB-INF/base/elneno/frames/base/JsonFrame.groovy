import org.json.simple.JSONValue
import org.elneno.ai.FrameStateMachine
import org.elneno.fsm.ElneNo
import org.elneno.testbench.TestBench
import org.openedit.WebPageRequest
import org.openedit.event.WebEvent

/**
 * The state machine of a frame with framecode, a JSON object such as
 *   {"states": {"init": {"next": "waiting"}, "working": {"respond": "/frames/demo/note", "next": "waiting"}},
 *    "events": {"work": {"next": "working"}}, "listen": ["order:placed:*"], "details": {"goal": {"type": "text"}}}
 * A tick runs the response page of the frame's state, if it names one, and moves to its "next" state;
 * on init it first sets up a frame listener for each "listen" entry (searchtype:operation:dataid). An
 * event runs the response page of its entry and moves to its "next" state. A response page path is
 * taken from the application root when it starts with "/", else from the frame's family folder.
 * "details" declares the frame's own fields.
 */
class JsonFrame implements FrameStateMachine
{
	TestBench testBench
	ElneNo frame
	WebPageRequest request
	Map code = [:]

	void setTestBench(TestBench inBench) { testBench = inBench }
	void setFrame(ElneNo inFrame) { frame = inFrame }
	ElneNo getFrame() { frame }
	WebPageRequest getRequest() { request }
	void setRequest(WebPageRequest inReq) { request = inReq }
	boolean isThreadSafe() { false }
	Map<String, Map<String, Object>> getDetails() { code.details ?: [:] }
	void createFromSource(String inSrc) { buildFsm(inSrc) }
	void buildFsm(String inSrc) { code = (Map) JSONValue.parse(inSrc) }

	void tick()
	{
		if (frame.get("state") == "init")
		{
			code.listen.each { testBench.getFrameManager().setupListener(frame, it) }
		}
		Map step = code.states?.get(frame.get("state"))
		if (step != null)
		{
			run(step, [:])
			testBench.getFrameManager().saveFrame(frame)
		}
	}

	void handleEvent(WebEvent inEvent)
	{
		handleAsync(inEvent)
	}

	/** The caller saves the frame afterwards. */
	void handleAsync(WebEvent inEvent)
	{
		Map step = code.events?.get(inEvent.getOperation())
		if (step != null)
		{
			run(step, [webevent: inEvent])
		}
	}

	protected void run(Map inStep, Map inParams)
	{
		if (inStep.respond)
		{
			testBench.getFrameManager().loadFrameResponse(inStep.respond, this, frame, testBench, inParams)
		}
		if (inStep.next)
		{
			frame.setValue("state", inStep.next)
		}
	}
}
