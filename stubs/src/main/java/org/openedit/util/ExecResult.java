/* Stand-in for the host framework: what an external command printed and how it ended. */
package org.openedit.util;

public class ExecResult
{
	protected int fieldReturnValue = -1;
	protected String fieldStandardOut;
	protected String fieldStandardError;

	public int getReturnValue()
	{
		return fieldReturnValue;
	}

	public void setReturnValue(int inReturnValue)
	{
		fieldReturnValue = inReturnValue;
	}

	/** True when the command ran and exited with 0. */
	public boolean isRunOk()
	{
		return fieldReturnValue == 0;
	}

	public String getStandardOut()
	{
		return fieldStandardOut;
	}

	public void setStandardOut(String inStandardOut)
	{
		fieldStandardOut = inStandardOut;
	}

	public String getStandardError()
	{
		return fieldStandardError;
	}

	public void setStandardError(String inStandardError)
	{
		fieldStandardError = inStandardError;
	}
}
