/*
 * Handles web requests for live tests run in a learning group. It loads a test plan, stores each
 * user's answers through the "responsetracker" searcher, reports and changes the slide shown to
 * the group, and pushes JSON commands to connected users through the bench server. Recording an
 * answer first removes the user's earlier answers to the same question, unless the question allows
 * multiple responses. In vote-counting mode each answer is weighted by the votes the user holds.
 * parseVoteCount is shared by recordResponse and validateVote, so both read vote numbers the same
 * lenient way.
 */
package org.elneno.testbench.modules;

import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.servlet.OpenEditEngine;
import org.openedit.users.User;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;
import org.elneno.testbench.Question;
import org.elneno.testbench.Response;
import org.elneno.testbench.Test;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.livetest.LiveTest;
import org.elneno.testbench.test.TestPlanSearcher;

public class LiveTestModule extends TestBenchModule
	{

	/**
	 * Used by updateActiveNode to log how long it took to notify users.
	 */
	private static final Log log = LogFactory.getLog( LiveTestModule.class );

	/**
	 * Injected through setRequestUtils. updateActiveNode uses it to build a virtual page request
	 * and to reach the web server's engine for page streamers.
	 */
	protected RequestUtils fieldRequestUtils;

	/**
	 * Filled lazily by getEngine from the module manager's "OpenEditEngine" bean.
	 */
	protected OpenEditEngine fieldEngine;

	public RequestUtils getRequestUtils()
		{
		return fieldRequestUtils;
		}

	public void setRequestUtils( RequestUtils inRequestUtils )
		{
		fieldRequestUtils = inRequestUtils;
		}

	/**
	 * Returns null when no learning group can be loaded, before any plan lookup, and throws when
	 * planid names no plan. The LiveTest is built fresh on each call and takes the plan id as its
	 * own id, so recordResponse stores that plan id as "planid" on every saved answer.
	 */
	public LiveTest loadLiveTest( WebPageRequest inReq ) throws Exception
		{

		TestBench bench = getTestBench( inReq );
		TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcher( "testplan" );	
		LearningGroup group = loadLearningGroup( inReq );
		if( group == null )
			{
			return null;
			}
		String planid = inReq.findValue( "planid" );		
		TestPlan plan = bench.getTestPlan( planid );
		if( plan == null )
			{
			throw new OpenEditException( "Live test didnt exist!" );
			}

		// Publishes the plan and the live test manager as page values for the templates that
		// render the live test.
		inReq.putPageValue( "livetestplan", plan );
		inReq.putPageValue( "livetestmanager", bench.getLiveTestManager() );		
		inReq.putPageValue( "testplan", plan );	
		LiveTest test = new LiveTest();
		test.setTestPlan( plan );
		inReq.putPageValue( "livetest", plan);	
		test.setId( planid );

		return test;
		}

	public void recordGenericResponse( WebPageRequest inReq )
		{

		}

	/**
	 * Stores an answer about an arbitrary data record, keyed by searchtype, user and dataid rather
	 * than by a question. Earlier matching records are always deleted first, so a resubmission
	 * replaces rather than adds. A request without "response.value" therefore only clears the
	 * user's earlier answer.
	 */
	public void recordDataResponse( WebPageRequest inReq ) throws Exception
		{
		TestBench bench = getTestBench( inReq );
		loadLearningGroup( inReq );
		Searcher responsetracker = bench.getSearcher( "responsetracker" );
		String[] fields = inReq.getRequestParameters( "field" );
		String[] responses = inReq.getRequestParameters( "response" );
		String searchtype = inReq.getRequestParameter( "searchtype" );
		String dataid = inReq.getRequestParameter( "dataid" );
		HitTracker previous = responsetracker.query().match( "searchtype", searchtype ).match( "user", inReq.getUserName() ).match( "dataid", dataid ).search();
		if( previous.size() > 0 )
			{
			responsetracker.deleteAll( previous, inReq.getUser() );
			}

		String responsevalue = inReq.getRequestParameter( "response.value" );
		if( responsevalue != null )
			{
			Data responseforquestion = responsetracker.createNewData();
			responseforquestion.setValue( "user", inReq.getUserName() );
			responseforquestion.setValue( "responsevalue", responsevalue );
			responseforquestion.setProperty( "ip", inReq.getRequest().getRemoteAddr() );
			responseforquestion.setProperty( "user-agent", inReq.getRequest().getHeader( "User-Agent" ) );			     
			responseforquestion.setProperty( "referringpage", inReq.getReferringPage() );
			responseforquestion.setValue( "date", new Date() );
			responseforquestion.setValue( "searchtype", searchtype );
			responseforquestion.setValue( "dataid", dataid );

			// The "field" parameters name further request fields that updateData copies onto the
			// new record before it is saved.
			if( fields != null )
				{
		    		responsetracker.updateData( inReq, fields, responseforquestion );
				}
			responsetracker.saveData( responseforquestion );
			}

		}

		/**
		 * Failures are reported through the page value "error" ("no-livetest" or "no-question")
		 * instead of an exception. loadLiveTest can still throw when the plan id is unknown.
		 */
		@Override
	public void recordResponse( WebPageRequest inReq ) throws Exception
		{
		TestBench bench = getTestBench( inReq );
		LiveTest test = loadLiveTest( inReq );
		if( test == null || test.getTestPlan() == null )
			{
			inReq.putPageValue( "error", "no-livetest" );
			return;
			}

		LearningGroup group = loadLearningGroup( inReq );
		TestPlan testplan = test.getTestPlan();
		boolean allowsplit = testplan.getBoolean( "splitvotes" );
		Searcher responsetracker = bench.getSearcher( "responsetracker" );
		String trackascount = inReq.getRequestParameter( "trackascount" );		
		String[] fields = inReq.getRequestParameters( "field" );
		String[] responses = inReq.getRequestParameters( "response" );
		String searchtype = inReq.getRequestParameter( "searchtype" );
		String dataid = inReq.getRequestParameter( "dataid" );

		// Stays true unless the question is found and allows multiple responses; it decides
		// whether the user's earlier answers are wiped.
		boolean delete = true;
		
		Question question = null;
		String questionid = inReq.getRequestParameter( "questionid" );
		if( questionid != null )
			{
			question = bench.getQuestion( questionid );
			inReq.putPageValue( "question", question );
			
			if( question != null )
				{
				if( question.getBoolean( "allowmultipleresponses" ) )
					{
					//dont wipe anything
					delete = false;
					}
				}
			}

		// A missing questionid and an unknown question both end here, before anything is deleted.
		if( question == null )
			{
			inReq.putPageValue( "error", "no-question" );
			return;
			}


		// Runs before the null check on responses, so a submission with no "response" values still
		// clears the user's earlier answers to this question in this plan.
		if( delete )
			{			
			HitTracker previous = responsetracker.query().exact( "questionid", questionid ).exact( "user", inReq.getUserName() ).exact( "planid", test.getId() ).search();
			if( previous.size() > 0 )
				{
				responsetracker.deleteAll( previous, inReq.getUser() );
				}
			}

		if( responses == null )
			{
			return;		
			}

		// Only computed in count mode with a learning group; otherwise it stays 0. With no group
		// in count mode, a selected response is saved with responsecount 0 and split votes are
		// never saved.
		int totalAvailableVotes = 0;
		if( trackascount != null && group != null )			
			{
			totalAvailableVotes = bench.getLiveTestManager().getTotalAvailableVotes( group.getId(), testplan.getId(), questionid, inReq.getUserName() );
			}
		
		// Each submitted response id is handled on its own. Ids the question knows get a full
		// record with vote checks. Unknown ids fall to the else branch and are stored with the
		// free-text value.
		for( int i = 0 ; i < responses.length; i++ )
			{
			String responseid = responses[ i ];
			Response response = question.getResponse( responseid );
			if( response != null )
				{
				String responsevalue = inReq.getRequestParameter( responseid + ".value" );
				// "response.value" is one value shared by every response in the request, while
				// "<id>.value" belongs to a single response and takes precedence when both are
				// present.
				String responsetext = inReq.getRequestParameter( "response.value" );
				
				boolean save = true;				
				if( responsevalue != null || responsetext != null )
					{
					Data responseforquestion = responsetracker.createNewData();
					responseforquestion.setValue( "questionid", questionid );
					responseforquestion.setValue( "user", inReq.getUserName() );
					responseforquestion.setValue( "planid", test.getId() );
					if( responsevalue != null )
						{
						responseforquestion.setValue( "responsevalue", responsevalue );
						}
					else
						{
						responseforquestion.setValue( "responsevalue", responsetext);
						}
					responseforquestion.setProperty( "ip", inReq.getRequest().getRemoteAddr() );
					responseforquestion.setProperty( "user-agent", inReq.getRequest().getHeader( "User-Agent" ) );			     
					responseforquestion.setProperty( "referringpage", inReq.getReferringPage() );
					responseforquestion.setValue( "date", new Date() );
					responseforquestion.setValue( "responseid", responseid );
					responseforquestion.setValue( "searchtype", searchtype );
					responseforquestion.setValue( "dataid", dataid );
					responseforquestion.setValue( "responseid", responseid );
					
					if( group != null )
						{
						responseforquestion.setValue( "class", group.getId() );
						}
					
					if( trackascount != null )
						{
						// Split voting reads the count from this response's own value. For
						// example, with 5 available votes, "3" saves responsecount 3, while "6",
						// "0" or a missing value parses outside 1..5 and the record is dropped.
						if( allowsplit && totalAvailableVotes > 1 )
							{
							int votes = parseVoteCount(responsevalue);
							if( votes > 0 && votes <= totalAvailableVotes )
								{
							 	responseforquestion.setValue( "responsecount", votes );
								}
							else
								{
								save = false;
								}
							}
						else if (responseid.equals( responsetext ) )
							{
							responseforquestion.setValue( "responsecount", totalAvailableVotes );
							}
						else
							{
							save = false;
							}
						
						} 
					
					// The extra fields are copied even when save is false; the record is then
					// simply never stored.
					if( fields != null )
		    				{
			    			responsetracker.updateData( inReq, fields, responseforquestion );
		    				}
					
					if( save )
						{
						responsetracker.saveData( responseforquestion );
						}	
					
					}

				}
			else
				{
				//They put something in the response thats not in the questions
				String alternativeresponse = inReq.getRequestParameter("response.value");
				// These free-text records are saved without any vote check, whether or not
				// trackascount is set.
				if( alternativeresponse != null )
					{
					Data responseforquestion = responsetracker.createNewData();
					responseforquestion.setValue( "questionid", questionid );
					responseforquestion.setValue( "user", inReq.getUserName() );
					responseforquestion.setValue( "planid", test.getId() );
					responseforquestion.setValue( "responsevalue", alternativeresponse );

					responseforquestion.setProperty( "ip", inReq.getRequest().getRemoteAddr() );
					responseforquestion.setProperty( "user-agent", inReq.getRequest().getHeader( "User-Agent" ) );			     
					responseforquestion.setProperty( "referringpage", inReq.getReferringPage() );
					responseforquestion.setValue( "date", new Date() );
					responseforquestion.setValue( "responseid", responseid );
					responseforquestion.setValue( "searchtype", searchtype );
					responseforquestion.setValue( "dataid", dataid );
					responseforquestion.setValue( "responseid", responseid );

					if( group != null )
						{
						responseforquestion.setValue( "class", group.getId() );
						}

					if( fields != null )
		    				{
			    			responsetracker.updateData( inReq, fields, responseforquestion );
		    				}
					responsetracker.saveData( responseforquestion );
					}
				
				}
			}
		}

	/**
	 * Reads the request value "groupid" as the course id and "classid" as the learning group id.
	 * Without a matching plan it returns before setting any page values. The JSON object put under
	 * "livetest" carries the online and offline user counts for the group and the current node.
	 */
	public void loadTestStatus( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String courseid = inReq.findValue( "groupid" );

		String groupid = inReq.findValue( "classid" );
		String planid = inReq.findValue( "planid" );		
		TestPlan plan = bench.getTestPlan( planid );
		if( plan == null )
			{
			return;
			}
		String cardslot = inReq.findValue( "cardslot" );
		Data testinfo = bench.getLiveTestManager().loadTestStatus( groupid, courseid, planid, cardslot );
		inReq.putPageValue( "teststatus", testinfo );
		inReq.putPageValue( "livetestplan", plan );
		JSONObject teststatus = new JSONObject();

		teststatus.put( "onlinecount", bench.getActiveUserCount( groupid ) );
		teststatus.put( "offlinecount", bench.getOfflineUserCount( groupid ) );
		teststatus.put( "lg", groupid );
		// Both branches expose the current node; only the cardslot branch also publishes the slot
		// itself.
		if( cardslot != null )
			{
			teststatus.put( "currentnode", testinfo.getValue( "currentnode" ) );
			inReq.putPageValue( "node", testinfo.getValue( "currentnode" ) );
			inReq.putPageValue( "cardslot", cardslot );
			}
		else
			{
			teststatus.put( "currentnode", testinfo.getValue( "currentnode" ) );
			inReq.putPageValue( "node", testinfo.getValue( "currentnode" ) );
			}
		inReq.putPageValue( "livetest", teststatus );
		}

	/**
	 * Moves the whole group to a new slide. The new current node and slot are saved in
	 * "liveteststatus" before any message is sent. Then the page is rendered once per user id and
	 * each user is sent a "slidechange" command containing their own HTML.
	 */
	public void updateActiveNode( WebPageRequest inReq ) throws Exception
		{
		long startTime = System.nanoTime();
		TestBench bench = getTestBench( inReq );
		Searcher liveteststatus = bench.getSearcher( "liveteststatus" );
		String courseid = inReq.findValue( "groupid" );
		String groupid = inReq.findValue( "classid" );
		String planid = inReq.findValue( "planid" );		
		TestPlan plan = bench.getTestPlan( planid );
		String entryid = inReq.findValue( "planentry" );

		inReq.putPageValue( "livetestplan", plan );

		String slot = inReq.findValue( "cardslot" );

		Data testinfo = bench.getLiveTestManager().loadTestStatus( groupid, courseid, plan.getId(), slot );
		testinfo.setValue( "currentnode", entryid );
		testinfo.setValue( "cardslot", slot );
		liveteststatus.saveData( testinfo );

		JSONObject command = new JSONObject();
		command.put( "command", "slidechange" );
		command.put( "courseid", courseid );
		command.put( "planid", planid );
		command.put( "nodeid", entryid );
		command.put( "classid", groupid );

		long middle = System.nanoTime();
		long duration = ( middle - startTime ) / 1000000;

		List users = bench.loadUserIds( groupid );
		//Also include the presenter if it was left out
		String currentUserId = inReq.getUser() != null ? inReq.getUser().getId() : inReq.getUserName();
		if( currentUserId != null && !users.contains(currentUserId) )
			{
			users.add( currentUserId );
			}
		String pathroot  = inReq.findValue( "pathroot" );
		// The page is rendered with oemaxlevel=1 and the plan and slot passed as query parameters.
		String path = pathroot + "?oemaxlevel=1&planid=" + planid + "&cardslot=" + slot;
		Page page = getPageManager().getPage( path );
		log.info("creating page request");
		// One virtual request is reused for every user. createNodeHtml switches its user and
		// resets its writer after each render, so output does not pile up across users.
		WebPageRequest req = getRequestUtils().createVirtualPageRequest(path,inReq.getUser(),inReq.getUserProfile() );
		log.info("done creating page request");
		int count = 0;
		for (Iterator iterator = users.iterator(); iterator.hasNext();) {
				// A fresh page streamer is attached to the shared request before each user's
				// render.
				getRequestUtils().getWebServer().getOpenEditEngine().createPageStreamer( page, req );
				String userid = (String)iterator.next();
				String nodehtml = createNodeHtml( req, userid );
				command.put( "content", nodehtml );
				command.put( "userid", userid );
				command.put( "cardslot", slot );
				bench.getBenchServer().sendMessage( userid, command );
		}
		long endTime = System.nanoTime();
		duration = (endTime - middle) / 1000000 ;
		log.info("Took " + duration + " to notifty all users");
		}

	/**
	 * Looks up the engine bean only on the first call and caches it in fieldEngine.
	 */
	public OpenEditEngine getEngine()
		{
		if( fieldEngine == null )
			{
			fieldEngine = (OpenEditEngine)getModuleManager().getBean( "OpenEditEngine" );
			}

		return fieldEngine;
		}
	/**
	 * Renders the page as the given user by setting that user and profile on the request, then
	 * returns the rendered text. After each render a new empty StringWriter is installed so the
	 * next call starts blank. Unknown user ids return "{}" without rendering anything.
	 */
	protected String createNodeHtml( WebPageRequest inReq, String inUserid )
		throws Exception
		{
		URLUtilities urlUtil = (URLUtilities)inReq.getPageValue( "url_util" );
		TestBench bench = getTestBench( inReq );
		MediaArchive archive = getMediaArchive( inReq );
                User user = bench.getUserManager().getUser( inUserid );
		if( user == null )
			{			
			return "{}";
			}
	    	UserProfile profile = (UserProfile)archive.getData("userprofile", inUserid );

		inReq.putPageValue( "user", user );
		inReq.putPageValue( "userprofile", profile  );
		inReq.setUser( user );
		inReq.setUserProfile( profile );
        	// The home prefix is set as a protected page value from the request's URL utilities.
        	inReq.putProtectedPageValue( "home", urlUtil.relativeHomePrefix() );

		inReq.getPageStreamer().render();
		String jobsubmit = inReq.getWriter().toString();
		inReq.setWriter( new StringWriter() );
		return jobsubmit;
		}

	/**
	 * Sends a "reload" command to every user id of the class in one broadcast. Unlike
	 * updateActiveNode, the presenter is not added and no content is rendered.
	 */
	public void triggerPageReload( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String courseid = inReq.findValue( "groupid" );
		String groupid = inReq.findValue( "classid" );
		String planid = inReq.findValue( "planid" );
				
		JSONObject command = new JSONObject();
		command.put( "command", "reload" );
		command.put( "courseid", courseid );
		command.put( "planid", planid );
		List users = bench.loadUserIds( groupid );
		MediaArchive archive = getMediaArchive( inReq );
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(users, command);
		
		}

	/**
	 * Broadcasts a "disconnectvideoroom" command to the class's users, built the same way as the
	 * reload command.
	 */
	public void muteVideoRooms( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		String courseid = inReq.findValue( "groupid" );
		String groupid = inReq.findValue( "classid" );
		String planid = inReq.findValue( "planid" );
				
		JSONObject command = new JSONObject();
		command.put( "command", "disconnectvideoroom" );
		command.put( "courseid", courseid );
		command.put( "planid", planid );
		List users = bench.loadUserIds( groupid );
		MediaArchive archive = getMediaArchive( inReq );
		TestBench tb = getTestBench(inReq);
		tb.getBenchServer().broadcastMessage(users, command);
		
		}
	
	public void updateClassResults( WebPageRequest inReq )
		{
		TestBench bench = getTestBench( inReq );
		Test test = getActiveTest(inReq);
		test.get( "class" );
		test.get( "course" );		
		String planid = inReq.findValue( "planid" );
		TestPlan plan = bench.getTestPlan( planid );
		
		Searcher testanalysis = bench.getSearcher( "testanalysis" );
		}

	/**
	 * Checks that the votes spread over the submitted responses do not exceed what the user holds.
	 * For example, with 4 available votes, values "2" and "3" sum to 5, so the page is flagged and
	 * the request's remaining actions are cancelled. The method returns quietly when any id is
	 * missing or no responses were sent.
	 */
	public void validateVote(WebPageRequest inReq)
		{
		TestBench bench = getTestBench( inReq );
		
		String questionid = inReq.findValue( "questionid" );		
		String groupid = inReq.findValue( "classid" );
		String planid = inReq.findValue( "planid" );

		if (questionid == null || groupid == null || planid == null)
			return;
		
		int proxycount = bench.getLiveTestManager().getTotalAvailableVotes( groupid, planid, questionid, inReq.getUserName() );
		
		String[] fields = inReq.getRequestParameters( "response" );
		if( fields == null )
			{
			return;
			}
		
		int votes = 0;
		for( int i = 0; i < fields.length; i++ )
			{
			String field = fields[i];
			String value = inReq.findValue( field + ".value" );
			// Unparseable or missing values count as 0, so they never push the total over the
			// limit.
			votes +=  parseVoteCount( value );
			}	
		if( votes > proxycount )
			{
				inReq.putPageValue( "toomanyvotes", true );
				inReq.putPageValue( "proxycount", proxycount );
				inReq.putPageValue( "votes", votes );
				inReq.setCancelActions( true );
			}
		}


	 
		/**
		 * Lenient integer reader for vote fields. It trims the value and strips "$" and ",", so
		 * "$1,200" gives 1200. Null, empty, "-", non-numeric and out-of-range text all give 0. A
		 * signed value such as "-3" still parses to -3.
		 */
		protected int parseVoteCount( String inValue )
		{
		if( inValue == null )
		    {
		    return 0;
		    }
		String cleaned = inValue.trim().replace( "$", "" ).replace( ",", "" );
		if( cleaned.length() == 0 || "-".equals( cleaned ) )
		    {
		    return 0;
		    }
		try
		    {
		    return Integer.parseInt( cleaned );
		    }
		catch( NumberFormatException inException )
		    {
		    //ignore exceptions
		    }
		return 0;
		}		

	 /**
	  * Makes sure a plan exists for the given planid. If none is found, a new plan with that id is
	  * created, named after the learning group, and saved before being published as
	  * "livetestplan".
	  */
	 public void loadVotePackage( WebPageRequest inReq ) throws Exception
		 {

		 TestBench bench = getTestBench( inReq );
		 TestPlanSearcher searcher = (TestPlanSearcher)bench.getSearcher( "testplan" );	
		 LearningGroup group = loadLearningGroup( inReq );
		 String planid = inReq.findValue( "planid" );
		 TestPlan plan = bench.getTestPlan( planid );
		 if( plan == null )
			 {
			 plan = (TestPlan)searcher.createNewData();
			 plan.setId( planid );
			 plan.setName(group.getName());
			 searcher.saveData( plan );
			 }

		 inReq.putPageValue( "livetestplan", plan );
		 }


	}
