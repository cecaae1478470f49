/*
 * Contract for building a user's test from a test plan and extra instructions.
 */
package org.elneno.testbench;

import org.openedit.Data;
import org.openedit.users.User;

public interface TestBuilder
{

	public Test createTest(TestBench inTestBench, TestPlan inStructions, User inUser, Data inExtraInstructions) throws Exception;

}
