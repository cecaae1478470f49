import org.elneno.ai.FrameStateMachine
import org.elneno.fsm.ElneNo
import org.elneno.testbench.TestBench
import org.openedit.WebPageRequest
import org.openedit.event.WebEvent

/**
 * The AI tutor's chat frame (pages under /elneno/learning/). From init it is "chatting". A chat sent
 * with command=messagereceived fires "chat_queried" (state "thinking"); the streamed reply fires
 * "ai_replied" (back to "chatting", counting "replies"). A call of the tool "hint" runs the response
 * page tutor/hint.html, and "functions_complete" ends the calls. The slash command /topic "subject=.."
 * sets the frame's topic; every slash command also fires "chat_command", counted in "commands".
 */
class TutorChat implements FrameStateMachine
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
	Map<String, Map<String, Object>> getDetails() { [topic: [type: "text"], planid: [type: "text"], replies: [type: "number"], commands: [type: "number"]] }
	void createFromSource(String inSrc) { }
	void buildFsm(String inSrc) { }

	void tick()
	{
		if (frame.get("state") == "init")
		{
			frame.setValue("state", "chatting")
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
		switch (inEvent.getOperation())
		{
			case "chat_queried":
				frame.setValue("state", "thinking")
				break
			case "ai_replied":
				frame.setValue("replies", ((frame.get("replies") ?: "0") as int) + 1)
				frame.setValue("state", "chatting")
				break
			case "hint":
				testBench.getFrameManager().loadFrameResponse("hint", this, frame, testBench, [webevent: inEvent])
				break
			case "functions_complete":
				frame.setValue("state", "chatting")
				break
			case "topic":
				frame.setValue("topic", inEvent.get("subject"))
				break
			case "chat_command":
				frame.setValue("commands", ((frame.get("commands") ?: "0") as int) + 1)
				break
		}
	}
}
