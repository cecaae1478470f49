/*
 * Indexes tests in the search engine, while the tests themselves are loaded, saved and deleted as
 * files through the test manager. Index documents get extra fields derived from the loaded test.
 * Lookups by id find the index hit and reload the test from its stored source path. Reindexing
 * walks the per-user folders on disk and feeds each loadable test back into the index in batches.
 * Deletes remove both the index entry and the file. The bench and test manager are fetched from
 * the module manager by catalog id, so it must be set before use.
 */
package org.elneno.testbench;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.data.PropertyDetails;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.opensearch.core.xcontent.XContentBuilder;

public class TestSearcher extends BaseElasticSearcher {

	private static final Log log = LogFactory.getLog(TestSearcher.class);

	protected TestBench fieldTestBench;
	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;


	/**
	 * Fetches the catalog's testBench bean on first use, unless one was set directly.
	 */
	public TestBench getTestBench() {
		if (fieldTestBench == null) {
			fieldTestBench = (TestBench)getModuleManager().getBean(getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}
	
	public Data createNewData() {
		return new Test(getTestBench());
	}

	public void setTestBench(TestBench inTestBench) {
		this.fieldTestBench = inTestBench;
	}

	public ModuleManager getModuleManager() {
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager) {
		this.fieldModuleManager = inModuleManager;
	}

	@Override
	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser) {
		Test test = null;
		if (inData instanceof Test) {
			test = (Test) inData;
		} else {
			test = (Test) searchById(inData.getId());
		}
		if (test == null) {
			return;
		}

		super.updateIndex(inContent, inData, inDetails, inUser);
		try {
			String sourcepath = inData.getSourcePath();

			inContent.field("sourcepath", sourcepath);

			if (test.getUser() != null) {
				inContent.field("user", test.getUser().getUserName());
				inContent.field("lastname", test.getUser().getLastName());
				inContent.field("displayname", test.getUser().toString());
			}
			if (test.isComplete()) {
				inContent.field("status", "complete");	
			} else {
				inContent.field("status", "incomplete");
			}
			// Joins the user name and class id with a space, so user u1 in class c7 gives "u1 c7";
			// the same string is also stored as group.
			StringBuffer permissions = new StringBuffer();
			if (test.getUser() != null) {
				permissions.append(test.getUser().getUserName());
			}

			String classid = test.get("class");
			if (classid != null) {
				permissions.append(" ");
				permissions.append(classid);
			}
			inContent.field("permissions", permissions.toString());

			inContent.field("group", permissions.toString());
			int correct = test.getCorrectResponses().size();
			inContent.field("correct", correct);

			int incorrect = test.getIncorrectResponses().size();
			inContent.field("incorrect", incorrect);
			inContent.field("date", test.getStartTime());
			// attempted counts the nodes answered so far: 10 nodes with 3 remaining gives 7.
			int total = test.getNodes().size();
			int attempted = total - test.getRemainingNodes().size();
			inContent.field("attempted", attempted);

		} catch (IOException e) {
			throw new OpenEditException(e);
		}
	}
	
	@Override
	public void reIndexAll() throws OpenEditException {
		// Calls the base deleteAll so only the index is cleared; this class's own override would
		// also delete the test files.
		super.deleteAll(null);
		int count = 0;

		String homepath = "/WEB-INF/data/" + getCatalogId() + "/tests/";
		List users = getPageManager().getChildrenPaths(homepath);
		putMappings();

		ArrayList testlist = new ArrayList();
		try {
			for (Iterator iterator = users.iterator(); iterator.hasNext();) {
				String user = (String) iterator.next();
				List tests = getPageManager().getChildrenPaths(user);
				for (Iterator testIterator = tests.iterator(); testIterator.hasNext();) {
					String testpath = (String) testIterator.next();
					// Child paths end in <user>/<test>.xml, and the last two segments form the
					// source path, so .../tests/u1/t42.xml becomes u1/t42.
					String[] splits = testpath.split("/");
					String userid = splits[splits.length -2];
					String testid = splits[splits.length - 1];
					testid = testid.replace(".xml", "");
					String sourcepath = userid + "/" + testid;
					try {
						// A test that fails to load is logged and skipped, so one bad file does
						// not stop the reindex.
						Test test = getTestManager().getTestBySourcePath(sourcepath);
						if (test == null) {
							continue;
						}
						test.setProperty("sourcepath", sourcepath);
						test.setSourcePath(sourcepath);
						if (test != null) {
							testlist.add(test);
							// Flushes once more than 10000 tests are queued; the remainder is
							// indexed after the loops.
							if (testlist.size() > 10000) {
								updateIndex(testlist, null);
								testlist.clear();
								log.info(count);
							}
						}
						count++;
					} catch(Exception e) {
						log.info("BAD TEST: " + testpath);
					}
				}
			}
			updateIndex(testlist, null);
		} catch (Exception ex) {
			throw new OpenEditException(ex);
		}
		log.info(count + " tests indexed.");
	}

	/**
	 * Test instances are written to their file first, and any data is then saved by the base
	 * searcher.
	 */
	public void saveData(Data inData, User inUser) {
		if (inData instanceof Test) {
			getTestManager().saveTest((Test) inData);
		}
		super.saveData(inData, inUser);
	}

	protected TestManager getTestManager() {
		return (TestManager) getModuleManager().getBean(getCatalogId(), "testManager");
	}

	public PageManager getPageManager() {
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) {
		fieldPageManager = inPageManager;
	}

	/**
	 * Returns a Test loaded from disk, not the index hit itself: the hit's sourcepath is passed to
	 * the test manager. A null id or no hit gives null.
	 */
	public Object searchById(String inId) {
		if(inId == null){
			return null;
		}
		HitTracker target = fieldSearch("id", inId);
		if (target != null && target.size() > 0) {
			Data hit = (Data)target.get(0);
			String sourcepath = hit.get("sourcepath");
			return getTestManager().getTestBySourcePath(sourcepath);
		}
		return null;
	}
	
	/**
	 * Unlike the single-argument form, this asks the test archive with the user instead of
	 * searching the index.
	 */
	public Data searchById(String inId, User inUser) {
		return getTestBench().getTestArchive().getTestById(inId, inUser);
	}

	/**
	 * Data that is not a Test is first resolved by id to find the file to delete. The index entry
	 * is then removed.
	 */
	public void delete(Data inData, User inUser) {
		if (inData == null) {
			return;
		}
		Data test = inData;
		if (!(inData instanceof Test)) {
			String id = inData.getId();
			test = (Data)searchById(id);
		}
		if (inData != null) {
			super.delete(inData, inUser);
		}
		// The file is deleted only when the lookup produced a Test; the index entry is removed
		// either way.
		if (test instanceof Test) {
			getTestManager().deleteTest((Test)test);
		}
	}

	/**
	 * Deletes the file of each indexed test, then clears the index in finally. The index is
	 * emptied even when a deletion throws and stops the loop early.
	 */
	@Override
	public void deleteAll(User inUser) {
		try {
	
			Iterator iterator = getAllHits().iterator();
			while(iterator.hasNext()) {
				Data test = (Data)iterator.next();
				getTestManager().deleteTest((Test)searchById(test.getId()));
			}
		} catch(Exception e) {
			return;
		} finally {
			super.deleteAll(inUser);
		}
	}
	
	public void reindexInternal() throws OpenEditException {
		reIndexAll();
	}



}
