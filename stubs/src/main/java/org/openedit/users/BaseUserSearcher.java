/* Stand-in for the host framework: the "user" searcher, whose records are BaseUsers. */
package org.openedit.users;

import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;

public class BaseUserSearcher extends BaseElasticSearcher implements UserSearcher
{
	public Data createNewData()
	{
		return new BaseUser();
	}

	public User getUser(String inId)
	{
		return (User) searchById(inId);
	}
}
