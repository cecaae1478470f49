/* Stand-in for the host framework: how a conversion ended, and the file it wrote. */
package org.entermediadb.asset.convert;

import org.openedit.repository.ContentItem;

public class ConvertResult
{
	protected boolean fieldOk;
	protected boolean fieldComplete;
	protected String fieldError;
	protected ContentItem fieldOutput;

	public boolean isOk()
	{
		return fieldOk;
	}

	public void setOk(boolean inOk)
	{
		fieldOk = inOk;
	}

	public boolean isComplete()
	{
		return fieldComplete;
	}

	public void setComplete(boolean inComplete)
	{
		fieldComplete = inComplete;
	}

	public String getError()
	{
		return fieldError;
	}

	public void setError(String inError)
	{
		fieldError = inError;
	}

	public ContentItem getOutput()
	{
		return fieldOutput;
	}

	public void setOutput(ContentItem inOutput)
	{
		fieldOutput = inOutput;
	}
}
