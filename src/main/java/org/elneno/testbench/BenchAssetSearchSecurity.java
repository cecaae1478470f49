/*
 * Narrows an asset search to folder categories taken from request parameters, creating any missing
 * folder on the way. The test bench bean comes from the request's catalogid. A planid adds that
 * plan's asset category under an "Activities" parent, and a classid adds the learning group's pod
 * folder. A team id, or the classid when none is given, adds the team's root category only if the
 * query still has no category term at that point. Each step can add another exact category term to
 * the same query.
 */
package org.elneno.testbench;

import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.search.AssetSearchSecurity;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.hittracker.SearchQuery;
import org.elneno.testbench.learninggroup.LearningGroup;

public class BenchAssetSearchSecurity extends AssetSearchSecurity
{

	public SearchQuery attachSecurity(WebPageRequest inReq, Searcher inSearcher, SearchQuery inQuery)
	{
		String catalogid = inReq.findValue("catalogid");

		TestBench bench = (TestBench) getModuleManager().getBean(catalogid, "testBench");
		
		// Find the category for the plan and add that to the general query
		String planid = inReq.findValue("planid");
		if(planid != null)
		{
			TestPlan plan = bench.getTestPlan(planid);
			// The plan's asset category id is the plan id with "planassets" appended, so the same
			// plan always maps to the same category and it is created at most once per id.
			String categoryid = plan.getId() + "planassets"; 			
			MediaArchive mediaArchive = getMediaArchive(inSearcher.getCatalogId());
	
			Category parents = mediaArchive.createCategoryPath("Activities");
			Category category = (Category) mediaArchive.getCategory(categoryid);
			if (category == null) {
				category = (Category) mediaArchive.getCategorySearcher().createNewData();
				category.setId(categoryid);
				category.setParentCategory(parents);
				category.setName(plan.getName());
				mediaArchive.getCategorySearcher().saveCategory(category);
			}
			inQuery.addExact("category", category.getId());	
		}
		
		String classid = inReq.findValue("classid");
		if (classid != null) {
			LearningGroup group = bench.getLearningGroup(classid);
			if (group != null) {
				Category category = bench.createPodFolder(group);
				inQuery.addExact("category", category.getId());
			}
		}
		String teamid = inReq.findValue("teamid");
		if (teamid == null) {
			teamid = inReq.findValue("classid");
		}

		if (teamid != null) {
			// This check sees terms added above and any category term the caller already put in
			// the query, so the team root is only the fallback when no folder was chosen.
			if (inQuery.getTermByDetailId("category") == null) { // No folder
				Category cat = getTeamRootCategory(bench, teamid);
				inQuery.addExact("category", cat.getId());
			}
		}
		return inQuery;
	}

	/**
	 * Finds the category tagged with the team id whose parentid is "index", creating and saving
	 * one named after the team if none exists; a tuteam record with that id must exist, since its
	 * name is read.
	 */
	private Category getTeamRootCategory(TestBench bench, String teamid)
	{
		
		Searcher searcher = bench.getSearcher("category");
		Category bookroot = (Category) searcher.query().exact("tuteam", teamid).exact("parentid","index").searchOne();
		if (bookroot == null)
		{

			Data team = bench.getData("tuteam", teamid);

			bookroot = (Category) searcher.createNewData();
			bookroot.setValue("tuteam", teamid);
			bookroot.setValue("parentid", "index");
			bookroot.setName(team.getName());
			searcher.saveData(bookroot);
		}
		return bookroot;
	}
}
