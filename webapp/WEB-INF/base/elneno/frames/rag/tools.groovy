import org.elneno.ai.FrameStateMachine
import org.elneno.fsm.ElneNo
import org.elneno.testbench.TestBench
import org.openedit.WebPageRequest
import org.openedit.event.WebEvent

/**
 * A frame that runs the document tools a model calls: searchDocuments, scrapeWebContent and updateFiles.
 * From init it listens for the function call events of those names (FrameModule.callFunction fires one per
 * entry of "events", with its "arguments", a JSON string) and is ready. An event named after a tool, from a
 * listener or aimed at the frame, runs RagModule's action of that name with the event as "webevent", then the
 * response page rag/<tool>.html, which records what the tool gave as the frame's thought.
 */
class ToolsFrame implements FrameStateMachine
{
	static final List TOOLS = ["searchDocuments", "scrapeWebContent", "updateFiles"]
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
		if (frame.get("state") == "init")
		{
			TOOLS.each { testBench.getFrameManager().setupListener(frame, "functioncall:" + it + ":*") }
			frame.setValue("state", "ready")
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
		String tool = inEvent.getOperation()
		if (tool in TOOLS)
		{
			request = testBench.getRender().createRequest("/" + testBench.getApplicationId() + "/frames/rag/" + tool + ".html")
			request.putPageValue("webevent", inEvent)
			testBench.getModuleManager().getModule("RagModule")."$tool"(request)
			testBench.getFrameManager().loadFrameResponse(tool, this, frame, testBench, [webevent: inEvent])
			request = null
		}
	}
}
