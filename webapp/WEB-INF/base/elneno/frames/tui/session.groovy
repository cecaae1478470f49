import org.elneno.ai.FrameStateMachine
import org.elneno.fsm.ElneNo
import org.elneno.testbench.TestBench
import org.openedit.WebPageRequest
import org.openedit.event.WebEvent

/**
 * The state machine of a TUI session frame.
 * Events: "ask" starts a turn (thinking); "agentturn" keeps it going; "agentdone" ends it (ready);
 * "cmd" stores its key=value arguments on the frame, a state among them.
 * Ticks: thinking runs one agent step; organize and format ask the IDE to organise the imports and
 * to format, then move on, to format and to ready.
 */
class SessionFrame implements FrameStateMachine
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
	Map<String, Map<String, Object>> getDetails() { [:] }
	void createFromSource(String inSrc) { }
	void buildFsm(String inSrc) { }

	void tick()
	{
		switch (frame.get("state"))
		{
			case "init":
				moveTo("ready")
				break
			case "thinking":
				request.putPageValue("frame", frame)
				request.putPageValue("fsm", this)
				testBench.getModuleManager().getModule("TuiModule").agentStep(request)
				break
			case "organize":
				workspace("organizeImports")
				moveTo("format")
				break
			case "format":
				workspace("format")
				moveTo("ready")
				break
		}
	}

	void handleEvent(WebEvent inEvent)
	{
		handleAsync(inEvent)
	}

	void handleAsync(WebEvent inEvent)
	{
		switch (inEvent.getOperation())
		{
			case "ask":
				frame.setValue("state", "thinking")
				break
			case "agentdone":
				frame.setValue("state", "ready")
				break
			case "cmd":
				inEvent.getProperties().each { key, value ->
					if (key != "dataid")
					{
						frame.setValue(key, value)
					}
				}
				break
		}
	}

	/** The IDE link the runtime registers; the actions reach it as $fsm.bridge. */
	Object getBridge()
	{
		testBench.getModuleManager().getBean("workspaceBridge")
	}

	protected void moveTo(String inState)
	{
		frame.setValue("state", inState)
		testBench.getFrameManager().saveFrame(frame)
	}

	/** Asks the IDE to run the action on its current editor; a failure is noted on the frame. */
	protected void workspace(String inAction)
	{
		try
		{
			getBridge().invokeAction(inAction, [:])
		}
		catch (Exception ex)
		{
			frame.setValue("note", inAction + ": " + ex.getMessage())
		}
	}
}
