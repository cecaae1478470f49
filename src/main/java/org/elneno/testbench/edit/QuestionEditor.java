/*
 * Wraps a TestBench to create, copy, look up, save and delete questions, and keeps one current
 * question that callers set and read back. New ids come from the bench's question archive, saves
 * go to the bench as a list, and deletes go through its question searcher. The TestBench must be
 * set before any of these are used.
 */
package org.elneno.testbench.edit;

import java.util.ArrayList;
import java.util.List;

import org.entermediadb.asset.Category;
import org.openedit.page.manage.PageManager;
import org.elneno.testbench.Question;
import org.elneno.testbench.TestBench;

public class QuestionEditor
{

	protected TestBench fieldTestBench;
	protected Question fieldCurrentQuestion;
	protected PageManager fieldPageManager;

	public Question createQuestion()
	{
		return new Question(getTestBench());
	}

	public void addToCategory(Question inQuestion, Category inCategory) throws Exception
	{
		inQuestion.addCategory(inCategory);
	}

	/**
	 * Deletes through the searcher with a null user, then clears the current question if it has
	 * the same id so it never points at a deleted record. inQuestion's id must be non-null
	 * whenever a current question is set.
	 */
	public void deleteQuestion(Question inQuestion) throws Exception
	{
		getTestBench().getQuestionSearcher().delete(inQuestion, null);
		if (getCurrentQuestion() != null && inQuestion.getId().equals(getCurrentQuestion().getId()))
		{
			setCurrentQuestion(null);
		}
	}
	

	public Question getQuestion(String inQuestionId) throws Exception
	{
		Question prod = getTestBench().getQuestion(inQuestionId);
		if (prod == null)
		{
			return null;
		}
		return prod;
	}

	/**
	 * Wraps the question in a one-element list so single and batch saves share the bench's
	 * saveQuestions path.
	 */
	public void saveQuestion(Question inQuestion) throws Exception
	{
		List list = new ArrayList();
		list.add(inQuestion);
		saveQuestions(list);
	}

	public void saveQuestions(List inQuestions) throws Exception
	{
		getTestBench().saveQuestions(inQuestions);
	}

	public Question getCurrentQuestion()
	{
		return fieldCurrentQuestion;
	}

	public void setCurrentQuestion(Question inCurrentQuestion)
	{
		fieldCurrentQuestion = inCurrentQuestion;
	}

	/**
	 * Takes the next id from the question archive and files the question under the newQuestions
	 * category only when that category exists.
	 */
	public Question createQuestionWithDefaults() throws Exception
	{
		Question question = createQuestion();
		String id = getTestBench().getQuestionArchive().nextQuestionNumber();
		question.setId(id);
		Category cat = getTestBench().getCategorySearcher().getCategory("newQuestions");
		if (cat != null)
		{
			question.addCategory(cat);
		}
		return question;
	}
	public Question createQuestionWithDefaults(Question inTemplateQuestion, String newId) throws Exception
	{
		Question question = createQuestion();
		String id = getTestBench().getQuestionArchive().nextQuestionNumber();
		question.setId(id);
		question.setName(inTemplateQuestion.getName());
		
		return question;
	}

	/**
	 * Returns null for a null source; otherwise copies catalog id, name and keywords onto a new
	 * question with the given id, adding the keywords to the new question's own list.
	 */
	public Question copyQuestion(Question inQuestion, String inId)
	{
		Question question = null;
		if (inQuestion != null)
		{
			question = new Question(getTestBench());
			question.setId(inId);
			question.setCatalogId(inQuestion.getCatalogId());
			question.setName(inQuestion.getName());

			question.getKeywords().addAll(inQuestion.getKeywords());
		}
		return question;
	}

	/**
	 * inQuestion must be non-null: the two-argument copy returns null for it, and the next line
	 * calls setSourcePath on that result.
	 */
	public Question copyQuestion(Question inQuestion, String inId, String inSourcePath)
	{

		Question question = copyQuestion(inQuestion, inId);
		question.setSourcePath(inSourcePath);

		return question;
	}

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager pageManager)
	{
		fieldPageManager = pageManager;
	}

}
