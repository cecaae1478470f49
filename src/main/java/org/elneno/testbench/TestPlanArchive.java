/*
 * Declares how test plans are created, loaded by id, listed, saved with the saving user, deleted
 * and cleared from storage.
 */
package org.elneno.testbench;

import java.util.List;

import org.openedit.users.User;

public interface TestPlanArchive {

	public abstract void saveTestPlan(TestPlan inPlan, User inUser) throws Exception;

	public abstract void clear();

	public abstract TestPlan createTestPlan(String inId);

	public abstract TestPlan getTestPlan(String inID);

	public abstract void deleteTestPlan(TestPlan inPlan);

	public abstract List getAllPlans();

}
