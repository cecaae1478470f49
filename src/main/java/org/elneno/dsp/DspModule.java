/*
 * Exposes DSP actions to web requests. Each action fetches the catalog's dspManager bean from the
 * request's test bench and delegates to it; some actions also put the result on the page.
 */
package org.elneno.dsp;

import org.json.simple.JSONObject;
import org.openedit.ModuleManager;
import org.openedit.WebPageRequest;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

public class DspModule extends BaseTestingModule {

	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected DspManager fieldDspManager;

	/**
	 * Puts the manager on the page as dsp, so the page can call its methods.
	 */
	public void loadDsp(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		inReq.putPageValue("dsp",manager);
	}



	public void buildIndex(WebPageRequest inReq) {

		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		manager.buildDspIndex();

	}

	public void handleTelemetry(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		// The request's JSON body is passed unchanged as the telemetry payload.
		JSONObject map = (JSONObject) inReq.getJsonRequest();
		manager.handleSensorTelemetry(map);
	}

	public void generateWindowSpectrograms(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		manager.generateWindowSpectorgrams(inReq);
	}

	public void generateCluster(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		manager.generateWindowClusters(inReq);
	}
	public void runPipeline(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		inReq.putPageValue("pipeline", manager.runPipeline(inReq));
	}

	public void handleWindowEvent(WebPageRequest inReq) {

		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		JSONObject map = (JSONObject) inReq.getJsonRequest();

		manager.trackWindowEvent(map);

	}

	/**
	 * Sends the startRun command to the DSP service; it does not call DspManager.start, which
	 * launches the local script.
	 */
	public void startServer(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		DspManager manager = (DspManager) bench.getBean("dspManager");
		manager.startRun();
	}

	@Override
	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;

	}
}
