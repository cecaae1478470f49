/* Stand-in for the host framework: reads a PDF's text, page count, title and first page size with pdfbox. */
package org.entermediadb.asset.scanner;

import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.openedit.OpenEditException;

public class PdfParser
{
	public Parse parse(InputStream inStream)
	{
		try (PDDocument document = PDDocument.load(inStream))
		{
			Parse parse = new Parse();
			parse.setText(new PDFTextStripper().getText(document));
			parse.setPages(document.getNumberOfPages());
			parse.setTitle(document.getDocumentInformation().getTitle());
			if (document.getNumberOfPages() > 0)
			{
				PDRectangle box = document.getPage(0).getMediaBox();
				parse.put("width", String.valueOf(Math.round(box.getWidth())));
				parse.put("height", String.valueOf(Math.round(box.getHeight())));
			}
			return parse;
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not read the PDF", ex);
		}
	}
}
