/*
 * Storage contract for questions, which QuestionSearcher uses to load, save, delete and number
 * them and to drop held questions after a full reindex.
 */
package org.elneno.testbench;

import org.openedit.Data;
import org.openedit.users.User;

public interface QuestionArchive
{

	Question getQuestionBySourcePath(final String sourcePath) throws Exception;

	Question getQuestion(final String inId) throws Exception;

	void clear();

	void clearQuestion(Question inQuestion);

	void saveQuestion(Question inQuestion, User inUser) throws Exception;

	void saveQuestion(Question inQuestion) throws Exception;

	void deleteQuestion(Question question) throws Exception;

	/**
	 * Supplies the id for a new question; QuestionSearcher.nextId wraps its exceptions.
	 */
	String nextQuestionNumber() throws Exception;

	void setCatalogId(String inCatalog);

	String getCatalogId();

	Question getQuestionById(String inQuestionId);

	Question createQuestion(String inNextQuestionNumber);

	String getQuestionsDataPath();

	Data createNewQuestion();

}
