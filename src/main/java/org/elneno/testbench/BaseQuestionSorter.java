/*
 * Orders questions by shuffling the given list in place, so the order is random and the user
 * argument plays no part.
 */
package org.elneno.testbench;

import java.util.Collections;
import java.util.List;

import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.users.User;

public class BaseQuestionSorter implements QuestionSorter
{
	protected ModuleManager fieldModuleManager;
	public void sortQuestions(User inUser, List<Data> inQuestion)
	{
		Collections.shuffle(inQuestion);

	}

}
