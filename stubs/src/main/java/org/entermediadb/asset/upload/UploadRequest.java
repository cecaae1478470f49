/* Stand-in for the host framework: the files of a multipart request, which saveFileAs writes to pages. */
package org.entermediadb.asset.upload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.repository.ContentItem;
import org.openedit.users.User;

public class UploadRequest
{
	protected PageManager fieldPageManager;
	protected List<FileUploadItem> fieldUploadItems = new ArrayList<FileUploadItem>();

	public UploadRequest(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public List<FileUploadItem> getUploadItems()
	{
		return fieldUploadItems;
	}

	/** The first file, or null when none was sent. */
	public FileUploadItem getFirstItem()
	{
		return fieldUploadItems.isEmpty() ? null : fieldUploadItems.get(0);
	}

	/** Writes the file to the page path and returns what was written. */
	public ContentItem saveFileAs(FileUploadItem inItem, String inPath, User inUser)
	{
		Page page = fieldPageManager.getPage(inPath);
		try (InputStream in = inItem.getInputStream(); OutputStream out = fieldPageManager.saveToStream(page))
		{
			IOUtils.copy(in, out);
		}
		catch (IOException ex)
		{
			throw new OpenEditException("Could not save the upload to " + inPath, ex);
		}
		page = fieldPageManager.getPage(inPath);
		inItem.setSavedPage(page);
		return page.getContentItem();
	}
}
