/* Stand-in for the host framework: the users of a catalog, kept by its "user" searcher. */
package org.openedit.users;

import java.util.Collection;

import org.openedit.data.SearcherManager;
import org.openedit.users.authenticate.PasswordGenerator;

public class UserManager
{
	protected String fieldCatalogId;
	protected SearcherManager fieldSearcherManager;
	protected StringEncryption fieldStringEncryption;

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

	/** The secret that signs login keys. */
	public void setKeySecret(String inSecret)
	{
		fieldStringEncryption = new StringEncryption(inSecret);
	}

	public StringEncryption getStringEncryption()
	{
		if (fieldStringEncryption == null)
		{
			fieldStringEncryption = new StringEncryption(getCatalogId());
		}
		return fieldStringEncryption;
	}

	public UserSearcher getUserSearcher()
	{
		return (UserSearcher) getSearcherManager().getSearcher(getCatalogId(), "user");
	}

	public User getUser(String inId)
	{
		return inId == null ? null : getUserSearcher().getUser(inId);
	}

	public User getUserByEmail(String inEmail)
	{
		return (User) getUserSearcher().query().exact("email", inEmail).searchOne();
	}

	/** The user whose login key this is, or null when the key fits no user. */
	public User getUserByKey(String inKey)
	{
		User user = getUser(getStringEncryption().getUserIdForKey(inKey));
		return user != null && getStringEncryption().getEnterMediaKey(user).equals(inKey) ? user : null;
	}

	public Collection getUsers()
	{
		return getUserSearcher().getAllHits();
	}

	/** A new enabled user; with no id, one is made; with no password, one is generated. */
	public User createUser(String inId, String inPassword)
	{
		BaseUser user = new BaseUser();
		user.setId(inId == null ? getUserSearcher().nextId() : inId);
		user.setPassword(inPassword == null ? new PasswordGenerator().generate() : inPassword);
		user.setEnabled(true);
		saveUser(user);
		return user;
	}

	/** A user that is not saved, for visitors who have not logged in. */
	public User createGuestUser(String inId, String inPassword, String inGroup)
	{
		BaseUser user = new BaseUser();
		user.setId(inId == null ? "guest" : inId);
		user.setPassword(inPassword);
		user.setVirtual(true);
		if (inGroup != null)
		{
			user.setValue("groups", inGroup);
		}
		return user;
	}

	public void saveUser(User inUser)
	{
		getUserSearcher().saveData(inUser);
	}

	/** The stand-in keeps passwords as they are given. */
	public String decryptPassword(User inUser)
	{
		return inUser.getPassword();
	}
}
