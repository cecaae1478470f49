package org.elneno.pdf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.data.Searcher;
import org.openedit.page.manage.PageManager;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.elneno.testbench.TestBench;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.PdfWriter;

/**
 * PDF work for PDFModule: fills a PDF form from an XML map, and extracts the text of one page of a
 * PDF asset into its pdftext row.
 */
public class PdfUtil
{
	protected File fieldRoot;
	protected PageManager fieldPageManager;

	public File getRoot()
	{
		return fieldRoot;
	}

	public void setRoot(File inRoot)
	{
		fieldRoot = inRoot;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/**
	 * Writes the template PDF with its form fields filled from the map: each element without child
	 * elements fills the field named by its "id" attribute, or by its own name, with its text.
	 */
	public void generatePDF(InputStream inTemplate, OutputStream inOut, Element inXmlMap, PDFInstructions inInstructions) throws Exception
	{
		PdfReader reader = new PdfReader(inTemplate);
		PdfStamper stamper = new PdfStamper(reader, inOut);
		if (inInstructions.isLock())
		{
			// Only printing is permitted, and no passwords are given. Encryption has to be set
			// before close() writes the file.
			stamper.setEncryption(null, null, PdfWriter.ALLOW_PRINTING, PdfWriter.ENCRYPTION_AES_128);
		}
		AcroFields form = stamper.getAcroFields();
		List<Element> values = new ArrayList<Element>();
		collectValues(inXmlMap, values);
		for (Element value : values)
		{
			String name = value.attributeValue("id", value.getName());
			// Map values with no matching form field are ignored.
			if (form.getField(name) != null)
			{
				form.setField(name, value.getTextTrim());
			}
		}
		// Flattening turns the filled fields into page content, so the output no longer has
		// editable fields.
		stamper.setFormFlattening(inInstructions.isFlatten());
		// Closing the stamper writes the output, so it comes before the reader it reads from is
		// closed.
		stamper.close();
		reader.close();
	}

	protected void collectValues(Element inElement, List<Element> inValues)
	{
		// Only leaves carry values, including the root when it has no children. Elements with
		// children only group them.
		if (inElement.elements().isEmpty())
		{
			inValues.add(inElement);
			return;
		}
		for (Iterator iterator = inElement.elementIterator(); iterator.hasNext();)
		{
			collectValues((Element) iterator.next(), inValues);
		}
	}

	/**
	 * Saves the text of the page (1 for the first) as the pdftext row of the asset and page number,
	 * made or replaced. Docling can't be had here, so poppler's pdftotext reads the page.
	 */
	public Data extractPageWithDocling(TestBench inBench, Asset inAsset, int inPage) throws Exception
	{
		MediaArchive archive = inBench.getMediaArchive();
		String file = archive.getOriginalContent(inAsset).getAbsolutePath();
		List<String> args = new ArrayList<String>();
		// The first and last page are both the asked page, so only it is read. "-" sends the text
		// to standard output.
		args.add("-f");
		args.add(String.valueOf(inPage));
		args.add("-l");
		args.add(String.valueOf(inPage));
		args.add(file);
		args.add("-");
		ExecResult result = new Exec().runExec("pdftotext", args);
		if (!result.isRunOk())
		{
			// On failure nothing is saved and no row is made.
			throw new OpenEditException("pdftotext failed on page " + inPage + " of " + file + ": " + result.getStandardError());
		}
		Searcher pdftext = archive.getSearcher("pdftext");
		Data row = (Data) pdftext.query().exact("assetid", inAsset.getId()).exact("pagenumber", String.valueOf(inPage)).searchOne();
		// The first extraction makes the row. Later ones overwrite its text.
		if (row == null)
		{
			row = pdftext.createNewData();
			row.setValue("assetid", inAsset.getId());
			row.setValue("pagenumber", inPage);
		}
		// pdftotext ends each page with a form feed, which is dropped here.
		row.setValue("pagetext", result.getStandardOut().replace("\f", "").trim());
		pdftext.saveData(row);
		return row;
	}
}
