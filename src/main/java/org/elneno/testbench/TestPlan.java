/*
 * Holds a test plan's settings and its ordered list of plan entries, built on the generic data
 * record. The keys time, timed and testtype are kept in typed fields, and all other keys fall
 * through to the base class. Entries can be added singly or per question, looked up by id, and
 * walked forward and back by list position. The plan also counts how many questions it can supply
 * and checks whether a user has passed it. Both of those calls ask the bench for searchers or
 * categories, so the bench given to the constructor must be non-null.
 */
package org.elneno.testbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.BaseData;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;

public class TestPlan extends BaseData
{


	protected boolean fieldAllowDuplicates;

	
	protected int fieldTotalQuestions;
	
	/**
	 * Maps a category id to an Integer question count; it is filled by addCategory and read by
	 * getQuestionCount.
	 */
	protected Map fieldCategories;
	protected List fieldPlanEntries;

	protected TestBench fieldTestBench;
	
	protected boolean fieldAlwaysRebuild;
	
	public TestBench getTestBench() {
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench) {
		this.fieldTestBench = inTestBench;
	}
	
	public TestPlan(TestBench inBench)
	{
		setTestBench(inBench);
	}

	public List getPlanEntries() {
		if (fieldPlanEntries == null) {
			fieldPlanEntries = new ArrayList();
		}
		return fieldPlanEntries;
	}
	
	/**
	 * Finds the current entry by id and returns the one after it. An unknown id gives index -1, so
	 * with three entries the check -1 < 2 passes and the first entry comes back. The last entry,
	 * or an empty list, gives null.
	 */
	public PlanEntry getNextEntry(String inCurrentEntry) {
		PlanEntry entry = getPlanEntry(inCurrentEntry);
		int index = getPlanEntries().indexOf(entry);
		int indexmax = getPlanEntries().size();
		if (index < (indexmax - 1)) {
			return (PlanEntry)getPlanEntries().get(index + 1);
		}
		return null;
	}
	
	/**
	 * An unknown id or the first entry gives an index of at most 0, so null is returned.
	 */
	public PlanEntry getPreviousEntry(String inCurrentEntry) {
		PlanEntry entry = getPlanEntry(inCurrentEntry);
		int index = getPlanEntries().indexOf(entry);
		if (index > 0) {
			return (PlanEntry)getPlanEntries().get(index - 1);
		}
		return null;
	}

	public void setPlanEntries(List inPlanEntries) {
		fieldPlanEntries = inPlanEntries;
	}

	private static final Log log = LogFactory.getLog(TestPlan.class);

	public void setTestType(String inTestType)
	{
		fieldTestType = inTestType;
	}

	public Map getCategories() {
		if (fieldCategories == null) {
			fieldCategories = new HashMap();
		}
		return fieldCategories;
	}

	public void setCategories(Map inCategories) {
		fieldCategories = inCategories;
	}
	
	public String getCreatedBy()
	{
		return fieldCreatedBy;
	}

	public int getTotalQuestions()
	{
		return fieldTotalQuestions;
	}

	public void setTotalQuestions(int inTotalQuestions)
	{
		fieldTotalQuestions = inTotalQuestions;
	}

	public int getTime()
	{
		return fieldTime;
	}

	/**
	 * Uses integer division of the stored seconds, so 150 gives 2. With the default of
	 * Integer.MAX_VALUE this returns 35791394.
	 */
	public int getMinutes()
	{
		return fieldTime / 60;
	}

	public void setTime(int inTime)
	{
		fieldTime = inTime;
	}

	/**
	 * Holds seconds and starts at Integer.MAX_VALUE until a time is set; get("time") reports that
	 * value as text.
	 */
	protected int fieldTime = Integer.MAX_VALUE;

	private boolean fieldTimed;

	private String fieldCreatedBy;

	private String fieldTestType;

	public void setTimed(boolean inTimed)
	{
		fieldTimed = inTimed;
	}

	public boolean isAllowDuplicates() {
		return fieldAllowDuplicates;
	}

	public void setAllowDuplicates(boolean inAllowDuplicates) {
		fieldAllowDuplicates = inAllowDuplicates;
	}

	
	public boolean isTimed()
	{
		return fieldTimed;
	}
	
	public void setCreatedBy(String inCreatedBy)
	{
		fieldCreatedBy = inCreatedBy;
	}

	public void addCategory(Category inCat, int inCount)
	{
		getCategories().put(inCat.getId(), inCount);
	}

	/**
	 * The id must have been added first: for an absent id the map returns null, and unboxing that
	 * to int throws NullPointerException.
	 */
	public int getQuestionCount(String inCategoryId)
	{
		return (Integer)getCategories().get(inCategoryId);
	}

	/**
	 * Returns the map's live key view, so removing an id from this set also removes that
	 * category's count.
	 */
	public Set getCategoryList(){
		return getCategories().keySet();
	}
	
	public String getTestType() {
		return fieldTestType;
	}

	/**
	 * Converts to seconds, so 5 minutes stores 300.
	 */
	public void setMinutes(int inParseInt)
	{
		setTime(inParseInt * 60);
	}

	/**
	 * The three plan keys go to typed fields rather than the base properties. A time that does not
	 * parse as an int is logged and leaves the previous time in place.
	 */
	public void setProperty(String inId, String inValue) {
		if ("time".equals(inId)) {
			try {
				int time = Integer.parseInt(inValue);
				setTime(time);
			} catch(Exception e) {
				log.info("Time was invalid, skipping.");
			}
		} else if ("timed".equals(inId)) {
			setTimed(Boolean.parseBoolean(inValue));
		} else if ("testtype".equals(inId)) {
			setTestType(inValue);
		} else {
			super.setProperty(inId, inValue);
		}
	}
	
	/**
	 * Routes keys the same way as setProperty, but for object values. A null time fails in
	 * toString and is caught as an invalid time; a null test type is handed to the base class
	 * instead of the field.
	 */
	public void setValue(String inId, Object inValue) {
		if ("time".equals(inId)) {
			try {
				int time = Integer.parseInt(inValue.toString());
				setTime(time);
			} catch(Exception e) {
				log.info("Time was invalid, skipping.");
			}
		} else if ("timed".equals(inId)) {
			setTimed(Boolean.parseBoolean(inValue.toString()));
		} else if ("testtype".equals(inId)) {
			if (inValue != null) {
				setTestType(inValue.toString());
			} else {
				super.setValue(inId, inValue);
			}
		} else {
			super.setValue(inId, inValue);
		}
	}

	/**
	 * Reads the three plan keys back from the typed fields, so they match what setProperty and
	 * setValue stored.
	 */
	public String get(String inId) {
		if ("time".equals(inId)) {
			return Integer.toString(getTime());
		} else if ("testtype".equals(inId)) {
			return getTestType();
		} else if ("timed".equals(inId)) {
			if (isTimed()) {
				return "true";
			} else {
				return "false";
			}
		}  else {
			return super.get(inId);
		}
	}
	
	//adds a plan entry to the plan entry list, removes pre-existing entries pointing to the same id
	public void addPlanEntry(PlanEntry inEntry) {
		// A replaced entry is removed and the new one appended, so it moves to the end of the
		// order; a null entry is ignored.
		if (inEntry != null) {
			PlanEntry existing = getPlanEntry(inEntry.getId());
			if (existing != null) {
				getPlanEntries().remove(existing);
			} 
			getPlanEntries().add(inEntry);
		}
	}
	
	/**
	 * Adds each question at most once, keyed by question id. The new entry gets a random UUID as
	 * its own id, so lookups by question must go through containsEntryForQuestion rather than
	 * getPlanEntry.
	 */
	public void addQuestion(Question question) {
		if (!containsEntryForQuestion(question.getId())) {
			PlanEntry entry = new PlanEntry();
			String guid = UUID.randomUUID().toString();
			entry.setId(guid);
			entry.setProperty("type", "question");
			entry.setProperty("questionid", question.getId());
			addPlanEntry(entry);
		}
	}

	/**
	 * Scans the list in order and returns the first entry whose non-null id equals inId; entries
	 * without an id never match.
	 */
	public PlanEntry getPlanEntry(String inId) {
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) {
			PlanEntry entry = (PlanEntry)iterator.next();
			if (entry.getId() != null && entry.getId().equals(inId)) {
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * inId must be non-null because it is the receiver of equals.
	 */
	public boolean containsEntryForQuestion(String inId) {
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) {
			PlanEntry entry = (PlanEntry)iterator.next();
			if ("question".equals(entry.get("type")) && inId.equals(entry.get("questionid"))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Inserts at the given position without the duplicate-id check that the one-argument form
	 * performs. An index outside 0..size throws IndexOutOfBoundsException.
	 */
	public void addPlanEntry(int inI, PlanEntry inEntry) {
		getPlanEntries().add(inI, inEntry);
	}
	
	/**
	 * Collects entries with a non-empty timecode and sorts them by its numeric value.
	 */
	public List getTimedEntries() {
		ArrayList entries = new ArrayList();
		Iterator iterator = getPlanEntries().iterator();
		while(iterator.hasNext()) {
			PlanEntry entry = (PlanEntry)iterator.next();
			if (entry.get("timecode") != null && !"".equals(entry.get("timecode"))) {
				entries.add(entry);
			}
		}
		Collections.sort(entries, new TimePlanEntryComparator());
		return entries;
	}
	
	/**
	 * Compares timecodes as ints, so "90" sorts before "600" although it would come after as text.
	 * A timecode that is not an integer makes parseInt throw during the sort.
	 */
	class TimePlanEntryComparator implements Comparator {
		public int compare(Object inOne, Object inTwo) {
			PlanEntry plugin1 = (PlanEntry)inOne;
			PlanEntry plugin2 = (PlanEntry)inTwo;
			
			int timeone = Integer.parseInt(plugin1.get("timecode"));
			int timetwo = Integer.parseInt(plugin2.get("timecode"));
			if(timeone < timetwo){
	            return -1;
	        }
			else if(timetwo < timeone){
	            return 1;
	        }
			else {
				return 0;
			}
		}
	}
	
	public boolean hasPassed(User inUser, TestBench inBench) {
		return hasPassed(null, inUser, inBench);
	}

	/**
	 * A canviewplan-<plan id> page value of false denies at once. Otherwise a passed test record
	 * for this user and plan counts as passing, then an activity record for this plan whose verb
	 * id contains completed. A null request skips the page value check.
	 */
	public boolean hasPassed(WebPageRequest inReq, User inUser, TestBench inBench) {
		//a page value for this plan can deny viewing it
		if (inReq != null) {
			Boolean permission = (Boolean) inReq.getPageValue("canviewplan-" + getId());
			if (permission != null && permission == false) {
				return false;
			}
		}
		Searcher tests = inBench.getTestSearcher();
		Data test = tests.query().exact("user", inUser.getId()).exact("passed", "true").exact("plan", getId()).searchOne();
		if (test != null) {
			return true;
		}
		Searcher statementSearcher = inBench.getSearcher("lrsactivities");
		Data statement = statementSearcher.query().exact("userid", inUser.getId()).contains("verbid", "completed").exact("testplan", getId()).searchOne();
		if (statement == null) {
			return false;
		}
		return true;
	}

	public void removePlanEntry(PlanEntry inEntry) {
		getPlanEntries().remove(inEntry);
	}
	

	/**
	 * Getter for the fieldAlwaysRebuild property.
	 * @return boolean the fieldAlwaysRebuild property
	 */
	public boolean isAlwaysRebuild() {
		return fieldAlwaysRebuild;
	}

	/**
	 * Setter for the fieldAlwaysRebuild property.
	 * @param inAlwaysRebuild the new fieldAlwaysRebuild value
	 */
	public void setAlwaysRebuild(boolean inAlwaysRebuild) {
		fieldAlwaysRebuild = inAlwaysRebuild;
	}
	
	/**
	 * Counts the questions the plan can deliver. Each question entry adds one, and each category
	 * entry adds the smaller of its count and the number of questions found in that category.
	 */
	public int getMaxQuestionCount(){
		int maxAvailableQuestions = 0;
		Iterator iterator = getPlanEntries().iterator();
		while (iterator.hasNext()) {
			PlanEntry entry = (PlanEntry)iterator.next();
			String entrytype = entry.get("type");
			if ("question".equals(entrytype)) {
				maxAvailableQuestions++;
			} else if ("category".equals(entrytype)) {
				String categoryid = entry.get("questioncategory");
				String count = entry.get("count");
				// A missing or non-numeric count is treated as 0.
				int questionCount = 0;
				if (count != null && count.length() > 0) {
					try {
						questionCount = Integer.parseInt(count);
					} catch(NumberFormatException e) {
						questionCount = 0;
					}
				}
				// A category the bench cannot resolve adds nothing.
				Category cat = getTestBench().getCategory(categoryid);
				if (cat != null) {
					HitTracker catquestions = getTestBench().getQuestionSearcher().query().exact("category", categoryid).search();
					// For example, a count of 5 with 3 questions in the category adds 3, while a
					// count of 2 with 3 questions adds 2.
					if (catquestions.size() < questionCount) {
						maxAvailableQuestions += catquestions.size();
					} else {
						maxAvailableQuestions += questionCount;
					}
				}
			}
		}
		return maxAvailableQuestions;
	}

}
