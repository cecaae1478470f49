/*
 * Contract for loading a user's test by id and clearing held tests.
 */
package org.elneno.testbench;

import org.openedit.users.User;

public interface TestArchive
{

	Test getTestById(String inTestId, User inUser) throws Exception;
	void clear();
	
}
