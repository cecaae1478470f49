/*
 * Wraps a servlet request so later handlers see a fixed replacement path info and a remote user
 * taken from a settable name instead of the container's own values.
 */
package org.elneno.git;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CustomHttpServletRequestWrapper extends HttpServletRequestWrapper {
	private static Log log = LogFactory.getLog(CustomHttpServletRequestWrapper.class);

    private final String newPathInfo;

    protected String fieldUserName;

    public String getUserName()
	{
		return fieldUserName;
	}
	public void setUserName(String userName)
	{
		this.fieldUserName = userName;
	}
	public CustomHttpServletRequestWrapper(HttpServletRequest request, String newPathInfo) {
        super(request);
        // Fixed at construction; every getPathInfo call returns this value.
        this.newPathInfo = newPathInfo;
    }

    @Override
    public String getPathInfo() {
    	// Logs on every call at info level.
    	log.info("Path in wrapper was:" + newPathInfo);
        return newPathInfo;
    }
    @Override
    public String getRemoteUser() {
        // Returns null until setUserName is called.
        return getUserName();
    }
}
