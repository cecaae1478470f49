/*
 * Treats the report's hit tracker as learning group or pod records and makes one
 * EnrolledStudentsGroup per record, holding the studentclasses rows whose group field equals that
 * record's id, sorted by userprofile. The group field and media archive are passed on to each
 * group, so the archive must be set before generateGroups runs.
 */
package org.elneno.reporting.learninggroups;

import java.util.Iterator;

import org.openedit.Data;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.elneno.reporting.BaseReport;

public class EnrolledStudentsReport extends BaseReport
{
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

	@Override
	public void generateGroups()
	{
		HitTracker hits = getHitTracker();
		Iterator<?> itr = hits.iterator();
		while (itr.hasNext()) {
			Data data = (Data) itr.next(); // learning group data
			Searcher searcher = getMediaArchive().getSearcher("studentclasses");
			SearchQuery query = searcher.createSearchQuery();
			query.addMatches(getGroupField(), data.getId());
			query.addSortBy("userprofile");
			HitTracker students = searcher.search(query);
			EnrolledStudentsGroup group = new EnrolledStudentsGroup();
			group.setHitTracker(students);
			group.setLabel(data.getName());
			group.setLearningGroupData(data);
			// Passes the same group field on, so the group's instructor lookup matches on the same
			// field as its student rows.
			group.setGroupField(getGroupField());
			group.setMediaArchive(getMediaArchive());
			getReportGroups().add(group);
		}
	}
}
