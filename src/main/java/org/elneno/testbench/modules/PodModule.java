/*
 * Web actions for pods, which are classes that students join. Each public method reads the pod and
 * its parameters from the WebPageRequest through loadPod and getTestBench, reads or writes
 * searcher records, and puts the results into page values for the page that renders next.
 * Membership is kept as "studentclasses" rows that link a userprofile to a learninggroup (the pod
 * id), and most listing methods query those rows. Bulk class creation needs addBulkClasses first,
 * which parks unsaved pods in the "pods" cache; loadBulkSave previews them and finalizeBulkSave
 * saves or discards them.
 */
package org.elneno.testbench.modules;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.openedit.util.Replacer;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.TestPlan;
import org.elneno.testbench.pod.Pod;
import org.elneno.testbench.pod.PodSearcher;
import org.elneno.testbench.util.DataComparitor;

/**
 * Each public method takes only the request, and these methods call one another directly, so page
 * values set by one are visible to the next.
 */
public class PodModule extends BaseTestingModule
{
	private static final Log log = LogFactory.getLog(PodModule.class);
	
    public void trackAccessClass(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Pod course = loadPod(inReq);
		HashMap map  = new HashMap();
		map.put("pod", course.getId());
		// The map carries the pod id so that listeners of the "launched" event can tell which pod
		// was opened.
		bench.fireFrameEvent(inReq,inReq.getUser(),"launched",course,"pod",map);		
	}
	public void handleFreeRegistration(WebPageRequest inReq) throws Exception
	{
		// Anonymous requests do nothing at all, so they are neither enrolled nor redirected.
		if( inReq.getUser() != null)
		{
			TestBench bench = getTestBench(inReq);
			Store store = getStore(inReq);
			Pod course = loadPod(inReq);
			if( course == null)
			{
				log.info("no course for product, nothing to do");
				return;
			}
			String productid = inReq.findValue("productid");
			Product product = store.getProduct(productid);
			// Enrolment happens only when the product costs zero and its "podlist" values name
			// this pod; a paid product, or a product missing for the given productid, still falls
			// through to the launch below.
			if( product!= null && product.getYourPrice().isZero() )
			{
				log.info("Free product, allowing sign up");
				Collection<String> values = product.getValues("podlist");
				if( values.contains( course.getId() ) )
				{
					bench.addUserToClass(inReq.getUserName(),course.getId(),"student");
				}
				else
				{
					log.info("Class list not set");
				}
			}
			// The pod id is forced into the request so that launchGroup resolves this same pod no
			// matter which parameter identified it.
			inReq.setRequestParameter("podid", course.getId());
			launchGroup(inReq);
		}
	}
	public boolean checkAccess(WebPageRequest inReq)
	{
		Pod courseGroup = loadPod(inReq);
		// The checks run from cheapest to dearest, and the first one that passes grants access:
		// trade-booth delivery, public registration, a logged-in manager (profile flag or page
		// value), and finally membership of the pod.
		if( "tradebooth".equals(courseGroup.get("deliverytype")))
		{
			return true;
		}
		if( courseGroup.getBoolean("allowpublicregistration"))
		{
			return true;
		}
		org.openedit.users.User user = inReq.getUser();
		if( user == null)
		{
			return false;
		}
		UserProfile profile = inReq.getUserProfile();
		if( profile.getBoolean("managelms"))
		{
			return true;
		}
		// The page value counts only when it is a real Boolean; a String "true" is ignored.
		Object pageValue = inReq.getPageValue("canmanagelms");
		if( pageValue != null && pageValue instanceof Boolean )
		{
			boolean canmanage = ((Boolean) pageValue).booleanValue();
			if( canmanage )
			{
				return true;
			}
		}
		// The membership check reuses the current-user course query, which also sets the "classes"
		// page value as a side effect.
		List courses = loadCoursesForCurrentUser(inReq);
		for (Iterator iterator = courses.iterator(); iterator.hasNext();)
		{
			Data course = (Data) iterator.next();
			if( course.getId().equals(courseGroup.getId() ) ) 
			{
				return true;
			}
		}
		return false;
	}
	public boolean checkInstructor(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Pod courseGroup = loadPod(inReq);
		if( courseGroup == null )
		{
			return false;
		}
		org.openedit.users.User user = inReq.getUser();
		return bench.checkInstructor(user, courseGroup.getId() );
	}
	public List loadCoursesForUser(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		// An "id" request parameter lists another user's classes and takes precedence over the
		// logged-in user; with neither, the method returns null and sets no page value.
		String userName = inReq.getRequestParameter("id");
		if( userName == null)
		{
			userName = inReq.getUserName();
		}
		if( userName == null)
		{
			return null;
		}
		// The sort on learninggroup groups a pod's rows together, and the repeat check below keeps
		// only the first row seen for each pod.
		HitTracker hits = podlist.query().match("userprofile", userName).sort("learninggroup").sort("pinned").sort("startdateDown").search(inReq);
		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Pod grp = bench.getPod(hit.get("learninggroup"));
			if( grp != null) 
			{
				if( !finallist.contains(grp))
				{
					// Pinned pods go to the front, but the final sort on "ordering" decides the
					// order; Collections.sort is stable, so the pinned-first order only survives
					// among pods the comparator treats as equal.
					if( grp.getBoolean("pinned") )
					{
						finallist.add(0,grp);
					}
					else
					{
						finallist.add(grp);
					}						
				}
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("ordering");
		Collections.sort(finallist, comp);
		inReq.putPageValue("classes",finallist);
		return finallist;
	}
	
	public List loadCoursesForCurrentUser(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		String userName = null;
		// userName is always null here, so the name always comes from the logged-in user, unlike
		// loadCoursesForUser.
		if( userName == null)
		{
			userName = inReq.getUserName();
		}
		HitTracker hits = podlist.query().match("userprofile", userName).sort("learninggroup").search(inReq);
		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Pod grp = bench.getPod(hit.get("learninggroup"));
			if( grp != null) 
			{
				if( !finallist.contains(grp))
				{
					finallist.add(grp);
				}
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("name");
		Collections.sort(finallist, comp);

		inReq.putPageValue("classes",finallist);
		return finallist;
	}
	/**
	 * Gathers the test plans a user can take: first those of every pod the user belongs to, then
	 * plans assigned directly through "usertests" rows.
	 */
	public HitTracker loadTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		HitTracker hits = podlist.query().match("userprofile", inReq.getUserName()).search(inReq);
		ArrayList tests = new ArrayList();
		ArrayList entries = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data row = (Data) iterator.next();
			String lgid = row.get("learninggroup");
			Pod g = bench.getPod(lgid);
			if( g != null )
			{
				for (Iterator iterator2 = g.getTestPlans().iterator(); iterator2.hasNext();)
				{
					TestPlan p = (TestPlan) iterator2.next();
					HashMap testentry = new HashMap();
					// A plan shared by two pods is listed once, and its entry records the first
					// pod that contributed it.
					if( !tests.contains(p))
					{
						tests.add(p);
						testentry.put("testplan", p);
						testentry.put("lg",g);
						entries.add(testentry);
						
					}
				}
			}
		}
		Searcher assessmentlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "usertests");
		HitTracker specifictests = assessmentlist.query().match("userid", inReq.getUserName()).search(inReq);
		for (Iterator iterator = specifictests.iterator(); iterator.hasNext();)
		{
			Data entry = (Data) iterator.next();
			TestPlan p = bench.getTestPlan(entry.get("testplan"));
			// Directly assigned plans are added to "plans" but get no entry in "entries", because
			// they have no pod.
			if( p != null && !tests.contains(p))
			{
				tests.add(p);
			}
		}
		inReq.putPageValue("plans",tests);
		inReq.putPageValue("entries",entries);
		// The return value is the membership hits, not the plans; callers read the plans from the
		// page values.
		return hits;
	}
	/**
	 * If the pod folder is missing, creates it for the pod and redirects back to the requested path
	 * 
	 * @param inReq
	 */
	public void checkClassFolder(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = inReq.getRequestParameter("podid");
		if( courseid == null)
		{
			// Without a podid parameter, the pod id is cut out of the path: for
			// "/app/pods/abc/index.html" the prefix "/app/pods/" is removed, leaving
			// "abc/index.html", and cutting at the last slash gives "abc". A deeper path keeps its
			// middle segments in the id.
			String path = inReq.getPath();
			String root = "/" + bench.getApplicationId() + "/pods/";
			path = path.substring(root.length(),path.length());
			path = path.substring(0,path.lastIndexOf("/"));
			courseid = path;
		}
		Page coursefolder = getPageManager().getPage("/" + bench.getApplicationId() + "/pods/" + courseid + "/");
		String redirect = inReq.findValue("redirect");
		if( !coursefolder.exists())
		{
			Pod group = (Pod)bench.getPodSearcher().searchById(courseid);
			if( group != null)
			{
				// The redirect to the same path happens whether or not a pod record was found, so
				// the next request sees the folder if validateFolder created it.
				bench.getPodManager().validateFolder(group,false);
			}
			inReq.redirect(inReq.getPath());
		}
	}
	public HitTracker loadPodList(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		// Returns every membership row of the pod, whatever the role.
		return bench.getSearcher("studentclasses").query().match("learninggroup",grp.getId()).search(inReq);
	}
	public void addUsersToClass(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		// The user list is a HitTracker kept in the session under the id sent as "hitssessionid";
		// only the hits the user selected are enrolled, and each hit's id is used as the user id.
		HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		for (Iterator iterator = hits.getSelectedHitracker().iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			String userid = hit.getId();
			bench.addUserToClass(userid, grp.getId(),"student");
		}
	}
	
	public void  addUserToClass(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		if( grp == null)
		{
			return;
		}
		bench.addUserToClass(userid, grp.getId(),"student");
	}
	public void redirect(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Pod grp = loadPod(inReq);
		List courses = grp.getCourses();
		// Redirects only when the pod has exactly one course; with zero or several courses the
		// request carries on to its own page.
		if( courses.size() == 1)
		{
			String redirect = "/" + bench.getApplicationId() + "/pods/" + grp.getId() + "/courses/" + ((Data)courses.get(0)).getId() + "/";
			inReq.redirect(redirect);
		}
	}
	
	public void  removeUserFromClass(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		bench.removeUserFromClass(userid, grp.getId());
	}
	public HitTracker loadStudentList(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		if( grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		// The profile list is cached per catalog and pod and is rebuilt only when the cache has no
		// entry for it, while the membership query below runs on every call.
		ArrayList finallist = (ArrayList)archive.getCacheManager().get(bench.getCatalogId() + "studentlist", "studentlist" + grp.getId() );
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		// Instructors and archived members are left out; the "onlinestatus" facet lets the page
		// count students by online state.
		HitTracker studentlist = podlist.query().match("learninggroup", grp.getId()).not("grouprole","instructor").not("grouprole","archived").facet("onlinestatus").search();
		if( finallist == null)
		{
			finallist = new ArrayList();
			Searcher up = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "userprofile");

			for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
			{
				Data hit = (Data) iterator.next();
				UserProfile profile = (UserProfile) up.searchById(hit.get("userprofile"));
				if( profile != null)
				{
					User user = (User) profile.getUser();
					// A user with several membership rows in the pod appears once; rows whose
					// profile can't be found are skipped.
					if( !finallist.contains(profile))
					{
						finallist.add(profile);
					}
				}
			}
			DataComparitor comp = new DataComparitor();
			comp.setToSort("firstName");
			Collections.sort(finallist, comp);
			archive.getCacheManager().put(bench.getCatalogId() + "studentlist", "studentlist" + grp.getId(), finallist);
		}
		inReq.putPageValue("students",finallist);
		inReq.putPageValue("studentlist",studentlist);
		return studentlist;
	}
	public Data loadStudentProfile(WebPageRequest inReq)
	{
		Pod grp = loadPod(inReq);
		if( grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);
		Searcher podlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		// Looks up the current user's own membership row in this pod; it stays null when the user
		// is not a member.
		Data profile = podlist.query().match("learninggroup", grp.getId()).exact("userprofile", inReq.getUserName()).searchOne();
		inReq.putPageValue("studentprofile",profile );
		return profile;
	}

	
	public void generateCertificateXml(WebPageRequest inReq)
	{
		Pod course = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		// Builds an XML "map" with one "document" element for the current user, which the
		// certificate page reads from the "xmlmap" page value.
		Element root = DocumentHelper.createElement("map");
		
		String userid = inReq.getUserName();

		addStudentRecord(bench, course, root, userid);
		
		inReq.putPageValue("xmlmap",root);
		
		
	}
	
	protected void addStudentRecord(TestBench bench, Pod inCourse, Element inRoot, String inUserid)
	{
		Element document = inRoot.addElement("document");
		// The "name" property is added only when the user can be found; the course name and date
		// are always written.
		User user  = bench.getUserManager().getUser(inUserid);
		if (user != null){
			Element property = document.addElement("property");
			property.setText(user.getName());
			property.addAttribute("name", "name");
		}
		Element coursename = document.addElement("property");
		coursename.setText(inCourse.getName());
		coursename.addAttribute("name", "coursename");
		
		Element date  = document.addElement("property");
        Date now = new Date();
        // The date is today, formatted as a two-digit day, short month name and four-digit year in
        // the JVM's default locale.
        SimpleDateFormat sf = new SimpleDateFormat("dd-MMM-yyyy");
        date.setText(sf.format(now));
        date.addAttribute("name", "date");
	}
	
	public void startSession(WebPageRequest inReq)
	{
		Pod course = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		
		// The user id comes from the "user.value" field, and nothing happens unless a matching
		// user record exists.
		String userid = inReq.findValue("user.value");
		
		if (userid != null) {
		
			Data user = (Data) bench.getSearcher("user").searchById(userid);
			
			if (user != null) {
				//lets see if we have an active class session
				Searcher sessions = bench.getSearcher("attendance");
	
				// The search for an active session filters on the user only, not the pod, so an
				// open session in any pod stops a new one from being created.
				Data session = sessions.query().exact("user",userid).exact("sessionstatus","active").searchOne();
				if (session == null) {
					//need to create a new one
					session = sessions.createNewData();
			
					String[] fields = inReq.getRequestParameters("field");
					// The request fields are applied first, so the date, time-in and status set
					// next override any values that came in with the form.
					sessions.updateData(inReq, fields, session);
					session.setValue("date", new Date());
					session.setValue("timein", new Date());
					session.setValue("sessionstatus", "active");
				
					//store it to the DB
					sessions.saveData(session);
				
					
				}
			}
		}
	}
	
	public void endSession(WebPageRequest inReq)
	{
		Pod course = loadPod(inReq);
		TestBench bench = getTestBench(inReq);
		
		String sessionid =inReq.findValue("sessionid");
		
		if (sessionid != null) {
			Searcher sessions = bench.getSearcher("attendance");
			// The session is found by id alone, without checking its status, so a session that is
			// already complete is updated again and gets a new timeout.
			Data session = sessions.query().exact("id",sessionid).searchOne();
			if (session != null) {
				//Found a session, so lets complete it
				//Get the HTML fields again
				String[] fields = inReq.getRequestParameters("field");
				sessions.updateData(inReq, fields, session);
			
				//Now complete it
				session.setValue("timeout", new Date());
				session.setValue("sessionstatus","complete");
			
				//save it back
				sessions.saveData(session);
			}
			
		}
		
	}
	
	public void addBulkClasses( WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		PodSearcher searcher = (PodSearcher)bench.getSearcher("pod");
		
		//Need to determine how many requests we need to do
		int count = 20;
		String[] fields = inReq.getRequestParameters("field");
		ArrayList newcourses = new ArrayList();
		//File the ArrayList with new classes and let the HTML tell us which ones to save
		for (int i = 0; i < count; i++) {
			String startdate = inReq.getRequestParameter("startdate" + i);
			String enddate = inReq.getRequestParameter("enddate" + i);
			if (startdate != null && enddate != null) {
				Date start = DateStorageUtil.getStorageUtil().parseFromStorage(startdate);
				Date end = DateStorageUtil.getStorageUtil().parseFromStorage(enddate);

				//registration deadline
				String registrationdeadline = inReq.getRequestParameter("registrationdeadline");
				// The deadline offset is shared by all rows and always ends up zero or negative:
				// "7" becomes -7, so the deadline falls seven days before the start; "0" puts it
				// on the start day; no value gives one day before. A value that isn't a number
				// throws NumberFormatException.
				int daysback = -1;
				if( registrationdeadline != null)
				{
					daysback = Integer.valueOf(registrationdeadline).intValue();
				}
				if(daysback > 0)
				{
					daysback = -1 * daysback;
				}
				
				Data newcourse = searcher.createNewData();
				// Every row starts from the same shared fields, and only the dates, name and id
				// differ per row.
				searcher.updateData(inReq, fields, newcourse);
				newcourse.setValue("startdate",start);
				newcourse.setValue("enddate",end);
				Calendar cal = new GregorianCalendar();
				cal.setTime(start);
				cal.add(Calendar.DAY_OF_YEAR, daysback);
				
				
				newcourse.setValue("registrationdeadline", cal.getTime() );
				
				//There always has to be an ID or use defaults
				String id  = inReq.getRequestParameter("id" + i);
				String name  = inReq.getRequestParameter("name" + i);

				// The template comes from the "podtemplate" field just copied from the request; it
				// gives the name prefix and, when the row has no id, the id prefix, so template id
				// "t1" and name "Spring" give id "t1-Spring".
				Data podtemplate = bench.getData("podtemplate",newcourse.get("podtemplate"));
				
				newcourse.setName( podtemplate + " " + name);
				if( id != null) {
					newcourse.setId(id);
				} else {
					String newId = podtemplate.getId() + "-" + name;
					newcourse.setId(newId);
				}
				newcourses.add(newcourse);
			}
		}
		//Pass them back into Cache and show them to the user
		bench.getMediaArchive().getCacheManager().put("pods","bulkcourses",newcourses);
		inReq.putPageValue("newcourses",newcourses);
	}
	
	public void finalizeBulkSave(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		PodSearcher searcher = (PodSearcher)bench.getSearcher("pod");
		String cancel = inReq.getRequestParameter("cancel");
		if (cancel != null)
		{
			// Cancelling drops the whole "pods" cache region, not just the bulk list.
			bench.getMediaArchive().getCacheManager().clear("pods");
		}
		else {
			//Get list
			ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("pods", "bulkcourses");
			//Save them to database
			searcher.saveAllData(courses,inReq.getUser());
			inReq.putPageValue("newcourses",courses);
			//Clear cache
			bench.getMediaArchive().getCacheManager().clear("pods");
		}
		
		
	}
	
	public void loadBulkSave(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("pods", "bulkcourses");
		inReq.putPageValue("newcourses",courses);
	}
	
	public void fixRegistrationDeadline(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		Searcher groups =  bench.getSearcher("pod");
		HitTracker hits = groups.getAllHits();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
			// Copies the old "registration_deadline" value into "registrationdeadline" only where
			// the new field is still empty, so existing values are never overwritten and running
			// it again changes nothing.
			if (hit.get("registration_deadline") != null && hit.get("registrationdeadline") == null) {
				//need to transfer the value from registration_deadline to registrationdeadline
				hit = (Data) groups.searchById(hit.getId());
				hit.setValue("registrationdeadline",hit.getValue("registration_deadline"));
				groups.saveData(hit);
			}
		}
	}
	
	public void sendEmailToStudents(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
			
		FileUpload command = (FileUpload)tb.getModuleManager().getBean("fileUpload");
		command.setPageManager(getPageManager());
		// Parsing the upload must come before reading the request parameters, because the
		// attachments and the form fields arrive together in the same request.
		UploadRequest properties = command.parseArguments(inReq);
		// Loading the student list also sets the "students" and "studentlist" page values for the
		// pod.
		HitTracker studentlist = loadStudentList(inReq);
		String subject = inReq.getRequestParameter("subject");
		String message = inReq.getRequestParameter("message");
		Replacer replacer = new Replacer();
		String useTemplate = inReq.getRequestParameter("useTemplate");
		List<FileUploadItem> uploadFiles = properties.getUploadItems();
		
		ArrayList attachments = new ArrayList();
		if (uploadFiles != null) 
		{
			
			Iterator<FileUploadItem> iter = uploadFiles.iterator();
			while (iter.hasNext()) 
			{
				FileUploadItem fileItem = iter.next();
				String inputName = fileNameOf(fileItem.getName());
				// fileNameOf keeps only the last path segment, and empty results are skipped, so
				// each attachment lands directly in the temp email folder.
				if (inputName != null && inputName.length() > 0)
				{
					ContentItem filesave = properties.saveFileAs(fileItem, "/WEB-INF/temp/emails/" + inputName, inReq.getUser());
					attachments.add(filesave.getAbsolutePath());
			    }
		    }

		}

		Pod lg = loadPod(inReq);
		
		String planid = inReq.findValue("planid");
		TestPlan testplan = tb.getTestPlan(planid);

		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
		{
			Data studenthit = (Data) iterator.next();
			// The userprofile value of each membership row is used as the user id; rows without a
			// user are skipped.
			User user = tb.getUserManager().getUser(studenthit.get("userprofile"));
			if( user == null)
			{
				continue;
			}
			
			HashMap variables = new HashMap();
			String emkey = tb.getEnterMediaKey(user);
			variables.put("entermediakey", emkey);
			
			variables.put("userid", user.getId());
			variables.put("target",user.toString());
			variables.put("entermediakey",emkey);
			Pod group = loadPod(inReq);
			variables.put("group",group);
			variables.put("date", new Date());
			variables.put("groupid",group.getId());
			variables.put("lg",group);
			
			// Replacer fills the message placeholders from this map, which is rebuilt for each
			// student so each mail carries that student's key and id.
			String finalmessage = replacer.replace(message, variables);
			
			// The page values are reset for each student before sendEmail, which receives the
			// request and so sees the current student as "target".
			inReq.putPageValue("message", finalmessage);
			inReq.putPageValue("lg",lg);
			inReq.putPageValue("entermediakey",emkey);
			inReq.putPageValue("testbench",tb);
			if (testplan != null) {
				inReq.putPageValue("testplan",testplan);
			}
			
			inReq.putPageValue("target",user);

			try {
				if( user != null)
				{
					tb.sendEmail(user, inReq, subject, attachments);
				}
			} catch (Exception ex)
			{
				log.info("Couldn't email: " + user);
				log.info(ex.getMessage());
				ex.printStackTrace();
				log.info(ex.getStackTrace());
			}
		}
		// The event is fired once, after every student has been tried, with the pod loaded before
		// the loop.
		tb.fireFrameEvent(inReq,inReq.getUser(),"emailed",lg,"pod");		
	}
	
	public void configureProducts(WebPageRequest inReq)
	{
		String sessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker selections = (HitTracker) inReq.getSessionValue(sessionid);
		TestBench bench = getTestBench(inReq);
		PodSearcher searcher = bench.getPodSearcher();
		Searcher templates = bench.getSearcher("podtemplate");
		Searcher products = bench.getSearcher("product");
		
		ArrayList tosave = new ArrayList();

		// For each selected pod that has no template yet, this finds or creates a template and a
		// product with the pod's name, links them to each other, and points the pod at the
		// template; pods that already have a template are skipped.
		for (Iterator iterator = selections.getSelectedHitracker().iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Data real = bench.getPod(hit.getId());
			if( hit.get("podtemplate") != null)
			{
				continue;
			}
			String name = hit.getName();
			Data currenttemplate =(Data) templates.searchByField("name", name);
			if( currenttemplate == null)
			{
				currenttemplate = templates.createNewData();
				currenttemplate.setName(name);
				templates.saveData(currenttemplate);
			}
			// Products are looked up by exact name, so a pod named "Welding 101" reuses a product
			// of that name and creates one only when none exists.
			Data product = (Data)bench.getSearcher("product").searchByField("name", name);
			if( product == null)
			{
				product = new Product();
				product.setName(name);
				product.setValue("podtemplate", currenttemplate.getId());
				products.saveData(product);
			}
			// The links are filled in both ways only where they are missing, so a link that
			// already exists is kept and not saved again.
			if (currenttemplate.get("product") == null)
			{
				currenttemplate.setValue("product", product.getId());
				templates.saveData(currenttemplate);
			}
			if( product.get("podtemplate") == null)
			{
				product.setValue("podtemplate", currenttemplate.getId());
				products.saveData(product);
			}
			real.setProperty("podtemplate",currenttemplate.getId());
			tosave.add(real);
		}
		// All changed pods are written in a single batch, with no user given.
		searcher.saveAllData(tosave, null);
	}
	
	public void loadClassStatus(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String podid = inReq.findValue("podid");
		String planid = inReq.findValue("testplan");
		if( planid == null)
		{
			planid = inReq.findValue("planid");
		}
		// The online window defaults to 20 seconds, and "expirytime" can override it; a value that
		// isn't a number throws NumberFormatException. The plan id is taken from "testplan", or
		// from "planid" when that is missing.
		int seconds = 20;
		String secs = inReq.findValue("expirytime");
		if( secs != null)
		{
			seconds = Integer.parseInt(secs);
		}
		HitTracker participants = bench.updateOnlineStatus(seconds, podid, planid);
		inReq.putPageValue("classstatus",participants);
	}
	
	public void launchGroup(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);
		
		String finalpath = null;
		String lg = inReq.findValue("podid");
		Pod group = loadPod(inReq);
		if( group != null)
		{
			String grouptype = group.get("deliverytype");
			if( grouptype != null)
			{
				if( "linkonly".equals( group.get("boothtype" ) ) )
				{
					String url = group.get("website");
					if( url == null)
					{
						url = group.get("url");
					}
					if( url == null)
					{
						url = "#";
					}
					if( !url.startsWith("http") )
					{
						url = "http://" + url;
					}
					if( url != null)
					{
						inReq.redirect(url);
					}
					return;
				}
				// A delivery type is routed to its own section only when that type has an index
				// page: type "booth" goes to "/app/booths/<id>/index.html". Otherwise no path is
				// chosen and the request falls back to the podid redirect below.
				if( bench.getPageManager().getPage("/" + bench.getApplicationId() + "/grouptypes/" + grouptype + "/index.html").exists() )
				{
					finalpath = "/" + bench.getApplicationId() + "/" +  grouptype + "s/" + group.getId()  + "/index.html";
				}
			}
			else
			{
				finalpath = "/" + bench.getApplicationId() + "/pods/" + group.getId()  + "/index.html";
			}
			if( finalpath != null)
			{
				inReq.redirect(finalpath);
				return;
			}
		}
		// This fallback also covers a podid that matches no pod record.
		if( lg != null ) {
			inReq.redirect( "/"+ bench.getApplicationId() + "/pods/" + lg + "/index.html");
		}

	}
	public void handleAssetUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		FileUpload command = (FileUpload)bench.getSearcherManager().getModuleManager().getBean("fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		Pod group = loadPod(inReq);
		
		MediaArchive archive = getMediaArchive(inReq);
		// Only the first uploaded file is handled; a re-upload whose source path matches an
		// existing asset updates that asset instead of creating a duplicate.
		FileUploadItem item = properties.getFirstItem();
		String fname = fileNameOf(item.getName());
				
		String sourcepath = archive.getAssetImporter().getAssetUtilities().createSourcePath(inReq, archive, item.getName());
		Asset current = archive.getAssetBySourcePath(sourcepath);
		if( current == null)
		{
			current = archive.createAsset(sourcepath);
		}
		current.setProperty("assetaddeddate", DateStorageUtil.getStorageUtil().formatForStorage( new Date() ));

		Category parents = archive.createCategoryPath("Pods");
		// Each pod gets one asset category, with id "<podid>podassets", under the "Pods" category;
		// it is created on the first upload, named after the pod.
		String categoryid = group.getId() + "podassets";
		Category category = archive.getCategory(categoryid);
		if( category == null)
		{
			category = (Category)archive.getCategorySearcher().createNewData();
			category.setId(categoryid);
			category.setParentCategory(parents);
			category.setName(group.getName());
			archive.getCategorySearcher().saveCategory(category);
		}
		current.addCategory(category);
		
		// The file is stored under the catalog's originals folder at the asset's source path, and
		// the same base name is then set as the asset's primary file.
		String path = "/WEB-INF/data/"+archive.getCatalogId()+"/originals/" + sourcepath + "/" + fname;
		properties.saveFileAs(properties.getFirstItem(), path, inReq.getUser());

		
		current.setPrimaryFile(fname);
		String[] fields = inReq.getRequestParameters("field");
		if( fields != null)
		{
			archive.getAssetSearcher().updateData(inReq, fields, current);
		}
		// The asset is saved before the event is fired, so listeners of "importing/assetsuploaded"
		// load the saved record.
		archive.getAssetSearcher().saveData(current,inReq.getUser());
	
		

		archive.fireMediaEvent("importing/assetsuploaded",inReq.getUser(),current);
	}

	private String fileNameOf(String inName)
	{
		if (inName == null)
		{
			return null;
		}
		// Cuts at whichever separator comes last, forward slash or backslash, so "C:\docs\a.pdf"
		// and "docs/a.pdf" both give "a.pdf".
		String name = inName.substring(Math.max(inName.lastIndexOf('/'), inName.lastIndexOf('\\')) + 1);
		// Bare "." and ".." give an empty string, which callers treat as having no usable file
		// name.
		if (name.equals(".") || name.equals(".."))
		{
			return "";
		}
		return name;
	}

	public void createActivities(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String modulelist = inReq.getRequestParameter("activitylist");
		// One test plan is made per line, with either line ending; a blank line in the middle
		// makes a plan with an empty name, while split drops trailing blank lines.
		String[] lines = modulelist.split("\\r?\\n");

		Pod group = loadPod(inReq);
		
		for (String name : lines)
		{
			TestPlan plan = (TestPlan)bench.getSearcher("testplan").createNewData();
			plan.setName(name);
			bench.getSearcher("testplan").saveData(plan);
			bench.addActivityToGroup(group, plan);
			// Caches are cleared after each plan, so the next plan sees the group's updated
			// activity list.
			bench.clearCaches();
		}
	}
	
	public void clearAttempts(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		String planid = inReq.getRequestParameter("planid");
		// Removes every recorded attempt of this user on this plan, so the user can start the plan
		// again.
		HitTracker attempts = bench.getTestSearcher().query().exact("user",userid).exact("plan", planid).search();
		bench.getTestSearcher().deleteAll(attempts, inReq.getUser());
	}
	
	public void addUsersToTest(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		String userid = inReq.getRequestParameter("userid");
		
		String[] tests = inReq.getRequestParameters("test");
		
		for (String test : tests)
		{
			// Each "test" value is a plan id, and the user is added to each as a student.
			bench.addUserToTest(userid, test, "student", null);
		}
		
	}
	
	public void setupTestCards(WebPageRequest inReq)
	{
		HitTracker items = loadStudentList(inReq);
		Pod group = loadPod(inReq);
		// Every plan of the pod is paired with every non-instructor, non-archived member, so the
		// number of calls is the number of plans times the number of members.
		List plans = group.getTestPlans( false );
		
		TestBench bench = getTestBench(inReq);
		
		for (Iterator iterator = plans.iterator(); iterator.hasNext();)
		{
			Data testplan = (Data) iterator.next();

			for (Iterator iterator2 = items.iterator(); iterator2.hasNext();)
			{
				Data userinfo = (Data) iterator2.next();
				bench.addUserToTest(userinfo.get("userprofile"), testplan.getId(), "student", null);
			}
		}
		
		
	}
}
