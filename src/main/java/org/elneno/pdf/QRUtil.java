package org.elneno.pdf;

/**
 * The PDF tool that PDFModule.loadPdfUtil puts on a page as "pdftool": the PDF work of PdfUtil, knowing the
 * web app's root and pages.
 */
public class QRUtil extends PdfUtil
{
}
