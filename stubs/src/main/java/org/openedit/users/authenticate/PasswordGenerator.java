/* Stand-in for the host framework: makes random passwords. */
package org.openedit.users.authenticate;

import java.security.SecureRandom;

public class PasswordGenerator
{
	protected static final String LETTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

	public String generate()
	{
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 10; i++)
		{
			password.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
		}
		return password.toString();
	}
}
