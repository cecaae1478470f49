/*
 * Holds one set of search hits together with the requesting user, a timestamp and the media
 * archive, and turns them into grouped learning-group reports. Each report getter makes a new
 * report, copies these values into it through prepareReport, groups it by the pod field and
 * returns it. getIterator and getCount choose between the whole hit tracker and its selected hits
 * based on the userSelections flag. The hit tracker must be set before any of these is called.
 */
package org.elneno.reporting;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.openedit.data.SearcherManager;
import org.openedit.hittracker.HitTracker;
import org.openedit.users.User;
import org.elneno.reporting.learninggroups.AssessmentReport;
import org.elneno.reporting.learninggroups.ClassResponseReport;
import org.elneno.reporting.learninggroups.CourseAttendanceReport;
import org.elneno.reporting.learninggroups.EnrolledStudentsReport;
import org.elneno.reporting.learninggroups.QuestionDetailsReport;
import org.elneno.reporting.learninggroups.QuestionsReport;
import org.elneno.reporting.learninggroups.RegistrationStatusReport;
import org.elneno.reporting.learninggroups.RevenueByCourseReport;
import org.elneno.reporting.learninggroups.RevenueReport;
import org.elneno.reporting.learninggroups.RosterTestsReport;
import org.elneno.reporting.learninggroups.ScoreDistributionReport;
import org.elneno.reporting.learninggroups.StudentAccountsReport;
import org.elneno.reporting.learninggroups.TrainingHistoryReport;
import org.elneno.reporting.learninggroups.VocationalRevenueReport;

public class PodReport
{
	private static final Log log = LogFactory.getLog(PodReport.class);

	protected HitTracker fieldHitTracker;
	protected SearcherManager fieldSearcherManager;
	protected MediaArchive fieldMediaArchive;
	protected String fieldCatalogId;
	/**
	 * When true, getIterator and getCount use only the hits the user selected instead of the whole
	 * tracker.
	 */
	protected boolean fieldUserSelections;
	protected User fieldUser;
	/**
	 * createPodReport in the reporting module sets this to the moment the report object was built;
	 * it is passed on unchanged to every generated report.
	 */
	protected Date fieldDate;

	public HitTracker getHitTracker()
	{
		return fieldHitTracker;
	}

	public void setHitTracker(HitTracker inHitTracker)
	{
		fieldHitTracker = inHitTracker;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public boolean isUserSelections()
	{
		return fieldUserSelections;
	}

	public void setUserSelections(boolean inUserSelections)
	{
		fieldUserSelections = inUserSelections;
	}

	public User getUser()
	{
		return fieldUser;
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public Date getDate()
	{
		return fieldDate;
	}

	public void setDate(Date inDate)
	{
		fieldDate = inDate;
	}

	public Iterator<?> getIterator()
	{
		if (isUserSelections())
		{
			return getHitTracker().getSelectedHitracker().iterator();
		}
		else
		{
			return getHitTracker().iterator();
		}
	}
	
	/**
	 * Counts from the same source that getIterator walks, so the two agree as long as the flag and
	 * the tracker stay unchanged between the calls.
	 */
	public int getCount()
	{
		if (isUserSelections())
		{
			return getHitTracker().getSelectedHitracker().size();
		}
		
		return getHitTracker().size();
	}
	
	/**
	 * Every report type built below is passed here, so each is an EnrolledStudentsReport by type.
	 * The full hit tracker is handed over regardless of userSelections. generateGroups runs only
	 * after the pod group field, hits, user, date and archive are all set.
	 */
	protected void prepareReport(EnrolledStudentsReport report)
	{
		report.setGroupField("pod");
		report.setHitTracker(getHitTracker());
		report.setUser(getUser());
		report.setDate(getDate());
		report.setMediaArchive(getMediaArchive());
		report.generateGroups();
	}
	
	/**
	 * Each getter returns a fresh, already grouped report, so calling the same getter twice builds
	 * and groups a second report from the same hits.
	 */
	public AssessmentReport getAssessmentReport()
	{
		AssessmentReport report = new AssessmentReport();
		prepareReport(report);
		return report;
	}
	
	public ClassResponseReport getClassResponseReport()
	{
		ClassResponseReport report = new ClassResponseReport();
		prepareReport(report);
		return report;
	}
	
	public CourseAttendanceReport getCourseAttendanceReport()
	{
		CourseAttendanceReport report = new CourseAttendanceReport();
		prepareReport(report);
		return report;
	}
	
	public QuestionDetailsReport getQuestionDetailsReport()
	{
		QuestionDetailsReport report = new QuestionDetailsReport();
		prepareReport(report);
		return report;
	}
	
	public QuestionsReport getQuestionsReport()
	{
		QuestionsReport report = new QuestionsReport();
		prepareReport(report);
		return report;
	}
	
	public RegistrationStatusReport getRegistrationStatusReport()
	{
		RegistrationStatusReport report = new RegistrationStatusReport();
		prepareReport(report);
		return report;
	}
	
	public RevenueReport getRevenueReport()
	{
		RevenueReport report = new RevenueReport();
		prepareReport(report);
		return report;
	}
	
	public RevenueByCourseReport getRevenueByCourseReport()
	{
		RevenueByCourseReport report = new RevenueByCourseReport();
		prepareReport(report);
		return report;
	}
	
	public RosterTestsReport getRosterTestsReport()
	{
		RosterTestsReport report = new RosterTestsReport();
		prepareReport(report);
		return report;
	}
	
	public ScoreDistributionReport getScoreDistributionReport()
	{
		ScoreDistributionReport report = new ScoreDistributionReport();
		prepareReport(report);
		return report;
	}
	
	public StudentAccountsReport getStudentAccountsReport()
	{
		StudentAccountsReport report = new StudentAccountsReport();
		prepareReport(report);
		return report;
	}
	
	public TrainingHistoryReport getTrainingHistoryReport()
	{
		TrainingHistoryReport report = new TrainingHistoryReport();
		prepareReport(report);
		return report;
	}
	
	public VocationalRevenueReport getVocationalRevenueReport()
	{
		VocationalRevenueReport report = new VocationalRevenueReport();
		prepareReport(report);
		return report;
	}
}
