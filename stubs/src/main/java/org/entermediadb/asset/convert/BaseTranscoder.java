/* Stand-in for the host framework: the base of a conversion plug-in; the host's conversion calls convert. */
package org.entermediadb.asset.convert;

import org.openedit.util.Exec;

public abstract class BaseTranscoder
{
	protected Exec fieldExec;

	public abstract ConvertResult convert(ConvertInstructions inStructions);

	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}
}
