/*
 * Stand-in for the host framework: a generator writes a page's output in place of the engine's rendering.
 * The engine hands a page to the generator its settings name (<generator name="beanid"/>) when canGenerate
 * accepts the request. This base writes the page as it is.
 */
package org.openedit.generators;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;

public class BaseGenerator
{
	public boolean canGenerate(WebPageRequest inReq)
	{
		return true;
	}

	public void generate(WebPageRequest inReq, Page inPage, Output inOut) throws OpenEditException
	{
		inPage.generate(inReq, inOut);
	}
}
