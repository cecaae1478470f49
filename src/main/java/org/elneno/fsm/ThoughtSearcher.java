/*
 * Extends the Elastic searcher so that each indexed record also gets graph-proximity fields. The
 * anchor frame is found from the record's "framepath", or from its "frame" id, and a FrameWalker
 * then lists the frame paths reachable from it at depths 2 through 10. Failures are logged and do
 * not stop indexing.
 */
package org.elneno.fsm;

import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.opensearch.core.xcontent.XContentBuilder;
import org.elneno.testbench.TestBench;

public class ThoughtSearcher extends BaseElasticSearcher {
  private static final Log log = LogFactory.getLog(ThoughtSearcher.class);
  
  protected TestBench fieldTestBench;
  
  public TestBench getTestBench()
  {
	  if( fieldTestBench == null) {
		  // Looked up once, as the "testBench" bean for this catalog, and cached.
		  fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(), "testBench");
			
	  }
	return fieldTestBench;
  }

  public void setTestBench(TestBench inTestBench)
  {
	fieldTestBench = inTestBench;
  }

  
  
  @Override
  public void addCustomFields(XContentBuilder inContent, Data inData) {
    super.addCustomFields(inContent, inData);

    FrameSearcher frameSearcher = getTestBench().getFrameManager().getFrameSearcher();

    String framepath = (String) inData.get("framepath");
	    
    try {

      ElneNo anchor = null;
      // A record with neither "framepath" nor "frame" gets no extra fields.
      if (framepath == null) {
        String id = (String) inData.get("frame");
        if (id == null)
        {
          return;
        }
        log.info("sent FRAME rather than frame path");
        anchor = (ElneNo) frameSearcher.loadData(id);
      }
      if (anchor == null) {
        anchor = frameSearcher.loadFrameByPath(framepath);
      }
      if (anchor == null) {
        // An unresolved path is indexed as given, with no proximity fields.
        inContent.field("framepath", framepath); // fallback
        return;
      }
      FrameWalker walker = new FrameWalker(frameSearcher);

      // Store anchor path
      inContent.field("framepath", anchor.getFramePath());
      
      
      Set<String> cumulativePaths = new LinkedHashSet<>();
      // Each walk includes the anchor and every frame within step hops. For A→B→C, step 2 gives
      // [A, B, C]. framewithin holds the union of all steps so far.
      for (int step = 2; step <= 10; step++) {
        Set<ElneNo> stepFrames = walker.walk(anchor, step);

        Set<String> stepPaths = new LinkedHashSet<>();
        for (ElneNo f : stepFrames) {
          stepPaths.add(f.getFramePath());
        }

        inContent.field("frameproximity" + step, stepPaths.toArray(new String[0]));
        
        cumulativePaths.addAll(stepPaths);
        inContent.field("framewithin" + step, cumulativePaths.toArray(new String[0]));
      }
      

    } catch (Exception e) {
      // Fields already written stay in the document.
      log.error("Failed to add frame proximity for " + inData.getId(), e);
    }
  }

}
