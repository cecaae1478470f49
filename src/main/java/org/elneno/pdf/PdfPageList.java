package org.elneno.pdf;

import java.util.ArrayList;
import java.util.TreeSet;

import org.entermediadb.asset.Asset;

/**
 * A choice of pages of one PDF, read from a page string such as "1,3-5" (pages 1, 3, 4 and 5),
 * kept in page order.
 */
public class PdfPageList
{
	protected Asset fieldPdf;
	protected TreeSet<Integer> fieldPages = new TreeSet<Integer>();

	public Asset getPdf()
	{
		return fieldPdf;
	}

	public void setPdf(Asset inPdf)
	{
		fieldPdf = inPdf;
	}

	/** Replaces the pages with those of the string: numbers and "from-to" ranges, comma separated. */
	public void setPageString(String inPages)
	{
		fieldPages.clear();
		for (String part : inPages.split(","))
		{
			String[] range = part.trim().split("-");
			// Empty parts, as in "1,,3", a trailing comma or "-3", are skipped. Text that isn't a
			// number throws NumberFormatException.
			if (range[0].isEmpty())
			{
				continue;
			}
			int from = Integer.parseInt(range[0].trim());
			int to = range.length > 1 ? Integer.parseInt(range[1].trim()) : from;
			// A reversed range such as "5-3" adds nothing. Repeated pages are kept once.
			for (int page = from; page <= to; page++)
			{
				fieldPages.add(page);
			}
		}
	}

	public ArrayList<Integer> getPages()
	{
		// A copy, so changes to it leave the pages unchanged.
		return new ArrayList<Integer>(fieldPages);
	}

	public void addPage(Integer inPage)
	{
		fieldPages.add(inPage);
	}

	public void removePage(Integer inPage)
	{
		fieldPages.remove(inPage);
	}
}
