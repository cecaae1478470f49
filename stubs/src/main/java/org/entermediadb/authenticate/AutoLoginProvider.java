/* Stand-in for the host framework: a way to log a request in without a password form. */
package org.entermediadb.authenticate;

import org.openedit.WebPageRequest;

public interface AutoLoginProvider
{
	/** The login, or null when this provider can't log the request in. */
	AutoLoginResult autoLogin(WebPageRequest inReq);
}
