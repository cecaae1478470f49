/*
 * Stand-in for the host framework: Google sign-in. No Google account can be had here, so each user gets an
 * access token of its own, made the first time one is asked for and kept for every scope.
 */
package org.entermediadb.google;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.openedit.OpenEditException;
import org.openedit.users.User;

public class GoogleManager
{
	protected Map<String, String> fieldTokens = new ConcurrentHashMap<String, String>();

	/** The user's token; no user has none. */
	public String getUserAccessToken(User inUser, String inScope)
	{
		if (inUser == null)
		{
			throw new OpenEditException("No user signed in with Google for " + inScope);
		}
		return fieldTokens.computeIfAbsent(inUser.getId(), id -> "token-" + UUID.randomUUID());
	}
}
