/*
 * One report group per learning group or pod, whose hit tracker holds the studentclasses rows for
 * that group, filled in by EnrolledStudentsReport. getTotal walks those rows, looks up each row's
 * userprofile as a user, and for every user found calls loadAuthorizedOrdersForStudent and sums
 * those order totals. loadInstructors gathers instructor ids from the group record's own
 * instructor field and from studentclasses rows with the instructor role, then fetches all those
 * users in one query. The learning group data and media archive must be set before any of these
 * methods is called.
 */
package org.elneno.reporting.learninggroups;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.money.Money;
import org.elneno.reporting.BaseReportGroup;
import org.elneno.store.orders.Order;

public class EnrolledStudentsGroup extends BaseReportGroup
{
	protected Data fieldLearningGroupData;
	protected String fieldGroupField = "learninggroup";

	/** The studentclasses field that names the group: "learninggroup", or "pod" for pods. */
	public String getGroupField()
	{
		return fieldGroupField;
	}

	public void setGroupField(String inGroupField)
	{
		fieldGroupField = inGroupField;
	}

	public Data getLearningGroupData()
	{
		return fieldLearningGroupData;
	}

	public void setLearningGroupData(Data inLearningGroupData)
	{
		fieldLearningGroupData = inLearningGroupData;
	}
	
	/**
	 * Matches orders on the "learninggroup" field whatever getGroupField returns, so for a pod the
	 * pod's id is matched against that field.
	 */
	public List<Order> loadAuthorizedOrdersForStudent(Data inUserProfile) {

		String customerid = inUserProfile.getId();
		String lgid = getLearningGroupData().getId();
		
		Searcher ordersearcher = getMediaArchive().getSearcher("storeOrder");
		
		List<Order> list = new ArrayList<Order>();
		
		SearchQuery query = ordersearcher.createSearchQuery();
		query.addMatches("customer", customerid);
		query.addMatches("learninggroup", lgid);
		query.addMatches("orderstatus", "authorized");
		
		HitTracker hits = ordersearcher.search(query);
		
		for (int i = 0; i < hits.size(); i++) {
			
			Data d = (Data) hits.get(i);
			
			// Each hit is fetched again by id so the list holds full Order objects rather than
			// search hits.
			Order order = (Order) ordersearcher.searchById(d.getId());
			
			list.add(order);
		}
		
		return list;
	}
	
	public HitTracker loadInstructors() {
		// The set drops duplicates: an instructor named on the group and also in a studentclasses
		// row is queried once.
		Set<String> set = new HashSet<String>();
		
		Data lg = getLearningGroupData();
		String instructorid = lg.get("instructor");  // instructor assigned to group
		// Blank or missing instructor ids are skipped so they never reach the user query.
		if ( !(instructorid == null || instructorid.isEmpty() ) ) {
			set.add(instructorid);
		}
		
		Searcher searcher = getMediaArchive().getSearcher("studentclasses");
		
		SearchQuery query = searcher.createSearchQuery();
		// Uses the configured group field, so pods match on "pod" instead of "learninggroup".
		query.addMatches(getGroupField(), lg.getId());
		query.addMatches("grouprole", "instructor");
		
		HitTracker hits = searcher.search(query);
		for ( int i = 0; i < hits.size(); i++ )  {
			set.add( hits.get(i).get("userprofile") );
		}
		
		searcher = getMediaArchive().getSearcher("user");
		query = searcher.createSearchQuery();
		// turn the id set into a space separated list
		String str = set.toString().replace("[", "").replace("]", "").replace(",", " ");
		// For a set of u1 and u2, toString gives "[u1, u2]", which becomes "u1  u2"; the repeated
		// space just separates the ids.
		query.addOrsGroup("id", str);
		
		hits = searcher.search(query);
		
		return hits;
	}
	
	/**
	 * Sums authorized order totals for every student row whose userprofile names a user; rows
	 * with no matching profile add nothing, and no rows gives zero.
	 */
	public Money getTotal()
	{
		// Starts at zero so a group with no student rows totals zero.
		Money money = new Money("0");

		HitTracker hits = getHitTracker();

		Searcher searcher = getMediaArchive().getSearcher("user");

		for (int i = 0; i < hits.size(); i++)
		{
			Data d = (Data) hits.get(i);

			Data userprofile = (Data) searcher.searchById(d.get("userprofile"));

			if (userprofile != null)
			{
				List<Order> orders = loadAuthorizedOrdersForStudent(userprofile);

				for (Order order : orders)
				{
					money = money.add(order.getTotalPrice());
				}
			}
		}

		return money;
	}
}
