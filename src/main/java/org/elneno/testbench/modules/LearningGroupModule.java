/*
 * Serves web requests about learning groups for the test bench. Most methods resolve the current
 * group through loadCourse or loadLearningGroup, query catalog searchers such as studentclasses,
 * attendance and usertests, then put results on the page as named values or redirect. Enrollment
 * is a set of studentclasses rows, each linking a userprofile to a learninggroup, and the listing,
 * access and student methods all read those rows. Bulk class creation takes two requests that
 * share a cache entry: addBulkClasses builds unsaved groups under learninggroups/bulkcourses, and
 * finalizeBulkSave later saves or discards them. The student list is also cached per group and
 * reused by the email and test-card methods.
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
import org.elneno.testbench.learninggroup.LearningGroup;
import org.elneno.testbench.learninggroup.LearningGroupSearcher;
import org.elneno.testbench.util.DataComparitor;

/**
 * Keeps no per-request fields; all state passes through the WebPageRequest, the session, the cache
 * or the searchers.
 */
public class LearningGroupModule extends BaseTestingModule
{

	private static final Log log = LogFactory.getLog(LearningGroupModule.class);

	/**
	 * Takes the group id from the first non-null of classid, lg and lgid, loads it through the
	 * learningGroup searcher of the bench catalog, and publishes it as the lg page value. The
	 * result, possibly null, is returned unchanged.
	 */
	@Deprecated
	public LearningGroup loadCourse(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = inReq.findValue("classid");
		if (courseid == null)
		{
			courseid = inReq.findValue("lg");
		}
		if (courseid == null)
		{
			courseid = inReq.findValue("lgid");
		}
		LearningGroupSearcher searcher = (LearningGroupSearcher) getSearcherManager().getSearcher(bench.getCatalogId(), "learningGroup");

		LearningGroup course = searcher.loadLearningGroup(courseid);
		inReq.putPageValue("lg", course);
		return course;
	}

	public void trackAccessClass(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		LearningGroup course = loadCourse(inReq);

		// The group id goes in the event parameters so the recorded launched event is tied to this
		// learning group.
		HashMap params = new HashMap();
		params.put("learningGroup", course.getId());
		bench.fireFrameEvent(inReq, inReq.getUser(), "launched", course, "learningGroup", params);

	}

	
	/**
	 * Does nothing without a logged-in user or a resolvable group. The user is enrolled as a
	 * student only when the product has zero price and lists this group's id in its classlist. Any
	 * other product falls through to the launch without enrolling anyone.
	 */
	public void handleFreeRegistration(WebPageRequest inReq) throws Exception
	{
		if (inReq.getUser() == null)
		{
			return;
		}
		TestBench bench = getTestBench(inReq);
		Store store = getStore(inReq);
		LearningGroup course = loadCourse(inReq);

		if (course == null)
		{
			log.info("no course for product, nothing to do");
			return;
		}

		String productid = inReq.findValue("productid");
		Product product = store.getProduct(productid);
		if (product != null && product.getYourPrice().isZero())
		{
			log.info("Free product, allowing sign up");
			Collection<String> values = product.getValues("classlist");
			if (values.contains(course.getId()))
			{
				bench.addUserToClass(inReq.getUserName(), course.getId(), "student");
			}
			else
			{
				log.info("Class list not set");
			}
		}
		// launchGroup reads classid, so setting it here makes the redirect target this group even
		// when it was found through lg or lgid.
		inReq.setRequestParameter("classid", course.getId());
		launchGroup(inReq);

	}

	/**
	 * The checks run from cheapest to most expensive: a tradebooth delivery type or public
	 * registration allows anyone, even anonymous users. After that a user is required, and a
	 * managelms profile flag or a canmanagelms page value passes. Only then is enrollment looked
	 * up.
	 */
	public boolean checkAccess(WebPageRequest inReq)
	{
		LearningGroup courseGroup = loadCourse(inReq);

		if ("tradebooth".equals(courseGroup.get("deliverytype")))
		{
			// tradeshow booth, always allow access!
			return true;
		}
		
		if (courseGroup.getBoolean("allowpublicregistration"))
		{
			return true;
		}

		User user = inReq.getUser();
		if (user == null)
		{
			return false;
		}
		//Users can login as admin
		UserProfile profile = inReq.getUserProfile();
		if (profile.getBoolean("managelms"))
		{
			return true;
		}
		//IF you are admin then skip the rest :)
		Object pageValue = inReq.getPageValue("canmanagelms");

		if (pageValue != null)
		{
			// Only an actual Boolean true passes here; a String "true" in the page value is not
			// accepted.
			if (pageValue instanceof Boolean && ((Boolean) pageValue).booleanValue())
			{
				return true;
			}
		}
		// Any studentclasses row for this group counts, whatever its grouprole, because the
		// enrollment query does not filter on role.
		List courses = loadCoursesForCurrentUser(inReq);
		for (Iterator iterator = courses.iterator(); iterator.hasNext();)
		{
			Data course = (Data) iterator.next();
			if (course.getId().equals(courseGroup.getId()))
			{
				return true;
			}
		}
		return false;
	}

	public boolean checkInstructor(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup courseGroup = loadCourse(inReq);
		if (courseGroup == null)
		{
			return false;
		}
		User user = inReq.getUser();
		return bench.checkInstructor(user, courseGroup.getId());
	}


	/**
	 * The id request parameter lets the page list another user's classes; without it the logged-in
	 * user is used, and null is returned when neither is available.
	 */
	public List loadCoursesForUser(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");

		String userName = (String)inReq.getRequestParameter("id");
		
		if( userName == null)
		{ 
			userName = inReq.getUserName();
		}
		if( userName == null)
		{
			return null;
		}
		HitTracker hits = classlist.query().match("userprofile", userName).sort("learningGroup").sort("pinned").sort("startdateDown").search(inReq);

		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			LearningGroup grp = bench.getLearningGroup(hit.get("learninggroup"));
			// Rows whose group no longer exists are skipped, and a group reached through several
			// rows is added once, as far as LearningGroup equality detects it.
			if( grp == null || finallist.contains(grp))
			{
				continue;
			}
			// Pinned groups are inserted at the front. The sort by ordering below then decides the
			// final order, and because Collections.sort is stable this front placement only
			// survives among groups that compare equal on ordering.
			if( grp.getBoolean("pinned"))
			{
				finallist.add(0,grp);
			}
			else
			{
				finallist .add(grp);
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("ordering");
		Collections.sort(finallist,comp);
		inReq.putPageValue("classes", finallist);
		return finallist;
	}

	
	/**
	 * Always lists the logged-in user's groups, with no pinning, and sorts them by name. The
	 * result is published under the same classes page value that loadCoursesForUser uses.
	 */
	public List loadCoursesForCurrentUser(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");

		String userName = null;
		if( userName == null)
		{
			userName = inReq.getUserName();
		}
		HitTracker hits = classlist.query().match("userprofile", userName).sort("learningGroup").search(inReq);

		ArrayList finallist = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			LearningGroup grp = bench.getLearningGroup(hit.get("learninggroup"));
			if( grp == null || finallist.contains(grp))
			{
				continue;
			}
			if( grp != null)
			{
				finallist.add(grp);
			}
		}
		DataComparitor comp = new DataComparitor();
		comp.setToSort("name");
		Collections.sort(finallist,comp);
		inReq.putPageValue("classes", finallist);
		return finallist;
	}

	/**
	 * Collects the distinct test plans from every group the user is enrolled in, plus plans
	 * assigned to the user directly in usertests. plans and entries go on the page, but the return
	 * value is the enrollment hits, not the plans.
	 */
	public HitTracker loadTests(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");

		HitTracker hits = classlist.query().match("userprofile", inReq.getUserName()).search(inReq);

		ArrayList tests = new ArrayList();
		ArrayList entries = new ArrayList();
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data row = (Data) iterator.next();
			String lgid = row.get("learninggroup");

			LearningGroup g = bench.getLearningGroup(lgid);
			if( g == null)
			{
				continue;
			}
			for (Iterator iterator2 = g.getTestPlans().iterator(); iterator2.hasNext();)
			{
				TestPlan p = (TestPlan) iterator2.next();
				HashMap testentry = new HashMap();
				// For example, if groups A and B both contain plan P and A's row comes first, P
				// appears once in tests and once in entries, with lg set to A; B gets no entry for
				// P.
				if( tests.contains(p) )
				{
					continue;
				}

				tests.add(p);
				testentry.put("testplan",p);	
				testentry.put("lg",g);	

				entries.add(testentry);
			}
		}

		Searcher usertests = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "usertests");

		HitTracker specifictests = usertests.query().match("userid", inReq.getUserName()).search(inReq);
		for (Iterator iterator = specifictests.iterator(); iterator.hasNext();)
		{
			Data entry = (Data) iterator.next();
			TestPlan p = bench.getTestPlan(entry.get("testplan"));
			// Directly assigned plans are added to plans only; they get no entries row because no
			// group supplied them.
			if (p != null && !tests.contains(p))
			{
				tests.add(p);
			}
		}

		inReq.putPageValue("plans", tests);
		inReq.putPageValue("entries", entries);
		return hits;
	}

	public void checkClassFolder(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String courseid = (String) inReq.getRequestParameter("classid");
		if( courseid == null)
		{
			// With no classid, the id is read from the path. With application id app, the path
			// /app/classes/abc/index.html loses the /app/classes/ prefix to become abc/index.html
			// and is cut at its last slash, giving abc. A deeper path such as
			// /app/classes/abc/sub/x.html yields abc/sub.
			String path = inReq.getPath();
			String root = "/" + bench.getApplicationId() + "/classes/"; 
			path = path.substring(root.length(),path.length());
			int next = path.lastIndexOf("/");
			path = path.substring(0,next);
			courseid = path;
		}

		Page coursefolder = getPageManager().getPage("/" + bench.getApplicationId() + "/classes/" + courseid + "/");
		inReq.findValue("redirect");
		
		// When the folder is missing, it is built from the group record if one exists. The request
		// is then redirected to its own path so it is served again against the new folder; the
		// redirect happens whether or not a group was found.
		if (!coursefolder.exists())
		{
			LearningGroup group = (LearningGroup) bench.getLearningGroupSearcher().searchById(courseid);
			if (group != null)
			{
				bench.getLearningGroupSearcher().validateFolder(group,false);
			}
			inReq.redirect(inReq.getPath());
		}
	}


	/**
	 * Returns every studentclasses row for the group, instructors and archived members included,
	 * unlike loadStudentList.
	 */
	public HitTracker loadClassList(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		return bench.getSearcher("studentclasses").query().match("learninggroup",grp.getId())
				.search(inReq);
	}

	/**
	 * The session holds a HitTracker under the key given in hitssessionid. The id of each selected
	 * hit is used as a user id, and each one is enrolled with the student role.
	 */
	public void addUsersToClass(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		
		String hitssessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker hits = (HitTracker) inReq.getSessionValue(hitssessionid);
		
		bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		
		Iterator iterator = hits.getSelectedHitracker().iterator();
		while (iterator.hasNext())
		{
			Data hit = (Data) iterator.next();
			String userid = hit.getId();
			bench.addUserToClass(userid, grp.getId(), "student");
		}
	}

	/**
	 * userid is read before the null check on the group, but nothing is enrolled when no group
	 * resolves.
	 */
	public void addUserToClass(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);

		String userid = inReq.getRequestParameter("userid");

		if (grp == null)
		{
			return;
		}
		bench.addUserToClass(userid, grp.getId(), "student");
	}

	/**
	 * Redirects only when the group has exactly one course, to that course's folder under the
	 * class; otherwise the request continues unchanged.
	 */
	public void redirect(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroup grp = loadCourse(inReq);
		List courses = grp.getCourses();
		if( courses.size() ==1)
		{
		String redirect = "/" + bench.getApplicationId() + "/classes/" + grp.getId() + "/courses/" + ((Data)courses.get(0)).getId() +"/";
		inReq.redirect(redirect);
		}
	}
	
	public void removeUserFromClass(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		String userid = inReq.getRequestParameter("userid");
		bench.removeUserFromClass(userid, grp.getId());

	}

	/**
	 * The studentclasses query excludes instructor and archived roles, facets onlinestatus, and
	 * runs on every call. The sorted list of distinct profiles is built only when the cache has
	 * none for this group. Later calls reuse the cached list, so students shows the enrollment as
	 * it was when the list was built, until that cache entry is dropped.
	 */
	public HitTracker loadStudentList(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		
		if (grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		ArrayList finallist = (ArrayList)archive.getCacheManager().get(bench.getCatalogId() + "studentlist", "studentlist" + grp.getId());
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		HitTracker studentlist = classlist.query().match("learninggroup", grp.getId()).not("grouprole","instructor").not("grouprole","archived").facet("onlinestatus").search();
		
		if(finallist == null)
		{
			finallist = new ArrayList();

			Searcher up = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "userprofile");
			
			for (Iterator iterator2 = studentlist.iterator(); iterator2.hasNext();)
			{
				Data hit = (Data) iterator2.next();
				UserProfile profile = (UserProfile) up.searchById(hit.get("userprofile"));
	
				// Rows whose userprofile id has no profile record are skipped, and a profile met
				// twice is kept once.
				if( profile == null)
				{
					continue;
				}
				profile.getUser();
				if( finallist.contains(profile))
				{
					continue;
				}
				finallist.add(profile);
			}
			DataComparitor comp = new DataComparitor();
			comp.setToSort("firstName");
			Collections.sort(finallist, comp);
			
			// The cache name and key both include their scope. For example, catalog tb and group
			// g1 give the cache name tbstudentlist and the key studentlistg1.
			archive.getCacheManager().put(bench.getCatalogId()+ "studentlist", "studentlist" + grp.getId(), finallist);
		}
		inReq.putPageValue("students", finallist);
		inReq.putPageValue("studentlist",studentlist);
		return studentlist;
	}

	/**
	 * Returns the logged-in user's studentclasses row for this group, not a UserProfile, or null
	 * when there is no group or no such row.
	 */
	public Data loadStudentProfile(WebPageRequest inReq)
	{
		LearningGroup grp = loadCourse(inReq);
		if( grp == null)
		{
			return null;
		}
		TestBench bench = getTestBench(inReq);
		Searcher classlist = bench.getSearcherManager().getSearcher(bench.getCatalogId(), "studentclasses");
		Data profile = classlist.query().match("learninggroup", grp.getId()). 
				exact("userprofile", inReq.getUserName()).searchOne();

		inReq.putPageValue("studentprofile", profile);
		return profile;
	}

	/**
	 * Builds a map element holding a single document record for the logged-in user and publishes
	 * it as xmlmap.
	 */
	public void generateCertificateXml(WebPageRequest inReq)
	{
	
		LearningGroup course = loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		Element root = DocumentHelper.createElement("map");
		
		String userid = inReq.getUserName();
		addStudentRecord(bench, course, root, userid);

		inReq.putPageValue("xmlmap", root);
	}

	/**
	 * Each call appends one document element with property children. The name property is written
	 * only when the user exists, while coursename and date are always written. The date uses the
	 * dd-MMM-yyyy pattern, a two-digit day, an abbreviated month name in the default locale and a
	 * four-digit year, taken at call time.
	 */
	protected void addStudentRecord(TestBench bench, LearningGroup inCourse, Element inRoot, String inUserid)
	{
		Element document = inRoot.addElement("document");
		User user = bench.getUserManager().getUser(inUserid);
		if (user != null)
		{
			Element property = document.addElement("property");
			property.setText(user.getName());
			property.addAttribute("name", "name");
		}
	
		Element coursename = document.addElement("property");
		coursename.setText(inCourse.getName());
		coursename.addAttribute("name", "coursename");
		
		Element date = document.addElement("property");
		Date now  = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("dd-MMM-yyyy");
		date.setText(sf.format(now));
		date.addAttribute("name", "date");

	}

	/**
	 * Opens an attendance record for the user named by user.value, but only when that user exists
	 * and has no active session, so repeated calls create at most one active row per user. The new
	 * row takes the request's field values, then gets date, timein and the active status.
	 * loadCourse is called only to publish lg.
	 */
	public void startSession(WebPageRequest inReq)
	{
		loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		
		String userid = inReq.findValue("user.value");
		Data sessiondata = null;
		Searcher searcher = null;
		
		if( userid != null)
		{
			Data userdata = (Data) bench.getSearcher("user").searchById(userid);

			if( userdata != null)
			{
				searcher = bench.getSearcher("attendance");
				sessiondata = (Data) searcher.query().exact("user",userid).exact("sessionstatus", "active").searchOne();
			
				if( sessiondata == null)
				{
					sessiondata = (Data) searcher.createNewData();
					String[] fields = inReq.getRequestParameters("field");
					searcher.updateData(inReq, fields, sessiondata);
					sessiondata.setValue("date",new Date());
					sessiondata.setValue("timein",new Date());
					sessiondata.setValue("sessionstatus", "active");
					searcher.saveData(sessiondata);
				}
			}
		}
	}

	/**
	 * Closes the attendance row whose id is sessionid: it applies the request's field values,
	 * stamps timeout and sets the status to complete. The row's current status is not checked, so
	 * an already completed session would be stamped again.
	 */
	public void endSession(WebPageRequest inReq)
	{
		loadCourse(inReq);
		TestBench bench = getTestBench(inReq);
		
		String sessionid = inReq.findValue("sessionid");
		Data sessiondata = null;
		Searcher searcher = null;
		
		if( sessionid != null)
		{
			searcher = bench.getSearcher("attendance");
			sessiondata = (Data)searcher.query().exact("id",sessionid).searchOne();
			if( sessiondata != null)
			{
				String[] fields = inReq.getRequestParameters("field");
				searcher.updateData(inReq, fields, sessiondata);
				sessiondata.setValue("timeout",new Date());
				sessiondata.setValue("sessionstatus","complete");
				searcher.saveData(sessiondata);
			}
		}
	}

	
	

	/**
	 * Reads up to 20 indexed form rows, 0 through 19, and skips any row missing startdate or
	 * enddate. Each remaining row becomes an unsaved group that shares the common field values and
	 * is then given its own dates, deadline, name and id.
	 */
	public void addBulkClasses(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = (LearningGroupSearcher)bench.getSearcher("learningGroup");
		int count = 20;
		String[] fields = inReq.getRequestParameters("field");
		ArrayList newcourses = new ArrayList();
		for (int index = 0; index <count; index++)
		{
			String startdate = inReq.getRequestParameter("startdate" + index);
			String enddate = inReq.getRequestParameter("enddate" + index);
			
			if( startdate == null || enddate == null)
			{
				continue;
			}

			Date start = DateStorageUtil.getStorageUtil().parseFromStorage(startdate);
			Date end = DateStorageUtil.getStorageUtil().parseFromStorage(enddate);

			String registrationdeadline = inReq.getRequestParameter("registrationdeadline");
			// The offset defaults to one day before the start. A positive form value N becomes -N,
			// so 7 puts the deadline 7 days before the start date; 0 puts it on the start date,
			// and a negative value is used as given. The single unindexed registrationdeadline
			// parameter applies to every row, and a non-numeric value throws
			// NumberFormatException.
			int daysback = -1;
			if( registrationdeadline != null)
			{
				daysback = Integer.valueOf(registrationdeadline);
			}
			if( daysback > 0)
			{
				daysback = daysback * -1;
			}

			Data newcourse = searcher.createNewData(); 
			
			searcher.updateData(inReq,fields,newcourse);

			newcourse.setValue("startdate", start);
			newcourse.setValue("enddate", end);
			
			Calendar cal = new GregorianCalendar();
			cal.setTime(start);
			cal.add(Calendar.DAY_OF_YEAR,daysback);
			newcourse.setValue("registrationdeadline",cal.getTime());
			
			String id = inReq.getRequestParameter("id" + index);
			String name = inReq.getRequestParameter("name" + index);
			// The name joins the string form of the template record with the row name. Without an
			// explicit id{index} parameter, the id is built from the template id and the name; for
			// example, template t1 and name Spring give t1-Spring.
			Data classtemplate = bench.getData("classtemplate", newcourse.get("classtemplate"));
			newcourse.setName( classtemplate + " " + name);
			if( id != null)
			{
				newcourse.setId(id);
			}
			else
			{
				newcourse.setId(classtemplate.getId() + "-" + name);
			}			
			newcourses.add(newcourse);
		}

		// The pending list is left in the cache for loadBulkSave and finalizeBulkSave; calling
		// addBulkClasses again replaces it.
		bench.getMediaArchive().getCacheManager().put("learninggroups", "bulkcourses", newcourses);
		inReq.putPageValue("newcourses", newcourses);
		
	}

	
	/**
	 * Any cancel parameter discards the pending groups. Otherwise they are saved as the current
	 * user and shown, and the whole learninggroups cache is cleared in both branches.
	 */
	public void finalizeBulkSave(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		LearningGroupSearcher searcher = (LearningGroupSearcher)bench.getSearcher("learningGroup");

		String cancel = inReq.getRequestParameter("cancel");
		if (cancel != null)
		{
			bench.getMediaArchive().getCacheManager().clear("learninggroups");
		}
		else
		{
			ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("learninggroups", "bulkcourses");
			searcher.saveAllData(courses, inReq.getUser());
			inReq.putPageValue("newcourses", courses);
			bench.getMediaArchive().getCacheManager().clear("learninggroups");
		}
	}

	/**
	 * Shows the pending bulk groups; newcourses is null when nothing is pending or the cache has
	 * been cleared.
	 */
	public void loadBulkSave(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		
		ArrayList courses = (ArrayList)bench.getMediaArchive().getCacheManager().get("learninggroups", "bulkcourses");
		inReq.putPageValue("newcourses", courses);
	}

	
	/**
	 * Copies registration_deadline into registrationdeadline for groups that have only the former
	 * field. Groups already holding registrationdeadline are left alone, so running it again
	 * changes nothing more.
	 */
	public void fixRegistrationDeadline(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher groups = bench.getSearcher("learningGroup");
		
		HitTracker hits = groups.getAllHits();
		
		for (Iterator iterator = hits.iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			if( hit.get("registration_deadline") != null && hit.get("registrationdeadline") == null)
			{
				// Each matching group is loaded again by id so that the full record, not the
				// search hit, is the one updated and saved.
				hit = (Data)groups.searchById(hit.getId());
				hit.setValue("registrationdeadline",hit.getValue("registration_deadline"));
				groups.saveData(hit);
			}
		}
	}

	/**
	 * Parses the multipart upload, saves the attachments, then emails each listed student that has
	 * a user account. Message variables are filled in per student, and one student's send failure
	 * is logged without stopping the loop. An emailed event for the group is fired once at the
	 * end.
	 */
	public void sendEmailToStudents(WebPageRequest inReq) throws Exception
	{
		TestBench tb = getTestBench(inReq);
		getMediaArchive(inReq);

		FileUpload command = (FileUpload) tb.getModuleManager().getBean("fileUpload");
		command.setPageManager(getPageManager());
		UploadRequest properties = command.parseArguments(inReq);

		HitTracker studentlist = loadStudentList(inReq);

		String subject = inReq.getRequestParameter("subject");
		String message = inReq.getRequestParameter("message");

		Replacer replacer = new Replacer();
		
		inReq.getRequestParameter("useTemplate");

		List<FileUploadItem> uploadFiles = properties.getUploadItems();
		ArrayList attachments = new ArrayList();
		if (uploadFiles != null)
		{
			Iterator<FileUploadItem> iter = uploadFiles.iterator();
			while (iter.hasNext())
			{
				FileUploadItem fileItem = iter.next();

				// Only the base file name is kept, so the saved path never includes client
				// directories. Two uploads with the same base name are written to the same temp
				// file.
				String inputName = baseFileName(fileItem.getName());
				if (inputName != null && inputName.length() > 0)
				{
					ContentItem filesave = properties.saveFileAs(fileItem, "/WEB-INF/temp/emails/" + inputName, inReq.getUser());
					attachments.add(filesave.getAbsolutePath());
				}
			}
		}

		//paramaters for replacing template with content
		LearningGroup lg = loadCourse(inReq);
		String id = inReq.findValue("planid");
		TestPlan testplan = tb.getTestPlan(id);
		

		for (Iterator iterator = studentlist.iterator(); iterator.hasNext();)
		{
			Data studenthit = (Data) iterator.next();
			User user = tb.getUserManager().getUser(studenthit.get("userprofile"));
			if( user == null)
			{
				continue;
			}

			// These are the variables the Replacer substitutes into the message text, built again
			// for each student.
			HashMap variables = new HashMap();

			String emkey = tb.getEnterMediaKey(user);
			variables.put("entermediakey", emkey);
			variables.put("userid", user.getId());
			variables.put("target", user.toString());
			variables.put("entermediakey", emkey);

			LearningGroup group = loadLearningGroup(inReq);
			variables.put("group", group);

			variables.put("date", new Date());
			variables.put("groupid", group.getId());
			variables.put("lg", group);

			String finalmessage = replacer.replace(message, variables);

			// The page values are set on the request before each sendEmail call, which receives
			// that request, so they are overwritten for each student.
			inReq.putPageValue("message", finalmessage);

			inReq.putPageValue("lg", lg);
			inReq.putPageValue("entermediakey", emkey);
			inReq.putPageValue("testbench", tb);
			if( testplan != null)
			{
				inReq.putPageValue("testplan", testplan);
			}
			inReq.putPageValue("target", user);

			try
			{
				if (user != null )
				{
					tb.sendEmail(user, inReq, subject, attachments);
				}
			}
			catch (Exception e)
			{
				log.info("Couldn't email: " + user);
				log.info(e.getMessage());
				e.printStackTrace();
				log.info(e.getStackTrace());
			}
		}
		tb.fireFrameEvent(inReq,inReq.getUser(), "emailed", lg, "learningGroup");

	}

	/**
	 * For each selected group that has no classtemplate yet, finds or creates a template and a
	 * product named after the group, links them to each other where a link is missing, and points
	 * the group at the template. For example, a group named Welding gets a Welding template and a
	 * Welding product that reference each other. All the updated groups are saved together at the
	 * end.
	 */
	public void configureProducts(WebPageRequest inReq)
	{
		String sessionid = inReq.getRequestParameter("hitssessionid");
		HitTracker selections = (HitTracker) inReq.getSessionValue(sessionid);
		TestBench bench = getTestBench(inReq);
		
		LearningGroupSearcher searcher = bench.getLearningGroupSearcher();
		Searcher templates = bench.getSearcher("classtemplate");
		Searcher products = bench.getSearcher("product");
		

		ArrayList tosave = new ArrayList();
		
		for (Iterator iterator = selections.getSelectedHitracker().iterator(); iterator.hasNext();)
		{
			Data hit = (Data) iterator.next();
			Data real = bench.getLearningGroup(hit.getId());
			// Groups that already have a template are skipped, so a rerun over the same selection
			// only touches new groups.
			if( hit.get("classtemplate") != null)
			{
				continue;
			}
			
			String name = hit.getName();
			Data currenttemplate = (Data) templates.searchByField("name", name);
			if(currenttemplate == null)
			{
				currenttemplate = templates.createNewData();
				currenttemplate.setName(name);
				templates.saveData(currenttemplate);
			}

			Data product = (Data) bench.getSearcher("product").searchByField("name", name);

			if(product == null)
			{
				product = new Product();
				product.setName(name);
				product.setValue("classtemplate",currenttemplate.getId());
				products.saveData(product);
			}
			
			if(currenttemplate.get("product") == null)
			{
				currenttemplate.setValue("product",product.getId());
				templates.saveData(currenttemplate);
			}
			if(product.get("classtemplate") == null)
			{
				product.setValue("classtemplate",currenttemplate.getId());
				products.saveData(product);
			}
			real.setProperty("classtemplate",currenttemplate.getId());
			tosave.add(real);
		}
		searcher.saveAllData(tosave, null);
	}

	public void loadClassStatus(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		String classid = inReq.findValue("classid");
		String planid = inReq.findValue("testplan");
		if (planid == null)
		{
			planid = inReq.findValue("planid");
		}

		// The online expiry defaults to 20 seconds, and an expirytime value overrides it; a
		// non-numeric value throws NumberFormatException.
		int seconds = 20;

		String secs = inReq.findValue("expirytime");
		if (secs != null)
		{
			seconds = Integer.parseInt(secs);
		}
		HitTracker participants = bench.updateOnlineStatus(seconds, classid, planid);

		inReq.putPageValue("classstatus", participants);
		

	}

	/**
	 * Picks a target in order. A linkonly booth goes to its website or url. A group with a
	 * delivery type goes to that type's folder when a template page exists for the type. A group
	 * without a delivery type goes to its class folder. If none of these applies, the raw classid
	 * parameter is used for the class path.
	 */
	public void launchGroup(WebPageRequest inReq) throws Exception
	{
		TestBench bench = getTestBench(inReq);

		String finalpath = null;
		String lg = inReq.findValue("classid");

		LearningGroup group = loadLearningGroup(inReq);
		
		if (group != null)
		{
			//run the lms
			String grouptype = (String) group.get("deliverytype");
			if (grouptype != null)
			
			{
				if ("linkonly".equals(group.get("boothtype")))
				{
					String url = (String) group.get("website");
					if (url == null)
					{
						url = group.get("url");
					}
					
					if (url == null)
					{
						url = "#";
					}
					if (!url.startsWith("http"))
					{
						url = "http://" + url;
					}
					if (url != null)
					{
						inReq.redirect(url);
					}
					return;
				}
				
				// With delivery type webinar and application id app, this requires
				// /app/grouptypes/webinar/index.html to exist and then targets
				// /app/webinars/{groupid}/index.html; the type name is simply given an s suffix.
				if (bench.getPageManager().getPage("/" + bench.getApplicationId() + "/grouptypes/" + grouptype + "/index.html").exists())
				{
					finalpath = "/" + bench.getApplicationId() + "/" + grouptype + "s/" + group.getId() + "/index.html";
				} 
			}
			else
			{
				finalpath = "/" + bench.getApplicationId() + "/classes/" + group.getId() + "/index.html";
			}
			if (finalpath != null)
			{
				inReq.redirect(finalpath);
				return;
			}
		}
		if (lg != null)
		{
			inReq.redirect("/" + bench.getApplicationId() + "/classes/" + lg + "/index.html");
		}
	}
	
	/**
	 * Stores the first uploaded file as an asset. It reuses the asset with the same source path or
	 * creates one, files it under a per-group category, writes the file into the catalog's
	 * originals folder, applies any field values, saves the asset, and fires an assetsuploaded
	 * importing event.
	 */
	public void handleAssetUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean("fileUpload");

		UploadRequest properties = command.parseArguments(inReq);

		LearningGroup group = loadLearningGroup(inReq);
		MediaArchive archive = (MediaArchive) getMediaArchive(inReq);
		
		FileUploadItem item = properties.getFirstItem();
		String fname = baseFileName(item.getName());
		
		String sourcepath = archive.getAssetImporter().getAssetUtilities().createSourcePath(inReq, archive, item.getName());

		Asset current = (Asset) archive.getAssetBySourcePath(sourcepath);
		if (current == null)
		{
			current = (Asset) archive.createAsset(sourcepath);
		}
		current.setProperty("assetaddeddate", DateStorageUtil.getStorageUtil().formatForStorage(new Date()));

		// The category id is the group id plus podassets, so each group gets one category under
		// Pods, created on first upload and named after the group.
		Category parents = archive.createCategoryPath("Pods");
		String categoryid = group.getId() + "podassets";
		Category category = archive.getCategory(categoryid);
		
		if (category == null)
		{
			category = (Category) archive.getCategorySearcher().createNewData();
			category.setId(categoryid);
			category.setParentCategory(parents);
			category.setName(group.getName());
			archive.getCategorySearcher().saveCategory(category);
		}
			
		current.addCategory(category);
		
		String path = "/WEB-INF/data/" + archive.getCatalogId() + "/originals/" + sourcepath + "/" + fname;
		properties.saveFileAs(properties.getFirstItem(), path, inReq.getUser());
		current.setPrimaryFile(fname);
		String[] fields = inReq.getRequestParameters("field");
		if( fields != null)
		{
			archive.getAssetSearcher().updateData(inReq, fields, current);
		}
		archive.getAssetSearcher().saveData(current, inReq.getUser());
		archive.fireMediaEvent("importing/assetsuploaded", inReq.getUser(), current);

	}

	/**
	 * Turns backslashes into slashes and keeps the text after the last slash. C:\docs\a.pdf gives
	 * a.pdf, /x/.. gives an empty string, and null gives null; callers treat an empty result as no
	 * usable name.
	 */
	private String baseFileName(String inName)
	{
		if (inName == null)
		{
			return null;
		}
		String name = inName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		if (name.equals(".") || name.equals(".."))
		{
			return "";
		}
		return name;
	}

	/**
	 * Creates one test plan for each line of activitylist and adds it to the group, clearing the
	 * bench caches after each one. Trailing newlines make no plans, because String.split drops
	 * trailing empty strings, but a blank line in the middle makes a plan with an empty name.
	 */
	public void createActivities(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String modulelist = inReq.getRequestParameter("activitylist");
		String[] lines = modulelist.split("\\r?\\n");
		
		LearningGroup group = loadLearningGroup(inReq);
		for (String name : lines)
		{
			TestPlan plan = (TestPlan) bench.getSearcher("testplan").createNewData();
			plan.setName(name);
			bench.getSearcher("testplan").saveData(plan);
			bench.addActivityToGroup(group,plan);
			
			bench.clearCaches();
		}
		
	}
	/**
	 * Deletes every test record of the given user for the given plan, as the current user.
	 */
	public void clearAttempts(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);

		String userid = inReq.getRequestParameter("userid");
		
		String planid = inReq.getRequestParameter("planid");
		
		HitTracker attempts = bench.getTestSearcher().query().exact("user",userid).exact("plan",planid).search();
		
		bench.getTestSearcher().deleteAll(attempts,inReq.getUser());
		
		
	}

	/**
	 * Assigns one user to every test id in the test parameters, each with the student role.
	 */
	public void addUsersToTest(WebPageRequest inReq)
	{
		TestBench bench 	= getTestBench( inReq );
		
		String userid = inReq.getRequestParameter("userid");
		
		String[] tests = inReq.getRequestParameters("test");
		
		for (String test : tests)
		{
			bench.addUserToTest( userid, test, "student", null);
		}
		
	}
	
	
	/**
	 * Assigns every listed student, instructors and archived members excluded, to every test plan
	 * the group returns for getTestPlans(false). This makes plans times students calls; for
	 * example, 3 plans and 10 students give 30 addUserToTest calls.
	 */
	public void setupTestCards(WebPageRequest inReq)
	{
		HitTracker items = loadStudentList(inReq);
		LearningGroup group = loadLearningGroup(inReq);
		
		List plans = group.getTestPlans(false);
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
