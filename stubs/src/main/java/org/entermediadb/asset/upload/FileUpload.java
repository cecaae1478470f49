/*
 * Stand-in for the host framework: reads a multipart/form-data request. The files become the items of an
 * UploadRequest; the other fields are set as request parameters. A request that is not multipart gives an
 * UploadRequest with no items. The result is kept as the page value "uploadrequest", so parsing twice is safe.
 */
package org.entermediadb.asset.upload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.manage.PageManager;

public class FileUpload
{
	protected PageManager fieldPageManager;

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public UploadRequest parseArguments(WebPageRequest inReq)
	{
		UploadRequest upload = (UploadRequest) inReq.getPageValue("uploadrequest");
		if (upload != null)
		{
			return upload;
		}
		upload = new UploadRequest(getPageManager());
		inReq.putPageValue("uploadrequest", upload);
		HttpServletRequest request = inReq.getRequest();
		if (request == null || request.getContentType() == null || !request.getContentType().startsWith("multipart/form-data"))
		{
			return upload;
		}
		request.setAttribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		Map<String, List<String>> fields = new HashMap<String, List<String>>();
		try
		{
			for (Part part : request.getParts())
			{
				if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty())
				{
					upload.getUploadItems().add(new FileUploadItem(part));
				}
				else if (part.getSubmittedFileName() == null)
				{
					fields.computeIfAbsent(part.getName(), k -> new ArrayList<String>()).add(IOUtils.toString(part.getInputStream(), "UTF-8"));
				}
			}
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read the upload", ex);
		}
		for (Map.Entry<String, List<String>> field : fields.entrySet())
		{
			inReq.setRequestParameter(field.getKey(), field.getValue().toArray(new String[0]));
		}
		return upload;
	}
}
