/*
 * Tracks one user's attempt at a test plan as an ordered list of TestNode entries, each pairing a
 * Question with the user's Response, together with the categories collected from those questions
 * and a lazily created TestTimer. Navigation methods move a single current-node pointer over that
 * list. recordResponse stores an answer and works out per-question timing from the timer's
 * remaining seconds and from the node answered just before. Scoring, completion and category
 * queries recompute their results by scanning the node list on each call. getValue and setProperty
 * expose these computed values and the submitted and timed flags through the BaseData property
 * interface, and a static Cleaner stops the timer once the Test becomes unreachable.
 */
package org.elneno.testbench;

import java.lang.ref.Cleaner;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.data.BaseData;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.users.User;
import org.openedit.util.DateStorageUtil;
import org.elneno.testbench.util.TestTimer;

public class Test extends BaseData {
  private static final Log log = LogFactory.getLog(Test.class);

  protected User fieldUser;
  protected List<Category> fieldCategories;
  protected Date fieldStartTime;
  protected Date fieldFinishTime;
  protected List<TestNode> fieldNodes;
  /**
   * Seeds the timer's starting seconds when getTestTimer first creates it, so setTime must come
   * before any call that creates the timer; every elapsed figure is this value minus the timer's
   * remaining seconds.
   */
  protected int fieldTime = Integer.MAX_VALUE;
  protected int fieldLastNodeAnsweredTime;
  /**
   * Chosen lazily by getCurrentNode when null, and moved by the navigation methods.
   */
  private TestNode fieldCurrentNode;
  /**
   * Last node passed to recordResponse, which is not necessarily the node before it in list order;
   * its elapsed seconds are subtracted to get the time spent on the next answer.
   */
  private TestNode fieldPreviousNode;
  
  private boolean fieldStarted;
  /**
   * Only when this is set does a finished timer count as a timeout in isComplete, does
   * updateStatus tick the timer, and does getRemainingTimeAsString produce text.
   */
  private boolean fieldTimed;
  /**
   * Once true, isComplete returns true without looking at answers or the timer.
   */
  private boolean fieldSubmitted;
  protected TestPlan fieldTestPlan;
  protected List<Question> fieldPages;
  protected TestBench fieldTestBench;
  protected boolean fieldAutoAdvance;
  protected BaseData fieldInitialStats;

  protected TestTimer fieldTestTimer;

  public BaseData getInitialStats() {
	return fieldInitialStats;
}
public void setInitialStats(BaseData inInitialStats) {
	fieldInitialStats = inInitialStats;
}
/**
 * Instance field initializers run before the constructor body whatever their position in the
 * class, so fieldTimerCleanup already exists here. The Cleaner runs it when this Test becomes
 * phantom reachable and stops whichever timer was last handed to it.
 */
public Test(TestBench inBench) {
	  setTestBench(inBench);
	//the cleanup action must not hold a reference to this
	  TEST_TIMER_CLEANER.register(this, fieldTimerCleanup);
  }
  
  public TestBench getTestBench() {
		return fieldTestBench;
	}
	public void setTestBench(TestBench inTestBench) {
		fieldTestBench = inTestBench;
	}

  @Override
public String getName() {
	if( getTestPlan() != null) {
	return getTestPlan().getName();
	}
	return null;
}
  
  public boolean isSubmitted() {
	  return fieldSubmitted;
  }
  
  public void setSubmitted(boolean inSubmitted) {
	  fieldSubmitted = inSubmitted;  
  }
  
  /**
   * Forwards to the timer and creates it first if needed; restart uses this to clear the timer's
   * complete state.
   */
  public void setComplete(boolean inComplete) {
	  getTestTimer().setComplete(inComplete);
  }
  
  

  /**
   * Creates the timer on first use with period 1000, delay 0 and seconds taken from getTime(), and
   * hands it to the cleanup so it can be stopped later. Any method that reads timer state,
   * including isStarted, isComplete and isPaused, creates the timer through this getter.
   */
  public TestTimer getTestTimer() {
    if (fieldTestTimer == null) {
      fieldTestTimer = new TestTimer();
      fieldTestTimer.setPeriod(1000);
      fieldTestTimer.setDelay(0);
      fieldTestTimer.setSeconds(getTime());
	  fieldTimerCleanup.setTimer(fieldTestTimer);
    }
    return fieldTestTimer;
  }
  /**
   * Keeps the cleanup pointing at the new timer, so it is this timer, and no longer the old one,
   * that gets stopped on cleanup.
   */
  public void setTestTimer(TestTimer inTestTimer) {
	  fieldTestTimer = inTestTimer;
	  fieldTimerCleanup.setTimer(inTestTimer);
  }

  public void setCurrentNode(TestNode inTestNode) {
    fieldCurrentNode = inTestNode;
  }

  public void setStarted(boolean inStarted) {
    fieldStarted = inStarted;
  }
  
  public void setTimed(boolean inTimed) {
	  fieldTimed = inTimed;
  }

  public int getTime() {
    return fieldTime;
  }

  public void setTime(int inTime) {
    fieldTime = inTime;
  }

  /**
   * Returns the live list, created empty on first use; addNode appends to it directly.
   */
  public List<TestNode> getNodes() {
    if (fieldNodes == null) {
      fieldNodes = new ArrayList<TestNode>();
    }
    return fieldNodes;
  }

  public void setNodes(List<TestNode> inNodes) {
    fieldNodes = inNodes;
  }

  public Date getStartTime() {
    return fieldStartTime;
  }

  public void setStartTime(Date inStartTime) {
    fieldStartTime = inStartTime;
  }

  public Date getFinishTime() {
    return fieldFinishTime;
  }

  public void setFinishTime(Date inFinishTime) {
    fieldFinishTime = inFinishTime;
  }

  public User getUser() {
    return fieldUser;
  }

  public void setUser(User inUser) {
    fieldUser = inUser;
  }

  public List<Category> getCategories() {
    if (fieldCategories == null) {
      fieldCategories = new ArrayList<Category>();
    }
    return fieldCategories;
  }

	/**
	 * Keeps the categories that have no children, in the order of getCategories.
	 */
	public List<Category> getLeafCategories() {
		ArrayList<Category> leaves = new ArrayList<Category>();
		for (Iterator<Category> iterator = getCategories().iterator(); iterator.hasNext();) {
			Category cat = iterator.next();
			if(!cat.hasChildren()) {
				leaves.add(cat);
			}
		}
		return leaves;
	}

  /**
   * Nodes without a question are skipped; the result is an empty list when nothing matches.
   */
  public List<TestNode> getNodesForCategory(String inId) {
    ArrayList<TestNode> nodes = new ArrayList<TestNode>();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question question = testNode.getQuestion();
      if (question != null && question.isInCategory(inId)) {
        nodes.add(testNode);
      }
    }
    return nodes;
  }

  /**
   * Compares the id against the question's "questiontype" value by equals; a null id gives an
   * empty list.
   */
  public List<TestNode> getNodesByQuestionType(String inId) {
    ArrayList<TestNode> nodes = new ArrayList<TestNode>();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question q = testNode.getQuestion();
      if (q != null && inId != null && inId.equals(q.get("questiontype"))) {
        nodes.add(testNode);
      }
    }
    return nodes;
  }

  public List<TestNode> getNodesWithResponse() {
    ArrayList<TestNode> nodes = new ArrayList<TestNode>();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      if (testNode.getResponse() != null) {
        nodes.add(testNode);
      }
    }
    return nodes;
  }

  /**
   * Each call gives the node a fresh random UUID id, replacing any id it had, and getNode looks
   * nodes up by that id. The question's categories are merged in through addCategory, so
   * getCategories keeps the order in which categories were first seen. The node is then appended
   * and linked back to this Test.
   */
  public void addNode(TestNode inTestNode) {
    // figure out categories
	UUID uuid = UUID.randomUUID();
	inTestNode.setId(uuid.toString());
    Question q = inTestNode.getQuestion();
    if (q != null) {
      for (Iterator iterator = q.getCategories().iterator(); iterator.hasNext();) {
        Category cat = (Category) iterator.next();
        addCategory(cat);
      }
    }
    getNodes().add(inTestNode);
    inTestNode.setTest(this);
  }

  /**
   * When no node is current, the first unanswered node is chosen, or the first node if every node
   * has an answer; the choice is stored and kept until a navigation method changes it.
   */
  public TestNode getCurrentNode() {
    if (getNodes().size() == 0) {
      return null;
    }
    if (fieldCurrentNode == null) {
      if (getRemainingNodes().size() > 0) {
        fieldCurrentNode = (TestNode) getRemainingNodes().get(0);
      } else {
        fieldCurrentNode = getNodes().get(0);
      }
    }
    return fieldCurrentNode;
  }

  /**
   * Only answered nodes whose answer was correct; the count is the numerator of
   * getPercentageScore.
   */
  public HitTracker getCorrectResponses() {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      if (testNode.hasResponse() && testNode.wasUserCorrect()) {
        hits.add(testNode);
      }
    }
    return hits;
  }

  /**
   * The short-circuit means getQuestion is only read for answered nodes.
   */
  public HitTracker getResponsesByCategory(String inCategoryId) {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      if (testNode.hasResponse() && testNode.getQuestion().isInCategory(inCategoryId)) {
        hits.add(testNode);
      }
    }
    return hits;
  }
  
  /**
   * Collects the Question of each matching node rather than the node itself;
   * getPercentageScore(String) only uses the size of the result.
   */
  public HitTracker getCorrectByCategory(String inCategoryId) {
	    HitTracker hits = new ListHitTracker();
	    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
	      TestNode testNode = iterator.next();
	      Question q = testNode.getQuestion();
	      boolean inCategory = q.isInCategory(inCategoryId);
		if (inCategory && testNode.hasResponse() && testNode.wasUserCorrect()) {
	        hits.add(q);
	      }
	    }
	    return hits;
	  }
  
  

  public HitTracker getIncorrectResponses() {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question q = testNode.getQuestion();
      if (testNode.getResponse() != null && !testNode.wasUserCorrect()) {
        hits.add(testNode);
      }
    }
    return hits;
  }

  /**
   * If inVal matches a response defined on the question, that response's id and text are stored;
   * otherwise inVal is stored as free text. The timer starts only when asked and isStarted is
   * false, so a timer that is running or has run out is left alone. Example: time 600 and 540
   * seconds remaining gives elapsed 60; if the previously recorded node had elapsed 45, this node
   * gets 15 seconds spent, and the first answer ever recorded gets the full 60.
   */
  public Response recordResponse(TestNode inNode, String inVal, boolean updatetime, boolean starttimer) {
	  
	  if (starttimer && !isStarted()) {
	  		getTestTimer().start();
	  }
	    Response response = new Response();
	    if (inNode.getQuestion().getResponse(inVal) != null) {
	      Response valid = inNode.getQuestion().getResponse(inVal);
	      response.setProperty("responseid", inVal);
	      response.setText(valid.getText());
	    } else {
	      response.setText(inVal);
	    }
	    if (updatetime) {
	        // getValue("totaltime") later parses this stored timestamp.
	        inNode.setProperty("lastupdated", DateStorageUtil.getStorageUtil().formatForStorage(new Date()));
	    }
	    inNode.setResponse(response);
	    int elapsedSeconds = getTotalSeconds();
	    int previousElapsedSeconds = 0;
	    if(getPreviousNode() != null) {
	    	previousElapsedSeconds = getPreviousNode().getElapsedSeconds();
	    }
	    inNode.setElapsedSeconds(elapsedSeconds);
	    int timeSpentOnQuestion = 0;
	    if(getPreviousNode() == null) {
	    	timeSpentOnQuestion = elapsedSeconds;
	    }
	    else {
	    	timeSpentOnQuestion = elapsedSeconds -previousElapsedSeconds;
	    }
	    inNode.setTimeSpentOnQuestion(timeSpentOnQuestion);
	    // Must follow the timing step, so the next answer is measured against this one.
	    setPreviousNode(inNode);
	    return response;
  }
  
  /**
   * Returns the node after the current one without moving the pointer; after the last node it
   * wraps to the first, so with 5 nodes index 4 gives index 0.
   */
  public TestNode getNextQuestion() {
    if (getNodes().size() == 0) {
      return null;
    }
    int current = getNodes().indexOf(getCurrentNode());
    int next = current + 1;
    int size = getNodes().size();
    if (next >= size) {
    	  next = 0; // end of the test
    }
    return getNodes().get(next);
  }

  
  /**
   * Returns the node before the current one without moving the pointer; index 0 wraps to size - 1,
   * so with 5 nodes index 0 gives index 4.
   */
  public TestNode getPreviousQuestion() {
	    if (getNodes().size() == 0) {
	      return null;
	    }
	    int current = getNodes().indexOf(getCurrentNode());
	    int previous = current - 1;
	    int size = getNodes().size();
	    if (previous < 0) {
	    	  previous = size - 1; // end of the test
	    }
	    return getNodes().get(previous);
	  }
  public TestNode getFirstQuestion() {
	    if (getNodes().size() == 0) {
	      return null;
	    }
	    return getNodes().get(0);
	  }

  /**
   * Searches from the current index, inclusive, to the end and then from the start for the first
   * unanswered node; the pointer stays put if none is found. It also returns at once when
   * isComplete is true, and that call can mark the test submitted on a timeout.
   */
  public void nextQuestion() { // go to question w/o response
	if (isComplete()) {
	  return;
	}

	int current = getNodes().indexOf(getCurrentNode());
	for (int i = current; i < getNodes().size(); i++) {
	  TestNode testNode = getNodes().get(i);
	  if (testNode.getResponse() == null) {
	    setCurrentNode(testNode);
	    return;
	   }
	  }

	  for (int i = 0; i < current; i++) {
	    TestNode testNode = getNodes().get(i);
	    if (testNode.getResponse() == null) {
		  setCurrentNode(testNode);
		  return;
		}
	  }
  }
	
  

  /**
   * Looks after the current node to the end, then from index 0 up to and including the current
   * node, so if the current node is the only answered one it stays current and true is returned;
   * false only when no node has an answer.
   */
  public boolean nextWithResponse() {
    int current = getNodes().indexOf(getCurrentNode());
    for (int i = current+1; i < getNodes().size(); i++) {
      TestNode testNode = getNodes().get(i);
      if (testNode.getResponse() != null) {
        setCurrentNode(testNode);
        return true;
      }
    }

    for (int i = 0; i < current+1; i++) {
      TestNode testNode = getNodes().get(i);
      if (testNode.getResponse() != null) {
        setCurrentNode(testNode);
        return true;
      }
    }
    return false;
  }
  
  /**
   * Looks backwards from before the current node to 0, then from the end down to just past the
   * current node; the current node itself is never chosen, so false comes back when it is the only
   * answered node.
   */
  public boolean previousWithResponse() {
	  List<TestNode> nodes = getNodes();
	    int current = nodes.indexOf(getCurrentNode());

	    for (int i = current -1; i >= 0; i--) {
	      TestNode testNode = nodes.get(i);
	      if (testNode.getResponse() != null) {
	        setCurrentNode(testNode);
	        return true;
	      }
	    }

	    for (int i = nodes.size() - 1; i > current; i--) {
	      TestNode testNode = (TestNode) nodes.get(i);
	      if (testNode.getResponse() != null) {
	        setCurrentNode(testNode);
	        return true;
	      }
	    }
	    return false;
	  }
  
  

  public boolean isComplete() {
    if (isSubmitted()) {
    	return true;
    }
	// A finished timer only counts when the test is timed, and a timeout marks the test submitted,
	// so later calls return true through the first check.
	boolean timeout = getTestTimer().isComplete() && isTimed();
    if (timeout) {
    	setSubmitted(true);
    }
	// Complete when every node has an answer or on timeout; an empty node list counts as complete
	// since 0 equals 0.
	boolean complete = getCompletedQuestions().size() == getNodes().size() || timeout;
	return complete;
	
	
  }

  /**
   * Zero-based index; an index outside the list throws IndexOutOfBoundsException.
   */
  public void jumpToQuestion(int index) {
    setCurrentNode(getNodes().get(index));
  }

  /**
   * Matches the UUID id that addNode assigned, by a linear scan.
   */
  public TestNode getNode(String inId) {
    if (inId == null) {
      return null;
    }
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      if (testNode.getId().equals(inId)) {
        return testNode;
      }
    }
    return null;
  }
  
  /**
   * Matches on the question's id; nodes without a question are skipped.
   */
  public TestNode getNodeForQuestion(String inQuestionId) {
	    if (inQuestionId == null) {
	      return null;
	    }
	    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
	      TestNode testNode = iterator.next();
	      if ( testNode.getQuestion() != null && testNode.getQuestion().getId().equals(inQuestionId)) {
	        return testNode;
	      }
	    }
	    return null;
	  }

  /**
   * The string is parsed as a zero-based index; a non-numeric or null string throws
   * NumberFormatException.
   */
  public Question getQuestionNumber(String inNumber) {
    int number = Integer.valueOf(inNumber);
    TestNode testNode = getNodes().get(number);
    return testNode.getQuestion();
  }
  
  public TestNode getNodeNumber(String inNumber) {
	    int number = Integer.valueOf(inNumber);
	    TestNode testNode = getNodes().get(number);
	    return testNode;
	  }


  /**
   * Unanswered nodes in list order; getCurrentNode and the "attempted" value both depend on it.
   */
  public HitTracker getRemainingNodes() {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question question = testNode.getQuestion();
      Response response = testNode.getResponse();
      if (response == null) {
        hits.add(testNode);
      }
    }
    return hits;
  }
  
  /**
   * Because response is tested first, the question is only read for unanswered nodes.
   */
  public HitTracker getRemainingByCategory(String inCategoryId) {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question question = testNode.getQuestion();
      Response response = testNode.getResponse();
      if (response == null && question.isInCategory(inCategoryId)) {
        hits.add(testNode);
      }
    }
    return hits;
  }
  
  public HitTracker getCompletedByCategory(String inCategoryId) {
	    HitTracker hits = new ListHitTracker();
	    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
	      TestNode testNode = iterator.next();
	      Question question = testNode.getQuestion();
	      Response response = testNode.getResponse();
	      if (response != null && question.isInCategory(inCategoryId)) {
	        hits.add(testNode);
	      }
	    }
	    return hits;
	  }
  
  /**
   * Answered nodes; its size is compared with the node count in isComplete and divided by it in
   * getPercentageComplete.
   */
  public HitTracker getCompletedQuestions() {
	    HitTracker hits = new ListHitTracker();
	    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
	      TestNode testNode = iterator.next();
	      Response response = testNode.getResponse();
	      if (response != null) {
	        hits.add(testNode);
	      }
	    }
	    return hits;
	  }

  public boolean isTimed() {
    return fieldTimed;
  }

  /**
   * Based on timer state rather than fieldStarted; a timer that has run out still counts as
   * started, which keeps recordResponse from starting it again.
   */
  public boolean isStarted() {
    return getTestTimer().isRunning()  || getTestTimer().isComplete(); // Should it be considered started because it was completed through the timer?
  }

  public boolean wasUserCorrect(TestNode inQuestion) {
    if (inQuestion != null) {
      return inQuestion.wasUserCorrect();
    }
    return false;
  }

  /**
   * Example: 125 remaining seconds give 2 minutes here and 5 in getRemainingSeconds.
   */
  public int getRemainingMinutes() {
    return getTestTimer().getSeconds() / 60;
  }

  public int getRemainingSeconds() {
    return getTestTimer().getSeconds() % 60;
  }

  /**
   * Returns an empty string when the test is not timed. Examples: 125 seconds give "2:05", 45 give
   * "45 seconds", 5 give "05 seconds" and 0 give "0 second".
   */
  public String getRemainingTimeAsString() {
    StringBuilder buf = new StringBuilder();
    if (isTimed()) {
      {
        if (getTestTimer().getSeconds() == 0) {
          buf.append("0 second");
        }
        else {
          if (getRemainingMinutes() == 0) {
            buf.append(pad(String.valueOf(getRemainingSeconds()), "0", 2))
            .append(" seconds");
          } else {
            buf.append(getRemainingMinutes())
            .append(":").append(pad(String.valueOf(getRemainingSeconds()), "0", 2))
            .append("");
          }
        }
      }
    }
    return buf.toString();
  }

  /**
   * Minutes within the current hour of elapsed time: 3725 elapsed seconds give 62 minutes, and 62
   * % 60 is 2, with getElapsedHours giving 1.
   */
  public int getElapsedMinutes() {
    return ((getTime() - getTestTimer().getSeconds()) / 60) % 60;
  }

  public int getElapsedHours() {
	return (getTime() - getTestTimer().getSeconds()) / 60 / 60;
  }
  
  public int getElapsedSeconds() {
    return (getTime() - getTestTimer().getSeconds()) % 60;
  }
  
  /**
   * Seconds used since the timer was seeded from getTime(); recordResponse takes each node's
   * elapsed seconds from here.
   */
  public int getTotalSeconds() {
	    return (getTime() - getTestTimer().getSeconds());
	  }
  
  /**
   * Examples: 3725 seconds give "1:02:05", 125 give "2:05", 7 give "7 seconds", and 1 or 0 give "1
   * second" and "0 second" because the plural is only added above 1.
   */
  public String getElapsedTimeAsString() {
    StringBuilder buf = new StringBuilder();
    int totalSeconds = getTotalSeconds();
    int hours = totalSeconds / (60*60);
    int minutes = (totalSeconds % (60*60)) / 60;
    int seconds = totalSeconds % 60;
    if (hours > 0) {
    	 buf.append(hours).append(":").append(pad(String.valueOf(minutes), "0", 2))
    	 .append(":") .append(pad(String.valueOf(seconds), "0", 2));
    }
    else if(minutes > 0) {
    	  buf.append(minutes).append(":").append(pad(String.valueOf(seconds), "0", 2));
    }
    else {
    		buf.append(seconds).append(" second");
    		if(seconds > 1) {
    			buf.append("s");
    		}
    	}
    
   return buf.toString();
  }

  /**
   * Adds padstr once when instr is shorter than size, so "5" becomes "05"; longer strings come
   * back unchanged.
   */
  protected String pad(String instr, String padstr, int size) {
    if (instr.length() < size) {
      return padstr + instr;
    }
    return instr;
  }
  
  public void start() {
	  getTestTimer().start();
  }
  
  public void stop() {
	  getTestTimer().stop();
  }
  
  /**
   * Also true for a timer that has never been started, since that one is neither running nor
   * complete.
   */
  public boolean isPaused() {
	  return !getTestTimer().isRunning() && !getTestTimer().isComplete();
  }
  
  public void pause() {
	  getTestTimer().pause();
  }
  
  public void resume() {
	  getTestTimer().resume();
  }

public void updateStatus() {
	// Only a timed test ticks its timer here.
	if( isTimed()) {
	getTestTimer().update();
	}
}


  /**
   * Makes the first node in list order whose question is in the category current; if that node
   * already has an answer, nextQuestion moves on to the next unanswered one from there, wrapping.
   * When nothing matches, the pointer is unchanged.
   */
  public void jumpToCategory(String inCategory) {
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question question = testNode.getQuestion();
      if (question.isInCategory(inCategory)) {
        setCurrentNode(testNode);
        if (testNode.getResponse() != null) {
          // if currentNode has response, then advance node
          nextQuestion();
        }
        return;
      }
    }
  }

  /**
   * Uses the list's contains, so duplicates are judged by Category equality.
   */
  private void addCategory(Category inCategory) {
    if (!getCategories().contains(inCategory)) {
      getCategories().add(inCategory);
    }
  }

  /**
   * Unanswered nodes count against the score: 3 correct out of 4 nodes gives 0.75. An empty test
   * scores 0.0.
   */
  public double getPercentageScore() {
    int total = getNodes().size();
    if (total > 0) {
      int correct = getCorrectResponses().size();
      return (double)correct/ total;
    }
    return 0.0D;
  }
  
  
  
/**
 * Two decimal places by default; the formatting itself is done by TestBench.getRoundedPercentage.
 */
public String getPercentageScoreString() {
	  return getPercentageScoreString(2);
  }
  public String getPercentageScoreString(int decimals) {
	    double percentage = getPercentageScore();
	    String pr = roundedpercentage(percentage, decimals);
	    return pr;
	  }
  
  /**
   * Everything not correct, unanswered nodes included: a score of 0.75 gives 0.25 here.
   */
  public String getIncorrectPercentageScoreString(int decimals) {
	    double percentage = 1 - getPercentageScore();
	    String pr = roundedpercentage(percentage, decimals);
	    return pr;
	  }
  
  public String getIncorrectPercentageScoreString() {
	  return getIncorrectPercentageScoreString(2);
  }
  
  

  public String getCategoryPercentageString(String inCategory) {
    double percentage = getCategoryPercentage(inCategory);
    String pr = roundedpercentage(percentage, 2);
    return pr;
  }
  
  
  
  /**
   * A category with no nodes in this test counts as complete; otherwise every node in it needs an
   * answer.
   */
  public boolean isCategoryComplete(Category inCategory) {
	    List<?> questions = getNodesForCategory(inCategory.getId());
	    if (questions == null || questions.isEmpty()) {
	      return true;
	    }

	    for (Iterator<?> iterator = questions.iterator(); iterator.hasNext();) {
	      TestNode q = (TestNode) iterator.next();
	      Response response = q.getResponse();
	      if (response == null) {
	        return false;
	      }
	    }
	    return true;
	  }

  /**
   * Divides correct answers by all nodes in the category, answered or not: 2 correct of 5 gives
   * 0.4, and a category with no nodes gives 0.0.
   */
  public double getCategoryPercentage(String inCategory) {
    List questions = getNodesForCategory(inCategory);
    List correct = new ArrayList();
    for (Iterator iterator = questions.iterator(); iterator.hasNext();) {
      TestNode q = (TestNode) iterator.next();
      if (wasUserCorrect(q)) {
        correct.add(q);
      }
    }
    double corrects = correct.size();
    double total = questions.size();
    if (total == 0) {
    	return 0.0;
    }
    double score = corrects / total;
    return score;
  }

  private double round(double d, int decimalPlace) {
	  BigDecimal bd = new BigDecimal(Double.toString(d));
	  bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
	  return bd.doubleValue();
  }
  
  private String roundedpercentage(double d, int decimalPlace) {
	  return getTestBench().getRoundedPercentage(d,decimalPlace);
  }

  public Question getCurrentQuestion() {
	TestNode currentNode = getCurrentNode();
	if (currentNode != null) {
		return currentNode.getQuestion();
	}  
	return null;
  }
  
  
  /**
   * Walks the test's categories in getCategories order and returns the first one that the current
   * question also belongs to.
   */
  public Category getCurrentCategory() { // TODO: can only currently get the first category that matches
  	Question question = getCurrentQuestion();
  	if (question == null) {
  		return null;
  	}
  	
  	Collection<?> qcats = question.getCategories();
  	List<?> tcats = getCategories();
  	
  	for (Iterator<?> iterator = tcats.iterator(); iterator.hasNext();) {
  		Category cat = (Category) iterator.next();
  		if (qcats.contains(cat)) {
  			return cat;
  		}
  	}
  	return null;
  }
  
  /**
   * Clears every node's answer, then resets the timer's complete state and the submitted flag so
   * isComplete no longer reports true for those reasons.
   */
  public void restart() {
	  	for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
  			TestNode node = iterator.next();
  			node.setResponse((Response) null);
  		}
	  	setComplete(false);
	  	setSubmitted(false);
  }

public TestPlan getTestPlan() {
	return fieldTestPlan;
}
public void setTestPlan(TestPlan inTestPlan) {
	fieldTestPlan = inTestPlan;
}

@Override
public Object getValue(String inId) {
	
	if("starttime".equals(inId)) {
		return getStartTime();
	}

	// Prefers the attached User's id and falls back to the stored "user" property when no User
	// object is set.
	if("user".equals(inId)) {
		if (getUser() == null) {
			return getProperties().get("user");
		}
		return getUser().getId();
	}
	
	if("finishtime".equals(inId)) {
		return getFinishTime();
	}
	
	// Answered count: 10 nodes with 3 unanswered give 7.
	if("attempted".equals(inId)) {
		int total = getNodes().size();
		int attempted = total - getRemainingNodes().size();
		return attempted;
	}
	
	if("total".equals(inId)) {
		int total = getNodes().size();
		return total;
	}
	
	// Without a User this key falls through to any stored "email" value.
	if ("email".equals(inId) && getUser()!=null ) {
	        return getUser().getEmail();
	   }
	
	if("percentage".equals(inId)) {
		return getPercentageScore();
	}
	
	if("percentagecomplete".equals(inId)) {
		return getPercentageComplete();
	}
	
	if("submitted".equals(inId)) {
		return isSubmitted();
	}
	
	// Measured from the start time to the stored "lastupdated" value of the last node in the first
	// unbroken run of answered nodes. With nodes 1 and 2 answered, 3 unanswered and 4 answered,
	// node 2 is used. If no such node or no timestamp is found, control falls through to the
	// stored value.
	if("totaltime".equals(inId)) {
		if(getStartTime() == null) {
			return "0";
		}
		TestNode lastwithtime = null;
		for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
			TestNode node = iterator.next();
			if(node.getResponse() == null) {
				break;
			}
			else {
				lastwithtime = node;
			}
		}
		if (lastwithtime != null) {
		long starttime = getStartTime().getTime();
		Date responsetime = DateStorageUtil.getStorageUtil().parseFromStorage( lastwithtime.get("lastupdated"));
		if(responsetime != null ) {
			// Milliseconds divided by 1000 gives whole seconds.
			long elasped = (responsetime.getTime() - starttime) / 1000;
			return elasped;
		}
		}
	}
		
	return super.getValue(inId);
}

@Override
public Collection<String> getValues(String inPreference) {
	// A null from the stored values becomes an empty set. For "childevent", the stored values come
	// first and the plan's values follow in a LinkedHashSet, which drops duplicates and keeps that
	// order.
	Collection<String> values = super.getValues(inPreference);
	if(values == null) {
		values = Collections.emptySet();
	}
	if("childevent".equals(inPreference)) {
		Set<String> combined = new LinkedHashSet<>(values) ;
		TestPlan plan = getTestPlan();
		if(plan != null) {
			combined.addAll(plan.getValues(inPreference));
		}
		return combined;
	}
	
	return values;
}

/**
 * One-based position of the current node; an empty test gives 0 because indexOf(null) returns -1.
 */
public int getCurrentQuestioNumber() {
	TestNode node = getCurrentNode();
	return getNodes().indexOf(node) + 1;
}

/**
 * Answered fraction: 7 of 10 nodes gives 0.7, and an empty test gives 0.0.
 */
public double getPercentageComplete() {
    int total = getNodes().size();
    if (total > 0) {
      int completed = getCompletedQuestions().size();
      return (double)completed/ total;
    }
    return 0.0D;
  }

public String getPercentageCompleteString() {
	double percent = getPercentageComplete();
	String pr = roundedpercentage(percent, 2);
	return pr;
}

@Override
public void setProperty(String inId, String inValue) {
	if("submitted".equals(inId)) {
		if (Boolean.parseBoolean(inValue)){
			setSubmitted(true);
		}
		else {
			setSubmitted(false);
		}
	}
	
	if("timed".equals(inId)) {
		if (Boolean.parseBoolean(inValue)){
			setTimed(true);
		}
		else {
			setTimed(false);
		}
	}
	
	super.setProperty(inId, inValue);
}

/**
 * String.valueOf lets Boolean.TRUE and "TRUE" both set a flag, while null turns into "null" and
 * clears it; the value is stored through setValue.
 */
public void setProperty(String inId, Object inValue) {
	if("submitted".equals(inId)) {
		if (Boolean.parseBoolean(String.valueOf(inValue))){
			setSubmitted(true);
		}
		else {
			setSubmitted(false);
		}
	}
	if("timed".equals(inId)) {
		if (Boolean.parseBoolean(String.valueOf(inValue))){
			setTimed(true);
		}
		else {
			setTimed(false);
		}
	}
	super.setValue(inId, inValue);
}

/**
 * Compares category ids with equals, in getCategories order.
 */
public boolean containsCategory(String inCategoryid) {
	
	for (Iterator<Category> iterator = getCategories().iterator(); iterator.hasNext();) {
		Category cat = iterator.next();
		if(cat.getId().equals( inCategoryid)) {
			return true;
		}
		
	}
	return false;
}

public TestNode getPreviousNode() {
	return fieldPreviousNode;
}
public void setPreviousNode(TestNode inPreviousNode) {
	fieldPreviousNode = inPreviousNode;
}

/**
 * Reads "passmark" through getValue, so it comes from the stored values; a Double is returned as
 * it is, a String is parsed and throws NumberFormatException if it is not numeric, and any other
 * type gives null.
 */
public Double getPassMark() {
    Object value = getValue("passmark");
    if(value instanceof Double) {
    	Double passmark = (Double) value;
    	return passmark;
    }
    if(value instanceof String) {
    		return Double.valueOf((String)value);
    }
	return null;
}

public void setPassMark(Double inPassMark) {
	setValue("passmark", inPassMark);
	
}
/**
 * With no pass mark every test passes. The mark is compared with the 0..1 fraction from
 * getPercentageScore, so a mark of 0.7 with 7 of 10 correct gives a difference of 0 and counts as
 * passed.
 */
public boolean isTestPassed() {
	if(getPassMark() == null) {
		return true;
	}
	return  (getPercentageScore() - getPassMark()) >= 0;
	
}

//TODO: Use a map. Maybe keep a map in the context ?
public TestNode getNodeForEntry(String inEntryid) {
	// Returns the first node whose "planentry" value equals the id, or null.
	if (inEntryid == null) {
		return null;
		}
	for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
		TestNode testNode = iterator.next();
		if(inEntryid.equals( testNode.getValue("planentry"))) {
			return testNode;
		}
	}
	return null;
}

/**
 * Unanswered nodes are skipped and do not break a run, and each wrong answer closes the current
 * run, even one of length 0. Example: correct, correct, wrong, correct gives runs [2, 1], longest
 * 2 and average 3 / 2 = 1 by integer division; wrong, wrong, correct gives runs [0, 0, 1] and
 * average 0.
 */
public Data getStreakInfo() {
	int longeststreak = 0;
	int currentstreak = 0;
	int streaklengths = 0;
	ArrayList<Integer> streaks = new ArrayList<Integer>();
	Data streakinfo = new BaseData();
	
	
	for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
		TestNode node = iterator.next();
		if(!node.hasResponse()) {
			continue;
		}
		Boolean success = node.wasUserCorrect();
		if (success) {
			currentstreak++;
			if(currentstreak > longeststreak) {
				longeststreak = currentstreak;
			}
		}
		else {
			streaks.add(currentstreak);
			streaklengths += currentstreak;
			currentstreak = 0;
		}
	}
	// A run still open at the end is counted only when it is longer than 0.
	if (currentstreak > 0) {
		streaks.add(currentstreak);
		streaklengths += currentstreak;
	}
	streakinfo.setValue("longeststreak", longeststreak);
	if(streaks.isEmpty()) {
		streakinfo.setValue("averagestreak", 0);
	}
	else {
		int averagelength = streaklengths / streaks.size();
		streakinfo.setValue("averagestreak", averagelength);
	}
	return streakinfo;
}

/**
 * Collects the Question of each wrongly answered node in the category; unanswered nodes are not
 * included.
 */
public HitTracker getIncorrectByCategory(String inCategoryId) {
    HitTracker hits = new ListHitTracker();
    for (Iterator<TestNode> iterator = getNodes().iterator(); iterator.hasNext();) {
      TestNode testNode = iterator.next();
      Question q = testNode.getQuestion();
      boolean inCategory = q.isInCategory(inCategoryId);
	if (inCategory && testNode.hasResponse() && !testNode.wasUserCorrect()) {
        hits.add(q);
      }
    }
    return hits;
  }

/**
 * Correct answers in the category over all of its nodes, answered or not: 2 correct of 5 nodes
 * gives 0.4, and a category with no nodes gives 0.0.
 */
public double getPercentageScore(String inCategory) {
	int total = getNodesForCategory(inCategory).size();
	    if (total > 0) {
	      int correct = getCorrectByCategory(inCategory).size();
	      return (double)correct/ total;
	    }
	    return 0.0D;
	  }

/**
 * A single Cleaner, and so a single cleaner thread, serves every Test instance.
 */
private static final Cleaner TEST_TIMER_CLEANER = Cleaner.create();
/**
 * Cleanup state for one Test; the Test calls setTimer whenever it creates or replaces its timer,
 * so run stops the most recent one.
 */
private static final class TimerCleanup implements Runnable {
	private TestTimer fieldTimer; // cleaner should not close over outer class
	private void setTimer(TestTimer inTimer) {
		fieldTimer = inTimer;
	}

	@Override
	public void run() {
		// The field is read once and cleared after stopping, so a second run finds null and does
		// nothing.
		final TestTimer timer = fieldTimer;
		if (timer != null) {
			timer.stop(); // prevent thread leak DO NOT ADD CODE THAT INSTANTIATES BY ACCIDENT
			fieldTimer = null;
		}
	}
}

/**
 * One per Test, created along with the instance and registered with the Cleaner in the
 * constructor.
 */
private final TimerCleanup fieldTimerCleanup = new TimerCleanup();

}
