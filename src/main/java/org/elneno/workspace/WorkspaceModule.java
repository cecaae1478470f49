/*
 * Exposes a WorkspaceBridge to page requests through two handlers that write their output as page
 * values. One publishes the bridge's captured context both as a map and as a JSON string. The
 * other reads an action name and optional JSON object of arguments, invokes that action on the
 * bridge and publishes its result. The bridge must be set through setBridge before either handler
 * runs.
 */
package org.elneno.workspace;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.openedit.WebPageRequest;
import org.elneno.runtime.WorkspaceBridge;
import org.elneno.testbench.modules.BaseTestingModule;

public class WorkspaceModule extends BaseTestingModule {

	protected Log fieldLog = LogFactory.getLog(getClass());

	public void setLog(Log inLog) {
		fieldLog = inLog;
	}

	public Log getLog() {
		return fieldLog;
	}

	protected WorkspaceBridge fieldBridge;


	public void captureContext(WebPageRequest inReq) throws Exception {
		Map<String, Object> context = getBridge().captureContext();
		inReq.putPageValue("workspace", context);
		inReq.putPageValue("workspacejson", JSONObject.toJSONString(context));
	}

	public void invokeAction(WebPageRequest inReq) throws Exception {
		String name = inReq.findValue("name");
		if (name == null || name.trim().isEmpty()) {
			inReq.putPageValue("error", "invokeAction: no action name given");
			return;
		}
		Map<String, Object> args = new LinkedHashMap<String, Object>();
		String argsJson = inReq.findValue("args");
		// Absent or blank args leave the map empty, so the action still runs with no arguments.
		if (argsJson != null && !argsJson.trim().isEmpty()) {
			// Malformed JSON throws here, outside the try, so it reaches the caller instead of
			// becoming an error value.
			Object parsed = new JSONParser().parse(argsJson);
			// For example, args of {"a":1} are copied in, while [1,2] parses to a list and is
			// rejected.
			if (parsed instanceof Map) {
				args.putAll((Map) parsed);
			} else {
				inReq.putPageValue("error", "invokeAction: args is not a JSON object");
				return;
			}
		}
		// Any Throwable from the action is logged with its name and reported as the error value,
		// leaving actionresult unset.
		try {
			Object result = getBridge().invokeAction(name, args);
			inReq.putPageValue("actionresult", result);
		} catch (Throwable t) {
			getLog().warn("Workspace action failed: " + name, t);
			inReq.putPageValue("error", t.toString());
		}
	}

	public WorkspaceBridge getBridge() {
		return fieldBridge;
	}

	public void setBridge(WorkspaceBridge inBridge) {
		fieldBridge = inBridge;
	}

}
