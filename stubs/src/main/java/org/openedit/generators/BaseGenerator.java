/* Stand-in for the host framework: the base of a generator, which writes a page's output for the requests it can serve. */
package org.openedit.generators;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;

public abstract class BaseGenerator
{
	public abstract boolean canGenerate(WebPageRequest inReq);

	public abstract void generate(WebPageRequest inReq, Page inPage, Output inOut) throws OpenEditException;
}
