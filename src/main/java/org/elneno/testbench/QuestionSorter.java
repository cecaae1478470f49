/*
 * Contract for ordering a list of questions for a given user.
 */
package org.elneno.testbench;

import java.util.List;

import org.openedit.Data;
import org.openedit.users.User;

public interface QuestionSorter
{

	void sortQuestions(User inUser, List<Data> inQuestions);

}
