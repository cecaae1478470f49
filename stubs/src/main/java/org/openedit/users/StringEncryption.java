/* Stand-in for the host framework: signs and checks the login keys of users. */
package org.openedit.users;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.openedit.OpenEditException;

public class StringEncryption
{
	protected String fieldSecret;

	public StringEncryption(String inSecret)
	{
		fieldSecret = inSecret;
	}

	/** The user's login key: its id, ":" and a digest of the id and password with the secret. */
	public String getEnterMediaKey(User inUser)
	{
		return inUser.getId() + ":" + digest(inUser.getId() + ":" + inUser.getPassword());
	}

	/** The id in a login key; the key is good when it equals that user's key. */
	public String getUserIdForKey(String inKey)
	{
		int split = inKey == null ? -1 : inKey.lastIndexOf(':');
		return split <= 0 ? null : inKey.substring(0, split);
	}

	protected String digest(String inText)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			return HexFormat.of().formatHex(md.digest((fieldSecret + inText).getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception ex)
		{
			throw new OpenEditException(ex);
		}
	}
}
