/* Stand-in for the host framework: one file of a multipart upload. */
package org.entermediadb.asset.upload;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.Part;

import org.openedit.page.Page;

public class FileUploadItem
{
	protected Part fieldPart;
	protected Page fieldSavedPage;

	public FileUploadItem(Part inPart)
	{
		fieldPart = inPart;
	}

	/** The file name the browser sent, with any folders it gave. */
	public String getName()
	{
		return fieldPart.getSubmittedFileName();
	}

	public String getFieldName()
	{
		return fieldPart.getName();
	}

	public InputStream getInputStream() throws IOException
	{
		return fieldPart.getInputStream();
	}

	/** The page saveFileAs wrote it to, or null before. */
	public Page getSavedPage()
	{
		return fieldSavedPage;
	}

	public void setSavedPage(Page inPage)
	{
		fieldSavedPage = inPage;
	}
}
