/*
 * Instructor actions on tests: listing the user's groups, searching tests under a permission
 * filter, redirecting to a review page, and saving per-question feedback with an optional email.
 * Searches by users without testing.admin are limited to permission values built from the user
 * name and, when the user instructs the class, the class id.
 */
package org.elneno.testbench.modules;

import java.util.Collection;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.users.User;
import org.elneno.testbench.Question;
import org.elneno.testbench.Test;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestNode;
import org.elneno.testbench.TestSearcher;
import org.elneno.testbench.learninggroup.LearningGroup;

public class InstructorModule extends BaseTestingModule {
	private static final Log log = LogFactory.getLog(InstructorModule.class);
	
	public void loadInstructorGroups(WebPageRequest inReq )
	{
		getTestBench(inReq);
		User user = inReq.getUser();
		
		Collection groups = user.getGroups();
		
		inReq.putPageValue("groups", groups);
		
		
	}
	
	public HitTracker searchTests(WebPageRequest inReq ) {
        log.info("starting search");
        TestBench bench = getTestBench(inReq);
        TestSearcher searcher = bench.getTestSearcher();
        SearchQuery query = searcher.createSearchQuery();

        String classid = inReq.findValue("classid");
        if(classid != null) {
        	query.addExact("class", classid);
        }
        addPermissions(query, inReq.getUser(), classid, bench);
        return searcher.cachedSearch(inReq, query);
    }

    protected void addPermissions(SearchQuery inQuery, User inUser, String inClassId, TestBench inTestBench) {
        // Users with testing.admin get only the class filter; everyone else also gets an OR group
        // on the permissions field.
        if (!inUser.hasPermission("testing.admin")) {
            inQuery.addOrsGroup("permissions", getPermissionFilter(inUser, inClassId, inTestBench));
        }
    }

    /**
     * User u1 gives useru1; if u1 instructs class c7 and c7 was passed, the filter becomes "useru1
     * c7".
     */
    protected String getPermissionFilter(User inUser, String inClassId, TestBench inTestBench) {
        StringBuffer permissions = new StringBuffer();
        permissions.append("user"+inUser.getUserName());
        if(inClassId != null) {
            if (inTestBench.checkInstructor(inUser, inClassId)){
                permissions.append(" "+inClassId);
            }
        }
        return permissions.toString();
    }

    public void jumpToReview(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup group = loadLearningGroup(inReq);

		String id = inReq.getRequestParameter("id");
		
	    // E.g. application demo, group g1 and id t5 give
	    // /demo/classes/g1/instructor/instructorreview/viewtest.html?id=t5.
	    String url = "/" + bench.getApplicationId() +  "/classes/" + group.getId() + "/instructor/instructorreview/viewtest.html?id=" + id;
		
		inReq.redirect(url);
	}
    
	public void sendStudentFeedback(WebPageRequest inReq) 
	{
		TestBench tb = getTestBench(inReq);
		getMediaArchive(inReq);
		String testid = inReq.getRequestParameter("testid");
		Test test = (Test) tb.getData("test", testid);
		test.setValue("reviewcompleted", true);
		User user = test.getUser();
		String type = test.get("testmode");
		Data mode = tb.getData("testmode",type);
		// The testmode record's name replaces work when that record exists.
		String modestring = "work";
		if( mode != null)
		{
			modestring = mode.getName();
		}
		// The subject uses the string forms of the user and the test plan.
		String subjectline = user + ", your " + modestring + " " + test.getTestPlan() + " has been marked.";
		
		//Store the feedback for each question
		for (Iterator iterator = test.getNodes().iterator(); iterator.hasNext();) {
			TestNode node = (TestNode) iterator.next();
			Question question = node.getQuestion();
			// Each node's feedback comes from the parameter named feedback- plus the question id;
			// a missing parameter yields null.
			String feedback = inReq.getRequestParameter("feedback-" + question.getId());
			node.setProperty("feedback", feedback);
		}
		String testfeedback =  inReq.getRequestParameter("testfeedback" );
		test.setProperty("testfeedback", testfeedback);
		// reviewcompleted and all feedback are saved together in this one saveTest call.
		tb.saveTest(test);
		inReq.putPageValue("test", test);
		String sendstring = inReq.getRequestParameter("sendemail");
		// The email goes out only when sendemail is exactly the string true.
		if("true".equals(sendstring))
		{
			tb.sendEmail(user, inReq, subjectline);
			inReq.putPageValue("emailsent",true);
		}
	}
    
	
}
