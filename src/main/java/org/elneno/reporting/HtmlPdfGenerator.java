/*
 * Turns a request for a .pdf page into a PDF. It renders the matching HTML page into memory
 * through a virtual request for the same user and profile, then parses that markup as XHTML into
 * an iText document that writes to the response stream. For example, /a/pdf/report.pdf renders
 * /a/report.html.
 */
package org.elneno.reporting;

import com.itextpdf.text.Document;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorkerHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;

import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.generators.BaseGenerator;
import org.openedit.generators.Output;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;

public class HtmlPdfGenerator extends BaseGenerator {

	protected PageManager fieldPageManager;
	protected RequestUtils fieldRequestUtils;
	/**
	 * @return the fieldPageManager
	 */
	public PageManager getPageManager() {
		return fieldPageManager;
	}
	/**
	 * @param inPageManager the fieldPageManager to set
	 */
	public void setPageManager(PageManager inPageManager) {
		fieldPageManager = inPageManager;
	}
	/**
	 * @return the fieldRequestUtils
	 */
	public RequestUtils getRequestUtils() {
		return fieldRequestUtils;
	}
	/**
	 * @param inRequestUtils the fieldRequestUtils to set
	 */
	public void setRequestUtils(RequestUtils inRequestUtils) {
		fieldRequestUtils = inRequestUtils;
	}
	/**
	 * Claims only pages whose name ends in ".pdf".
	 */
	public boolean canGenerate(WebPageRequest inReq) 
	{
		return inReq.getPage().getName().endsWith(".pdf");
	}

	public void generate(WebPageRequest inReq, Page inPage, Output inOut)
			throws OpenEditException {
		//read in the html like we normally do
		Document document = new Document();
				
		try {
			// The caller's "url_util" supplies the relative home prefix, passed to the rendered
			// page as the protected value "home".
			URLUtilities urlUtil = (URLUtilities)inReq.getPageValue("url_util");
			//Render the matching html page for this pdf
			String fullpath = inPage.getPath();
			// Every ".pdf" in the path becomes ".html" and every "/pdf/" segment becomes "/".
			String alternative = fullpath.replace(".pdf",".html");
			alternative = alternative.replace("/pdf/", "/");
			WebPageRequest req = getRequestUtils().createVirtualPageRequest(alternative, inReq.getUser(), inReq.getUserProfile());
			
			req.putProtectedPageValue("home",urlUtil.relativeHomePrefix());
			
			// The HTML is captured in memory with the page's character encoding, and the text is
			// decoded back with that same encoding.
			ByteArrayOutputStream scapture = new ByteArrayOutputStream();
			Writer capture = null;
			capture = new OutputStreamWriter( scapture, inPage.getCharacterEncoding() );
			Output out = new Output(capture,scapture);
			
			Page map = getPageManager().getPage(alternative);
			map.generate(req,out);
			
			// The buffer is decoded with the same page encoding used to write it.
			String output = scapture.toString(inPage.getCharacterEncoding());

			// The writer must be bound to the response stream before the document is opened. The
			// captured markup has to parse as XHTML.
			PdfWriter writer = PdfWriter.getInstance(document, inOut.getStream());
			document.open();
			
			XMLWorkerHelper.getInstance().parseXHtml(writer, document,new StringReader(output));
			
		} catch (Exception e) {
			throw new OpenEditException(e);
		} finally {
			// Closing runs in finally, and close errors are only printed, so an exception from the
			// try block still propagates.
			try {
				document.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
