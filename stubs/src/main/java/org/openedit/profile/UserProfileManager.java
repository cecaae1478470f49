/* Stand-in for the host framework: reads and saves the user profiles of a catalog, kept by its "userprofile" searcher under the user's id. */
package org.openedit.profile;

import java.util.HashMap;

import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.data.SearcherManager;
import org.openedit.users.UserManager;

public class UserProfileManager
{
	protected String fieldCatalogId;
	protected SearcherManager fieldSearcherManager;
	protected UserManager fieldUserManager;

	public String getCatalogId()
	{
		return fieldCatalogId;
	}

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public SearcherManager getSearcherManager()
	{
		return fieldSearcherManager;
	}

	public void setSearcherManager(SearcherManager inSearcherManager)
	{
		fieldSearcherManager = inSearcherManager;
	}

	public UserManager getUserManager()
	{
		return fieldUserManager;
	}

	public void setUserManager(UserManager inUserManager)
	{
		fieldUserManager = inUserManager;
	}

	protected Searcher getSearcher()
	{
		return getSearcherManager().getSearcher(getCatalogId(), "userprofile");
	}

	/** The saved profile of the user, with its user set; null when none is saved. */
	public UserProfile getUserProfile(String inUserId)
	{
		Data data = (Data) getSearcher().searchById(inUserId);
		if (data == null)
		{
			return null;
		}
		UserProfile profile;
		if (data instanceof UserProfile)
		{
			profile = (UserProfile) data;
		}
		else
		{
			profile = new UserProfile();
			profile.setId(data.getId());
			profile.setProperties(new HashMap(data.getProperties()));
			if (data.getName() != null)
			{
				profile.setName(data.getName());
			}
		}
		if (profile.getUser() == null && getUserManager() != null)
		{
			profile.setUser(getUserManager().getUser(inUserId));
		}
		return profile;
	}

	public void saveUserProfile(UserProfile inProfile)
	{
		getSearcher().saveData(inProfile);
	}

	/** The user's saved profile, or a new one saved for them; it becomes the request's profile. */
	public UserProfile loadUserProfile(WebPageRequest inReq, String inCatalogId, String inUserName)
	{
		if (inUserName == null)
		{
			return null;
		}
		UserProfile profile = getUserProfile(inUserName);
		if (profile == null)
		{
			profile = new UserProfile();
			profile.setId(inUserName);
			profile.setUser(getUserManager() == null ? null : getUserManager().getUser(inUserName));
			saveUserProfile(profile);
		}
		inReq.setUserProfile(profile);
		return profile;
	}
}
