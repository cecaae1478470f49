/*
 * Loads, saves, archives and reconciles tests stored as XML pages under
 * /WEB-INF/data/<catalog>/tests/<user>/<id>.xml, and keeps one active Test per user id in memory.
 * getTestById parses a file into a Test with its properties, question nodes and recorded
 * responses, and saveTest writes the same layout back, rendering nodes through XmlTestNodeBuilder.
 * New ids come from a file-backed counter. The TestBench bean supplies users, questions and plans,
 * so the ModuleManager and catalog id must be set before most calls. updateTest brings a live
 * test's nodes in line with a changed TestPlan.
 */
package org.elneno.testbench;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Category;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.locks.Lock;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.IntCounter;
import org.openedit.xml.XmlArchive;

public class TestManager extends XmlArchive
{
    /**
     * Maps a user id to that user's active Test; created lazily as a plain HashMap, which is not
     * synchronized.
     */
    protected Map fieldTestMap;
    protected String fieldCatalogId;
    protected TestSourcePathCreator fieldPathCreator;
    /**
     * Source of new test ids; built lazily by getIntCounter unless injected.
     */
    protected IntCounter fieldIntCounter;
    /**
     * Resolved lazily from the ModuleManager in getTestBench unless injected.
     */
    protected TestBench fieldTestBench;
    protected ModuleManager fieldModuleManager;
    protected XmlTestNodeBuilder fieldTestNodeBuilder;
    
    public XmlTestNodeBuilder getTestNodeBuilder()
    {
        if (fieldTestNodeBuilder == null)
        {
            fieldTestNodeBuilder = new XmlTestNodeBuilder();
        }
        return fieldTestNodeBuilder;
    }

    public void setTestNodeBuilder(XmlTestNodeBuilder inTestNodeBuilder)
    {
        fieldTestNodeBuilder = inTestNodeBuilder;
    }


    private static final Log log = LogFactory.getLog(TestManager.class);

    public TestSourcePathCreator getPathCreator()
    {
        if (fieldPathCreator == null)
        {
            fieldPathCreator = new TestSourcePathCreator();
        }
        return fieldPathCreator;
    }

    public void setPathCreator(TestSourcePathCreator inPathCreator)
    {
        fieldPathCreator = inPathCreator;
    }

    public ModuleManager getModuleManager()
    {
        return fieldModuleManager;
    }

    public void setModuleManager(ModuleManager inModuleManager)
    {
        fieldModuleManager = inModuleManager;
    }

    public String getCatalogId()
    {
        return fieldCatalogId;
    }

    public void setCatalogId(String inCatalogId)
    {
        fieldCatalogId = inCatalogId;
    }


    // *************************************************
    // Active tests by user
    // *************************************************

    public Map getTestMap()
    {
        if (fieldTestMap == null)
        {
            fieldTestMap = new HashMap();
        }
        return fieldTestMap;
    }

    public void setTestMap(Map inTestMap)
    {
        fieldTestMap = inTestMap;
    }

    /**
     * Returns null when the user has no active test.
     */
    public Test getActiveTest(final User inUser)
    {

        return (Test) getTestMap().get(inUser.getId());
    }

    /**
     * Replacing a different test stops the old one; putting the same instance again leaves it
     * running.
     */
    public void setActiveTest(final User inUser, Test inTest)
    {
        Test previous = (Test) getTestMap().put(inUser.getId(), inTest);

        if (previous != null && previous != inTest)
        {
            previous.stop();
        }
    }

    /**
     * Takes a user id, the same key the active-test map uses; an unknown id does nothing.
     */
    public void clearTest(String inId)
    {
        Test test = (Test) getTestMap().remove(inId);
        if (test != null)
        {
            test.stop();
        }
    }

    public String getTestDataPath()
    {
        return null;
    }

    /**
     * inUser is the folder name under tests and inId the file name without .xml. A missing file
     * returns null rather than throwing, and a parse failure is wrapped in OpenEditException with
     * the page path.
     */
    public Test getTestById(final String inId, final String inUser)
    {
        Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/tests/" + inUser + "/" + inId + ".xml");
        boolean needsresave = false;
        if (!page.exists())
        {
            return null;
        }
        Test test = new Test(getTestBench());
        test.setId(inId);

        Element root = null;
        try
        {
            long startTime = System.nanoTime();
            root = getXmlUtil().getXml(page.getReader(), "UTF-8");
            long endTime = System.nanoTime();

            long l = endTime - startTime;
        }
        catch (Exception ex)
        {
            throw new OpenEditException("Could not load test " + inId + " " + page.getPath(), ex);
        }
        // The name falls back to the id attribute when absent.
        test.setName(root.attributeValue("name") != null ? root.attributeValue("name") : root.attributeValue("id"));
        // Boolean.valueOf gives false for anything but "true" ignoring case, including a missing
        // attribute.
        test.setSubmitted(Boolean.valueOf(root.attributeValue("submitted")));
        String starttime = root.attributeValue("starttime");
        if (starttime != null)
        {
            test.setStartTime(DateStorageUtil.getStorageUtil().parseFromStorage(starttime));
        }
        String finishtime = root.attributeValue("finishtime");
        if( finishtime != null){
            test.setFinishTime(DateStorageUtil.getStorageUtil().parseFromStorage(finishtime));
        }
        // totaltime and remainingtime must be integers; Integer.valueOf throws
        // NumberFormatException otherwise, and it is not caught here.
        String totaltime = root.attributeValue("totaltime");
        if( totaltime != null){
            test.setTime(Integer.valueOf(totaltime));
        }
        String remainingtime = root.attributeValue("remainingtime");
        if( remainingtime != null){
            test.getTestTimer().setSeconds(Integer.valueOf(remainingtime));
        }
        // Tests saved without a starttime take their start from creationdate instead.
        if (starttime == null)
        {
            String created = root.attributeValue("creationdate");
            test.setStartTime(DateStorageUtil.getStorageUtil().parseFromStorage(created));
        }
        String username = root.attributeValue("user");
        if (username != null)
        {
            // The user attribute is looked up through the bench's UserManager.
            User user = getTestBench().getUserManager().getUser(username);
            test.setUser(user);
        }
        

        for (Iterator iterator = root.elementIterator("property"); iterator.hasNext();)
        {
            Element element = (Element) iterator.next();
            String id = element.attributeValue("id");
            String val = element.getText();
            // A stored sourcepath is skipped because it is recomputed from inUser and inId at the
            // end.
            if( id != null && val != null && !"sourcepath".equals( id) )
            {
                test.setProperty(id, val);
            }
        }

        Element results = root.element("questions");
        for (Iterator iterator1 = results.elementIterator(); iterator1.hasNext();)
        {
            Element prop = (Element) iterator1.next();
            String id = prop.attributeValue("questionid");
            String testnodeid = prop.attributeValue("id");
            String responseid = prop.attributeValue("responseid");
            String responseval = prop.getText();
            String type = prop.attributeValue("type");

            // An entry with a type other than question becomes a node holding only that type,
            // keeping its place in the node order.
            if (type != null && !"question".equals(type))
            {
                TestNode testNode = new TestNode();
                testNode.setProperty("type", type);
                test.addNode(testNode);
            }
            
            // Entries without a questionid are logged and skipped.
            if (id == null)
            {
                log.error("Data error: " + id);
                continue;
            }

            // Questions no longer found in the archive are dropped, so the loaded test can have
            // fewer nodes than the file.
            Question question = getTestBench().getQuestionArchive().getQuestionById(id);
            if (question != null)
            {

                TestNode testNode = new TestNode();
                testNode.setQuestion(question);
                test.addNode(testNode);
                // A saved responseid takes precedence over free text; an entry with neither gets a
                // node without a response.
                if( responseid != null && responseid.length() > 0)
                {
                    test.recordResponse(testNode, responseid,  false, false);
                }
                else if(responseval != null && responseval.length() > 0)
                {
                    test.recordResponse(testNode, responseval,  false, false);
                }
                // Every XML attribute of the entry, including questionid and responseid, is copied
                // onto the node as a property.
                for (Iterator iter2 = prop.attributeIterator(); iter2.hasNext();)
                {
                    Attribute element = (Attribute) iter2.next();
                    String name = element.getName();
                    String val = element.getText();
                    testNode.setProperty(name, val);
                }
            }
        }

        // Runs after all nodes and responses are in place so the status reflects them.
        test.updateStatus();

        // The plan id comes from the plan attribute, else from a plan property read earlier.
        String planid = root.attributeValue("plan");
        if (planid == null)
        {
            planid = test.get("plan");
        }
        TestPlan testPlan = getTestBench().getTestPlan(planid);
        test.setTestPlan(testPlan);
        
        // Example: inUser "admin" and inId "17" give sourcepath "admin/17", the form
        // getTestBySourcePath splits.
        test.setProperty("sourcepath", inUser + "/" + inId);
        
        return test;
    }

    /**
     * Assigns an id and source path on first save, then serialises the whole test and overwrites
     * its XML file. The target folder comes from the user's user name, while sourcepath is built
     * from the user's id.
     */
    public void saveTest(final Test inTest)
    {
        if (inTest.getId() == null)
        {
            // nextId is synchronized, so concurrent first saves get distinct ids.
            inTest.setId(nextId());
        }
        if (inTest.getSourcePath() == null)
        {
            inTest.setProperty("sourcepath", inTest.getUser().getId() + "/" + inTest.getId());
            inTest.setSourcePath(inTest.getUser().getId() + "/" + inTest.getId());
        }
        Element root = DocumentHelper.createElement("test");
        root.addAttribute("id", inTest.getId());
        root.addAttribute("name", inTest.getName());

        if (inTest.getUser() == null)
        {
            root.addAttribute("user", inTest.getSourcePath());
        }
        else
        {
            root.addAttribute("user", inTest.getUser().getId());
        }
        // complete is written to the file but getTestById does not read it back.
        root.addAttribute("complete", String.valueOf(inTest.isComplete()));
        root.addAttribute("submitted", String.valueOf(inTest.isSubmitted()));
        if( inTest.getStartTime() != null){
            root.addAttribute("starttime", DateStorageUtil.getStorageUtil().formatForStorage(inTest.getStartTime()));
        }
        if( inTest.getFinishTime() != null){
            root.addAttribute("finishtime", DateStorageUtil.getStorageUtil().formatForStorage(inTest.getFinishTime()));
        }
        root.addAttribute("totaltime", String.valueOf(inTest.getTime()));
        // remainingtime is the timer's current seconds, which getTestById restores into the timer.
        root.addAttribute("remainingtime", String.valueOf(inTest.getTestTimer().getSeconds()));

        Element categories = root.addElement("categories");

        for (Iterator iterator1 = inTest.getCategories().iterator(); iterator1.hasNext();)
        {
            Category category = (Category) iterator1.next();
            Element child = categories.addElement("category");
            child.addAttribute("id", category.getId());
        }

        // Only properties with a non-null value are written, each as a property element with the
        // key in id.
        for (Iterator iterator2 = inTest.getProperties().keySet().iterator(); iterator2.hasNext();)
        {
            String prop = (String) iterator2.next();
            String value = inTest.get(prop);
            if (value != null)
            {
                Element child = root.addElement("property");
                child.addAttribute("id", prop);
                child.setText(value);
            }
        }

        // Node order is kept, and each node is rendered by XmlTestNodeBuilder.toXml.
        Element responses = root.addElement("questions");
        for (Object o : inTest.getNodes()) {
			TestNode q = (TestNode) o;
			if (q.getId() == null) {
			}
			Element testentry = getTestNodeBuilder().toXml(q);

			responses.add(testentry);
		}
        
        Page userQuestion = getPageManager().getPage("/WEB-INF/data/"+ getCatalogId() +"/tests/" + inTest.getUser().getUserName() + "/" + inTest.getId() + ".xml");
        Lock lock = null;
        // The XML is encoded with the page's own character encoding.
        OutputStream out = getPageManager().saveToStream(userQuestion);
        getXmlUtil().saveXml(root, out,userQuestion.getCharacterEncoding() );
    }

    public void clear()
    {
    }

    /**
     * Synchronized so two callers never read the same counter value; returns the number from
     * incrementCount as text.
     */
    public synchronized String nextId()
    {
        String countString = String.valueOf(getIntCounter().incrementCount());

        return countString;
    }

    /**
     * Built on first use with label testIdCount and pointed at tests/test.properties under the
     * bench's catalog as its counter file.
     */
    public IntCounter getIntCounter()
    {
        if (fieldIntCounter == null)
        {
            fieldIntCounter = new IntCounter();
            fieldIntCounter.setLabelName("testIdCount");
            Page prop = getPageManager().getPage("/WEB-INF/data/"+getTestBench().getCatalogId()+"/tests/test.properties");
            File file = new File(prop.getContentItem().getAbsolutePath());
            fieldIntCounter.setCounterFile(file);
        }
        return fieldIntCounter;
    }

    public void setIntCounter(IntCounter inIntCounter)
    {
        fieldIntCounter = inIntCounter;
    }

    public TestBench getTestBench()
    {
        if (fieldTestBench == null)
        {
            // Requires a ModuleManager; the bean named testBench is looked up under this manager's
            // catalog id.
            fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
        }
        return fieldTestBench;
    }

    /**
     * Expects "user/id". Example: "admin/17" loads id 17 from folder admin; segments past the
     * second are ignored, and a path without a slash throws ArrayIndexOutOfBoundsException.
     */
    public Test getTestBySourcePath(String inTestpath)
    {
    	if ( inTestpath == null)
    	{
    		return null;
    	}
        String[] splits = inTestpath.split("/");
        return getTestById( splits[1], splits[0] );
    }

	/**
	 * Uses the user's id as the folder name.
	 */
	public Test getTestById(String inId, User inUser) {
		return getTestById(inId, inUser.getId() );
	}

	/**
	 * Renames the test's XML to a .archive file beside it instead of erasing it, so getTestById no
	 * longer finds it; a missing file is left alone.
	 */
	public void deleteTest(Test inTest)
	{
		Page page = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/tests/" + inTest.getSourcePath() + ".xml");
		if (page.exists()) 
		{
			Page target = getPageManager().getPage("/WEB-INF/data/" + getCatalogId() + "/tests/" + inTest.getSourcePath() + ".archive" );
			getPageManager().movePage(page, target);
		}		
	}

	/**
	 * Drops nodes whose planentry is not in currentplan, then inserts question nodes for plan
	 * entries whose question has no node yet. Entries of any other type are never inserted here.
	 */
	public void updateTest(TestBench inBench, Test livetest, TestPlan currentplan) 
	{
		QuestionSearcher searcher = inBench.getQuestionSearcher();
		
		List nodes = livetest.getNodes();
		
		//Remove nodes whose plan entry no longer exists
		ArrayList toremove = new ArrayList();
		for (Iterator iterator = nodes.iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			PlanEntry entry = currentplan.getPlanEntry( node.get("planentry") );
			if( entry == null ) {
				toremove.add(node);
			}
		}
		// Removal is collected first and applied in this second loop, since removing while
		// iterating the node list would throw ConcurrentModificationException.
		for (Iterator iterator = toremove.iterator(); iterator.hasNext();)
		{
			TestNode node = (TestNode) iterator.next();
			livetest.getNodes().remove(node);
		}
		
		//Add nodes for plan entries that have none yet
		for (Iterator iterator = currentplan.getPlanEntries().iterator(); iterator.hasNext();)
		{
			PlanEntry entry = (PlanEntry) iterator.next();
			// indexOf finds the first equal entry, so duplicate entries share one position.
			// Inserting at the plan index assumes the earlier nodes already match the plan's
			// order; the index is capped at the current node count.
			int index = currentplan.getPlanEntries().indexOf(entry);
			String questionid = entry.get("questionid");
			// A node already holding this question is kept as is, even if its position differs
			// from the plan.
			TestNode node = livetest.getNodeForQuestion(questionid);
			if( node == null ) 
			{
				String type = entry.get("type");
				if( type == null ) 
				{
					type = "question";
				}
				if( "question".equals( type ) ) 
				{
					Question q = (Question)searcher.searchById(questionid);
					if( q == null) 
					{
						// A question the searcher cannot find ends the method, so later plan
						// entries are not added in this call.
						return;
					}
					TestNode testNode = new TestNode();
					testNode.setProperty("planentry", entry.getId());
					testNode.setProperty("type", "question");
					testNode.setId( entry.getId() );
					testNode.setQuestion(q);
					testNode.setProperty( "timecode", entry.get("timecode"));
					// Example: with 5 plan entries and 2 nodes left, the entry at index 4 is
					// inserted at position 2, the end of the list.
					livetest.getNodes().add(Math.min(index, livetest.getNodes().size()), testNode); //Insert at the correct point in list
				}
			}
		}
	}

	

}
