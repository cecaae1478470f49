/* Stand-in for the host framework: the searcher of users. */
package org.openedit.users;

import org.openedit.data.Searcher;

public interface UserSearcher extends Searcher
{
	User getUser(String inId);
}
