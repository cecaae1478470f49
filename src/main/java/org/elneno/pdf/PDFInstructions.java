package org.elneno.pdf;

/**
 * How PdfUtil finishes a filled PDF form: flatten turns the fields into plain page content, lock
 * encrypts the file so that it can be printed but not changed.
 */
public class PDFInstructions
{
	/**
	 * Both default to false. PDFModule sets them with parseBoolean, so only "true" in any case
	 * turns one on.
	 */
	protected boolean fieldFlatten;
	protected boolean fieldLock;

	public boolean isFlatten()
	{
		return fieldFlatten;
	}

	public void setFlatten(boolean inFlatten)
	{
		fieldFlatten = inFlatten;
	}

	public boolean isLock()
	{
		return fieldLock;
	}

	public void setLock(boolean inLock)
	{
		fieldLock = inLock;
	}
}
