/*
 * Builds PDF documents for web requests. generatePDF fills a template PDF with an XML data map,
 * which is either supplied as a page value or produced by rendering a map page. htmlToPdf renders
 * a page to HTML and converts it with an iText XMLWorker pipeline and a stylesheet.
 * printPriceList, printSupplierReport and printInvoice assemble iText tables from page values and
 * stored records. The four file-writing actions share one path routine: take "output" from the
 * request parameter or else from findValue, check it with checkOutputPath, create the parent
 * folder, write the file and then redirect to it. printInvoice always adds the header and details,
 * then adds one of two fixed sequences of helper sections, all drawn with the shared static fonts.
 */
package org.elneno.cheesemonger;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.tool.xml.XMLWorker;
import com.itextpdf.tool.xml.XMLWorkerHelper;
import com.itextpdf.tool.xml.css.CssFile;
import com.itextpdf.tool.xml.css.StyleAttrCSSResolver;
import com.itextpdf.tool.xml.html.Tags;
import com.itextpdf.tool.xml.parser.XMLParser;
import com.itextpdf.tool.xml.pipeline.css.CSSResolver;
import com.itextpdf.tool.xml.pipeline.css.CssResolverPipeline;
import com.itextpdf.tool.xml.pipeline.end.PdfWriterPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipeline;
import com.itextpdf.tool.xml.pipeline.html.HtmlPipelineContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.entermediadb.asset.MediaArchive;
import org.openedit.BaseWebPageRequest;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.generators.Output;
import org.openedit.hittracker.HitTracker;
import org.openedit.page.Page;
import org.openedit.profile.UserProfile;
import org.openedit.users.User;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;
import org.openedit.util.XmlUtil;
import org.elneno.money.Money;
import org.elneno.pdf.PDFInstructions;
import org.elneno.pdf.PdfUtil;
import org.elneno.pdf.QRUtil;
import org.elneno.store.CartItem;
import org.elneno.store.Product;
import org.elneno.store.TaxRate;
import org.elneno.store.customer.Address;
import org.elneno.store.customer.Customer;
import org.elneno.store.orders.Order;
import org.elneno.store.search.ProductSearcher;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

/**
 * Each public method taking a WebPageRequest is a request action. The root folder and page manager
 * come from the base module, and every action resolves its input and output pages through that
 * page manager.
 */
public class PdfPrintModule extends BaseTestingModule
{

	/**
	 * Injected through setRequestUtils. generatePDF dereferences it when it has to render the map
	 * page itself, so it must be set before that path runs, or a NullPointerException follows.
	 */
	protected RequestUtils fieldRequestUtils;

	// Headings
	protected static Font heading = new Font( Font.FontFamily.HELVETICA, 13, Font.BOLD );
	/**
	 * Every font is static and shared by all instances, and all are Helvetica. The heading sizes
	 * are 13, 11 and 9 points: document title, section captions and invoice table headers.
	 */
	protected static Font subheading = new Font( Font.FontFamily.HELVETICA, 11, Font.BOLD );
	protected static Font tableheader = new Font( Font.FontFamily.HELVETICA, 9, Font.BOLD );

	// Footer
	protected static Font normalsm = new Font( Font.FontFamily.HELVETICA, 7, Font.NORMAL );
	/**
	 * The 7-point footer set comes in the same four weights and styles as the standard and large
	 * sets.
	 */
	protected static Font boldsm = new Font( Font.FontFamily.HELVETICA, 7, Font.BOLD );
	protected static Font italicsm = new Font( Font.FontFamily.HELVETICA, 7, Font.ITALIC );
	protected static Font bolditalicsm = new Font( Font.FontFamily.HELVETICA, 7, Font.BOLDITALIC );

	// Standard
	protected static Font normal = new Font( Font.FontFamily.HELVETICA, 8, Font.NORMAL );
	/**
	 * The 8-point set. Body cells of the price list, supplier report and cart table use normal,
	 * and the header rows of the first two use bold.
	 */
	protected static Font bold = new Font( Font.FontFamily.HELVETICA, 8, Font.BOLD );
	protected static Font italic = new Font( Font.FontFamily.HELVETICA, 8, Font.ITALIC );
	protected static Font bolditalic = new Font( Font.FontFamily.HELVETICA, 8, Font.BOLDITALIC );

	// Large
	protected static Font normallg = new Font( Font.FontFamily.HELVETICA, 9, Font.NORMAL );
	/**
	 * The 9-point set. The invoice uses it for notes and footer terms (normallg), address and
	 * terms blocks (italiclg), and block captions (bolditaliclg).
	 */
	protected static Font boldlg = new Font( Font.FontFamily.HELVETICA, 9, Font.BOLD );
	protected static Font italiclg = new Font( Font.FontFamily.HELVETICA, 9, Font.ITALIC );
	protected static Font bolditaliclg = new Font( Font.FontFamily.HELVETICA, 9, Font.BOLDITALIC );

	public RequestUtils getRequestUtils()
	{
		return fieldRequestUtils;
	}

	/**
	 * Setter for injection; generatePDF relies on it having been called.
	 */
	public void setRequestUtils( RequestUtils inRequestUtils )
	{
		fieldRequestUtils = inRequestUtils;
	}

	/**
	 * Renders nothing. It only publishes a QRUtil, configured with this module's root and page
	 * manager, under the page value "pdf" so page templates can call it.
	 */
	public void loadPdfUtil( WebPageRequest inReq )
	{
		QRUtil pdf = new QRUtil();
		pdf.setRoot( getRoot() );
		pdf.setPageManager( getPageManager() );
		inReq.putPageValue( "pdf", pdf );

	}

	/**
	 * Streams the filled template straight to the response output stream rather than to a file, so
	 * no output path is checked here. The data map comes from the "xmlmap" page value when
	 * present; otherwise it is built by rendering the map page.
	 */
	public void generatePDF( WebPageRequest inReq ) throws Exception
	{
		PdfUtil pdf = new PdfUtil();
		XmlUtil util = new XmlUtil();

		pdf.setRoot( getRoot() );
		pdf.setPageManager( getPageManager() );

		// The language selects localized page properties. When it is not given, the request locale
		// is used.
		String language = inReq.findValue( "language" );
		if( language == null )
		{
			language = inReq.getLocale();
		}
		// Boolean.parseBoolean gives true only for "true" in any case. A missing or misspelled
		// flag therefore leaves flattening and locking off.
		boolean flatten = Boolean.parseBoolean( inReq.findValue( "flatten" ) );
		boolean lock = Boolean.parseBoolean( inReq.findValue( "lock" ) );

		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten( flatten );
		instructions.setLock( lock );

		// The action path is used only to build the sub-request for rendering the map page. It
		// defaults to the current request URL.
		String path = inReq.findValue( "actionpath" );
		if( path == null )
		{
			path = inReq.getPathUrl();
		}

		// An XML element already placed on the page lets the method skip rendering the map page.
		Element root = (Element) inReq.getPageValue( "xmlmap" );

		// The localized "inputpdf" page property is tried first. The value from findValue is used
		// only when that page is missing or does not exist.
		String inputfile = inReq.getPage().getProperty( "inputpdf", language );
		Page page = getPageManager().getPage( inputfile );
		if( page == null || !page.exists() )
		{
			inputfile = inReq.findValue( "inputpdf" );
			page = getPageManager().getPage( inputfile );
		}

		if( root == null )
		{
			// The map page is rendered into memory and parsed back into a dom4j element, which
			// becomes the data source for the template fields.
			String mapfile = inReq.getPage().getProperty( "mapfile", language );

			User user = inReq.getUser();

			URLUtilities urlUtil = (URLUtilities) inReq.getPageValue( "url_util" );

			// The sub-request targets the action path but carries the original servlet request,
			// response, user and URL utilities. The map page therefore renders as that user would
			// see it.
			WebPageRequest req = getRequestUtils().createPageRequest( getPageManager().getPage( path ), inReq.getRequest(), inReq.getResponse(), inReq.getUser(),
					(URLUtilities) inReq.getPageValue( "url_util" ) );
			// "home" is stored as a protected page value so the map page can build links from the
			// relative home prefix. A missing "url_util" page value makes this line throw.
			req.putProtectedPageValue( "home", urlUtil.relativeHomePrefix() );

			user = req.getUser();

			ByteArrayOutputStream scapture = new ByteArrayOutputStream();
			Writer capture = null;
			// The writer encodes with the input PDF page's character encoding, and the XML is
			// later decoded with that same encoding. The two must match, or non-ASCII field values
			// come out garbled.
			capture = new OutputStreamWriter( scapture, page.getCharacterEncoding() );
			Output out = new Output( capture, scapture );

			Page map = getPageManager().getPage( mapfile );
			map.generate( req, out );
			String output = scapture.toString();

			// The XML is parsed from the captured bytes, so the encoding passed to getXml is what
			// decodes them.
			ByteArrayInputStream in = new ByteArrayInputStream( scapture.toByteArray() );

			root = util.getXml( in, page.getCharacterEncoding() );
		}
		// The template is read from the chosen input page and the filled result is written to the
		// response, following the flatten and lock choices in the instructions.
		pdf.generatePDF( page.getInputStream(), inReq.getOutputStream(), root, instructions );
	}

	/**
	 * Renders the page named by the "inputfile" property to HTML in memory. That HTML is styled
	 * with the "cssfile" page and written as a PDF file at the checked output path. The rendering
	 * uses the original request, not a sub-request as generatePDF does.
	 */
	public void htmlToPdf( WebPageRequest inReq ) throws Exception
	{
		XmlUtil util = new XmlUtil();

		String language = inReq.findValue( "language" );
		if( language == null )
		{
			language = inReq.getLocale();
		}
		boolean flatten = Boolean.parseBoolean( inReq.findValue( "flatten" ) );
		boolean lock = Boolean.parseBoolean( inReq.findValue( "lock" ) );

		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten( flatten );
		instructions.setLock( lock );

		String path = inReq.findValue( "actionpath" );
		if( path == null )
		{
			path = inReq.getPathUrl();
		}

		// Both the input page and the stylesheet come from localized page properties, not from
		// request parameters.
		String inputfile = inReq.getPage().getProperty( "inputfile", language );
		Page page = getPageManager().getPage( inputfile );
		String cssfile = inReq.getPage().getProperty( "cssfile", language );
		Page csspage = getPageManager().getPage( cssfile );

		User user = inReq.getUser();

		URLUtilities urlUtil = (URLUtilities) inReq.getPageValue( "url_util" );

		ByteArrayOutputStream scapture = new ByteArrayOutputStream();
		Writer capture = null;
		// The capture uses the input page's encoding. The string passed to the parser is then
		// built from those bytes with the platform default charset.
		capture = new OutputStreamWriter( scapture, page.getCharacterEncoding() );
		Output out = new Output( capture, scapture );

		page.generate( inReq, out );
		String output = scapture.toString();

		ByteArrayInputStream in = new ByteArrayInputStream( scapture.toByteArray() );

		// A request parameter takes precedence over any configured "output" value.
		String outputfilename = inReq.getRequestParameter( "output" );
		if( outputfilename == null )
		{
			outputfilename = inReq.findValue( "output" );
		}
		// The path is validated before any page lookup, folder creation or file write. A rejected
		// path throws IllegalArgumentException and nothing is written.
		checkOutputPath( outputfilename );
		Page outputfile = getPageManager().getPage( outputfilename );
		Page folder = getPageManager().getPage( outputfile.getParentPath() );
		File file = new File( folder.getContentItem().getAbsolutePath() );
		// mkdirs creates any missing parent folders. Its false result when the folder already
		// exists is ignored.
		file.mkdirs();

		Document document = new Document();

		// The writer must be attached to the document before open(). Closing the document at the
		// end finishes the PDF in the file.
		PdfWriter writer = PdfWriter.getInstance( document, new FileOutputStream( outputfile.getContentItem().getAbsolutePath() ) );

		document.open();

		// The chain runs CSS resolution, then HTML tag handling, then PDF output. Each stage is
		// built with the next stage as its target, so they are constructed in reverse order.
		CSSResolver cssResolver = new StyleAttrCSSResolver();

		CssFile cssFile = XMLWorkerHelper.getCSS( new FileInputStream( csspage.getContentItem().getAbsolutePath() ) );
		cssResolver.addCss( cssFile );
		// CssResolverPipeline, HtmlPipeline, and PdfWriterPipeline.

		HtmlPipelineContext htmlContext = new HtmlPipelineContext( null );
		// The standard HTML tag processor factory maps tags such as p, table and img to iText
		// elements.
		htmlContext.setTagFactory( Tags.getHtmlTagProcessorFactory() );

		PdfWriterPipeline pdf = new PdfWriterPipeline( document, writer );

		HtmlPipeline html = new HtmlPipeline( htmlContext, pdf );
		CssResolverPipeline css = new CssResolverPipeline( cssResolver, html );

		// The second argument tells the worker to treat the input as HTML, which tolerates tags
		// that strict XML parsing would reject.
		XMLWorker worker = new XMLWorker( css, true );
		XMLParser p = new XMLParser( worker );
		p.parse( new StringReader( output ) );

		document.close();

		// The redirect is optional. The "output" page value is set in either case, so a template
		// can link to the file.
		boolean redirect = Boolean.parseBoolean( inReq.findValue( "redirect" ) );
		if( redirect )
		{
			inReq.redirect( outputfilename );
		}
		inReq.putPageValue( "output", outputfilename );

	}

	/**
	 * Writes a landscape price list of every record in the "hits" page value, one 17-cell row
	 * each, then always redirects to the generated file.
	 */
	public void printPriceList( WebPageRequest inReq ) throws Exception
	{
		MediaArchive archive = (MediaArchive) inReq.getPageValue( "mediaarchive" );
		String outputfilename = inReq.getRequestParameter( "output" );
		if( outputfilename == null )
		{
			outputfilename = inReq.findValue( "output" );
		}
		checkOutputPath( outputfilename );
		Page outputfile = getPageManager().getPage( outputfilename );

		Page folder = getPageManager().getPage( outputfile.getParentPath() );
		File file = new File( folder.getContentItem().getAbsolutePath() );
		file.mkdirs();

		Document document = new Document();

		PdfWriter.getInstance( document, new FileOutputStream( outputfile.getContentItem().getAbsolutePath() ) );

		document.addAuthor( "Acme Provisions" );
		document.addCreationDate();
		document.addProducer();
		document.addCreator( "Acme Provisions" );
		document.addTitle( "Price List" );
		// The page size is set before open() so the first page is already landscape letter.
		document.setPageSize( PageSize.LETTER.rotate() );
		document.open();
		document.add( new Paragraph( "Available Products", heading ) );
		// This cast requires the request to be a BaseWebPageRequest; any other implementation
		// throws ClassCastException. The same holds for the date cells below.
		String datestr = ( (BaseWebPageRequest) inReq ).getDateTime( new Date() );
		document.add( new Paragraph( "Printed " + datestr, subheading ) );

		HitTracker hits = (HitTracker) inReq.getPageValue( "hits" );

		// The column count, the header array and the widths array all have 17 entries, and every
		// data row adds exactly 17 cells. PdfPTable fills cells row by row, so one extra or
		// missing cell would shift every later row.
		PdfPTable table = new PdfPTable( 17 );
		table.setWidthPercentage( 100 );
		table.setSpacingBefore( 10f );
		table.setSpacingAfter( 10f );

		// The widths are relative and sum to 20, so the product name takes 4/20 = 20 percent of
		// the page width and each other column 5 percent.
		float[] columnWidths = { 1f, 4f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f, 1f };
		table.setWidths( columnWidths );

		// Add headers:
		String headers[] = { "Code", "Product", "Listed Size", "Units/Case", "Weight (kilos)", "Unit", "Sell Price", "Rev.Price", "Rev.Price Date", "Special", "Sp.Start", "Sp.End", "Tax",
				"Split", "Milk Type", "Country", "Producer" };

		for( String h : headers )
		{
			Phrase p = new Phrase( h, bold );
			PdfPCell c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );
		}

		Iterator<?> itr = hits.iterator();
		while( itr.hasNext() )
		{
			Data data = (Data) itr.next();
			// Prices that are missing or do not parse become -1, and isNegative then turns them
			// into blank cells. For example, a price of "abc" becomes -1 and prints as "". A
			// stored negative price is also shown blank.
			Money price = new Money( toDouble( data.get( "price" ), -1 ) );
			Money futureprice = new Money( toDouble( data.get( "futureprice" ), -1 ) );
			Money xprice = new Money( toDouble( data.get( "xmasprice" ), -1 ) );

			Phrase p = new Phrase( data.getId(), normal );
			PdfPCell c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( data.getName(), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( data.get( "listedsize" ) == null ? "" : data.get( "listedsize" ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( data.get( "unitspercase" ) == null ? "" : data.get( "unitspercase" ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			// Weight is shown with three decimals, so "2.5" prints as "2.500". A non-empty value
			// that does not parse falls back to -1 and prints as "-1.000".
			p = new Phrase( data.get( "weight" ) == null ? "" : String.format( "%.3f", toDouble( data.get( "weight" ), -1 ) ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( data.get( "unit" ) == null ? "" : data.get( "unit" ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( price.isNegative() ? "" : price.toString(), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );

			p = new Phrase( futureprice.isNegative() ? "" : futureprice.toString(), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );

			// The "Rev.Price Date" column shows futurepricestart, formatted by the request's date
			// formatter.
			p = new Phrase( ( (BaseWebPageRequest) inReq ).getDate( data.get( "futurepricestart" ) ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			// The "Special", "Sp.Start" and "Sp.End" columns come from the xmasprice,
			// xmaspricestart and xmaspricestop fields.
			p = new Phrase( xprice.isNegative() ? "" : xprice.toString(), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );

			p = new Phrase( ( (BaseWebPageRequest) inReq ).getDate( data.get( "xmaspricestart" ) ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( ( (BaseWebPageRequest) inReq ).getDate( data.get( "xmaspricestop" ) ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			// Only a field value of "true" in any case prints Yes. Missing or other values print
			// No.
			p = new Phrase( Boolean.parseBoolean( data.get( "istaxed" ) ) ? "Yes" : "No", normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( Boolean.parseBoolean( data.get( "split" ) ) ? "Yes" : "No", normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			// The product stores only a milk-type id. It is resolved to its display name through
			// the "typeofmilk" table, and a missing field or an unknown id prints "N/A".
			Data data2 = null;
			if( data.get( "typeofmilk" ) != null )
			{
				data2 = archive.getData( "typeofmilk", data.get( "typeofmilk" ) );
			}
			p = new Phrase( data2 == null ? "N/A" : data2.getName(), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );

			p = new Phrase( data.get( "country" ) == null ? "" : data.get( "country" ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

			p = new Phrase( data.get( "producer" ) == null ? "" : data.get( "producer" ), normal );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );

		}
		document.add( table );

		document.close();

		inReq.redirect( outputfilename );
	}

	/**
	 * Writes one table per supplier from four page values prepared elsewhere: the supplier order,
	 * each supplier's product order, each supplier's product map and the requested quantities by
	 * product id. It then redirects to the file.
	 */
	public void printSupplierReport( WebPageRequest inReq ) throws Exception
	{
		String printmode = inReq.findValue( "printmode" );
		// Customer mode drops the three alternate-supplier columns, giving 5 columns instead of 8.
		boolean customer = "customer".equals( printmode );

		MediaArchive archive = (MediaArchive) inReq.getPageValue( "mediaarchive" );
		String outputfilename = inReq.getRequestParameter( "output" );
		if( outputfilename == null )
		{
			outputfilename = inReq.findValue( "output" );
		}
		checkOutputPath( outputfilename );
		Page outputfile = getPageManager().getPage( outputfilename );

		Page folder = getPageManager().getPage( outputfile.getParentPath() );
		File file = new File( folder.getContentItem().getAbsolutePath() );
		file.mkdirs();

		Document document = new Document();

		PdfWriter.getInstance( document, new FileOutputStream( outputfile.getContentItem().getAbsolutePath() ) );

		document.addAuthor( "Acme Provisions" );
		document.addCreationDate();
		document.addProducer();
		document.addCreator( "Acme Provisions" );
		document.addTitle( "Supplier Report" );
		document.setPageSize( PageSize.LETTER.rotate() );
		document.open();
		document.add( new Paragraph( "Supplier Report", heading ) );
		String datestr = ( (BaseWebPageRequest) inReq ).getDateTime( new Date() );
		document.add( new Paragraph( "Printed " + datestr, subheading ) );

		// These casts are unchecked. Wrong element types surface later as ClassCastException when
		// entries are used, not here.
		List<Data> sortedsuppliers = (List) inReq.getPageValue( "sortedsuppliers" );
		Map<Data, List<Product>> sortedproductsmap = (Map) inReq.getPageValue( "sortedproductsmap" );
		Map<Data, Map<Product, List<?>>> map = (Map) inReq.getPageValue( "map" );
		Map tallyMap = (Map) inReq.getPageValue( "tallymap" );

		for( Data supplier : sortedsuppliers )
		{
			// Null supplier entries are skipped entirely, so they produce no caption and no table.
			if( supplier == null )
			{
				continue;
			}

			document.add( new Paragraph( supplier.getName(), subheading ) );

			int columns = 8;
			if( customer )
			{
				columns = 5;
			}

			PdfPTable table = new PdfPTable( columns );
			table.setWidthPercentage( 100 );
			table.setSpacingBefore( 10f );
			table.setSpacingAfter( 10f );

			if( !customer )
			{
				// The widths sum to 13, so the product name gets 4/13 (about 31 percent) and the
				// alternate supplier name 3/13 (about 23 percent). The five customer-mode widths
				// sum to 8, giving the product name 50 percent.
				float[] columnWidths =
					{ 1f, 4f, 1f, 1f, 1f, 3f, 1f, 1f };
				table.setWidths( columnWidths );
			}
			else
			{
				float[] columnWidths =
					{ 1f, 4f, 1f, 1f, 1f };
				table.setWidths( columnWidths );
			}

			// Add headers:
			String[] headers =
				{ "Code", "Product Name", "Listed Size", "Wheels/Units Requested", "Purchase Price", "Alt. Supplier Name", "Alt. Code", "Alt. Purchase Price" };

			// The header array must match the column count chosen above. Otherwise the header row
			// spills into the data rows.
			if( customer )
			{
				String[] headers2 =
					{ "Code", "Product Name", "Listed Size", "Wheels/Units Requested", "Purchase Price" };
				headers = headers2;
			}

			for( String h : headers )
			{
				Phrase p = new Phrase( h, bold );
				PdfPCell c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );
			}

			// Fill in data:
			Map<Product, List<?>> map2 = map.get( supplier );
			// Both maps are keyed by the same supplier objects as the sorted list. A supplier
			// missing from either map makes the loop below throw a NullPointerException.
			List<Product> products = sortedproductsmap.get( supplier );

			for( Product product : products )
			{
				List<?> list = map2.get( product );
				Money price = new Money( toDouble( product.get( "purchaseprice" ), -1 ) );
				Money price2 = new Money( toDouble( product.get( "alternateprice" ), -1 ) );

				Phrase p = new Phrase( product.get( "suppliercode" ) == null ? "" : product.get( "suppliercode" ), normal );
				PdfPCell c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				p = new Phrase( product.getName(), normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
				table.addCell( c );

				p = new Phrase( product.get( "listedsize" ) == null ? "" : product.get( "listedsize" ), normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				// Tallies are keyed by product id and must be stored as strings. A product with no
				// entry shows "0".
				String tally = (String) tallyMap.get( product.getId() );
				if( tally == null )
				tally = "0";
				p = new Phrase( tally, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				p = new Phrase( price.isNegative() ? "" : price.toString(), normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );

				// The three extra cells exist only outside customer mode, which keeps each row
				// equal to the 8-column count.
				if( !customer )
				{
					Data data2 = null;
					if( product.get( "alternate" ) != null )
					{
						// The alternate supplier is stored as an id and resolved to its name
						// through the "supplier" table.
						data2 = archive.getData( "supplier", product.get( "alternate" ) );
					}

					p = new Phrase( data2 == null ? "N/A" : data2.getName(), normal );
					c = new PdfPCell( p );
					c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
					c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
					table.addCell( c );

					p = new Phrase( product.get( "alternatecode" ) == null ? "" : product.get( "alternatecode" ), normal );
					c = new PdfPCell( p );
					c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
					c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
					table.addCell( c );

					p = new Phrase( price2.isNegative() ? "" : price2.toString(), normal );
					c = new PdfPCell( p );
					c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
					c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
					table.addCell( c );
				}
			}

			document.add( table );
		}

		document.close();

		inReq.redirect( outputfilename );
	}

	/**
	 * Builds a portrait invoice, or a shipping form when the "shippingform" parameter is true, for
	 * one order. It closes the document and redirects unless told to skip.
	 */
	public void printInvoice( WebPageRequest inReq ) throws Exception
	{
		MediaArchive archive = (MediaArchive) inReq.getPageValue( "mediaarchive" );
		String outputfilename = inReq.getRequestParameter( "output" );
		if( outputfilename == null )
		{
			outputfilename = inReq.findValue( "output" );
		}
		checkOutputPath( outputfilename );
		Page outputfile = getPageManager().getPage( outputfilename );
		Page folder = getPageManager().getPage( outputfile.getParentPath() );
		File file = new File( folder.getContentItem().getAbsolutePath() );
		file.mkdirs();

		Document document = new Document();

		PdfWriter.getInstance( document, new FileOutputStream( outputfile.getContentItem().getAbsolutePath() ) );
		document.addAuthor( "Acme Provisions" );
		document.addCreationDate();
		document.addProducer();
		document.addCreator( "Acme Provisions" );
		document.addTitle( "Invoice" );
		document.setPageSize( PageSize.LETTER );
		document.open();
		// An order placed on the page wins. Otherwise the "orderid" parameter, then "id", is
		// looked up in "storeOrder". If no order results, the helpers below throw on the null
		// order.
		Order order = (Order) inReq.getPageValue( "order" );

		if( order == null )
		{
			String id = inReq.getRequestParameter( "orderid" );
			if( id == null )
			{
				id = inReq.getRequestParameter( "id" );
			}
			if( id != null )
			{
				order = (Order) archive.getSearcher( "storeOrder" ).searchById( id );
			}
		}
		// The header and the shipper/receiver details open both kinds of output. The sections
		// after them are added in the order they should appear on the page.
		addInvoiceHeader( archive, document, order );
		addInvoiceDetails( archive, document, order );

		// The invoice body adds payment terms, line items with totals, moved items, shorted items
		// and notes. The shipping form instead adds carton information and the signature footer.
		boolean shippingform = Boolean.parseBoolean( inReq.getRequestParameter( "shippingform" ) );
		if( !shippingform )
		{
			addInvoicePaymentTerms( archive, document, order );
			addCartItems( archive, document, order, 0, order.getItems().size() );
			addBackorderedItems( archive, document, order );
			addShortedItems( archive, document, order );
			addSpecialNotes( document, order );
		}
		else
		{
			addShipping( archive, document, order );
			addInvoiceFooter( archive, document, order );
		}

		document.close();
		// Any non-null "skipredirect" page value suppresses the redirect, so a caller can keep
		// handling the request after the file is written.
		if( inReq.getPageValue( "skipredirect" ) == null )
		{
			inReq.redirect( outputfilename );
		}
	}

	/**
	 * Adds a borderless two-column block. The first row holds the logo and the order number, and
	 * the second holds an empty cell and the shipping date, right-aligned.
	 */
	protected void addInvoiceHeader( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		PdfPTable header = new PdfPTable( 2 );
		header.setWidthPercentage( 100 );
		PdfPCell c;
		Phrase p;

		TestBench bench = (TestBench) inArchive.getBean( "testBench" );
		// The logo path is built from the test bench application id, and the file must exist under
		// that theme folder. The image is scaled to 30 percent.
		Page page = getPageManager().getPage( "/" + bench.getApplicationId() + "/theme/images/logo.png" );
		Image logo = Image.getInstance( page.getContentItem().getAbsolutePath() );
		logo.scalePercent( 30 );
		// Passing false keeps the scaled image at its own size instead of stretching it to fill
		// the cell.
		c = new PdfPCell( logo, false );
		c.setBorder( Rectangle.NO_BORDER );
		header.addCell( c );

		p = new Phrase( "#" + inOrder.getId(), heading );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		header.addCell( c );

		// The empty borderless cell fills the left column so the shipping date lands in the right
		// column.
		addEmptyCell( header, false );

		p = new Phrase( inOrder.get( "shippingdate" ), subheading );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		header.addCell( c );

		inDocument.add( header );
	}

	/**
	 * Lays out shipper details on the left and receiver details on the right in three rows:
	 * captions, names, then address blocks. Company data comes from the test bench and customer
	 * data from the user profile.
	 */
	protected void addInvoiceDetails( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		TestBench bench = getTestBench( inArchive.getCatalogId() );
		PdfPTable details = new PdfPTable( 2 );
		details.setWidthPercentage( 100 );
		details.setSpacingBefore( 10f );
		details.setSpacingAfter( 10f );

		PdfPCell c;
		Phrase p;
		p = new Phrase( "Shipper", subheading );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		p = new Phrase( "Receiver", subheading );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		String companyname = bench.get( "companyname" );
		p = new Phrase( companyname, bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		Customer custinfo = inOrder.getCustomer();
		// The receiver data is read from the profile of the user linked to the order's customer,
		// not from the customer object itself.
		UserProfile customer = inArchive.getUserProfile( custinfo.getUser().getId() );
		// The leading newline adds a blank line above the business name in the receiver column.
		p = new Phrase( "\n" + customer.get( "business" ), bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		StringBuilder buf = new StringBuilder();
		// The stored company address holds literal backslash-n pairs, which are turned into real
		// line breaks. For example, "1 Main St\nTown" with a literal backslash becomes two lines.
		// A missing "companyaddress" value makes this line throw.
		String address = bench.get( "companyaddress" ).replace( "\\n", "\n" );
		buf.append( address );
		p = new Phrase( buf.toString(), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		// The buffer is cleared and reused for the receiver block.
		buf.delete( 0, buf.toString().length() );
		buf.append( customer.get( "primarycontact" ) ).append( "\n" );
		Address shipping = inOrder.getShippingAddress();
		// Without a shipping address, only the primary contact line is printed. With one, missing
		// parts become empty strings while their line breaks stay, so each part keeps a fixed
		// line.
		if( shipping != null )
		{
			buf.append( shipping.get( "address1" ) == null ? "" : shipping.get( "address1" ) ).append( "\n" ).append( shipping.get( "address2" ) == null ? "" : shipping.get( "address2" ) )
					.append( "\n" );
			buf.append( shipping.getCity() == null ? "" : shipping.getCity() ).append( " " ).append( shipping.getState() == null ? "" : shipping.getState() ).append( "\n" );
			buf.append( shipping.getZipCode() == null ? "" : shipping.getZipCode() ).append( "\n" ).append( customer.get( "phone" ) == null ? "" : customer.get( "phone" ) ).append( "\n" );
		}
		p = new Phrase( buf.toString(), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		inDocument.add( details );
	}

	/**
	 * Adds a "Notes:" caption and the note text only when specialnotes has non-whitespace content.
	 * Otherwise nothing is added.
	 */
	protected void addSpecialNotes( Document inDocument, Order inOrder ) throws Exception
	{
		String specialNotes = inOrder.get( "specialnotes" );
		if( specialNotes != null && !specialNotes.trim().isEmpty() )
		{
			PdfPTable table = new PdfPTable( 1 );
			table.setWidthPercentage( 100 );
			table.setSpacingBefore( 10f );
			table.setSpacingAfter( 10f );

			PdfPCell cell = new PdfPCell( new Phrase( "Notes:", boldlg ) );
			cell.setBorder( Rectangle.NO_BORDER );
			table.addCell( cell );

			cell = new PdfPCell( new Phrase( specialNotes, normallg ) );
			cell.setBorder( Rectangle.NO_BORDER );
			table.addCell( cell );

			inDocument.add( table );
		}
	}

	/**
	 * Adds a two-column block: payment terms and contact text on the left, carrier on the right.
	 */
	protected void addInvoicePaymentTerms( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		PdfPTable details = new PdfPTable( 2 );
		details.setWidthPercentage( 100 );
		details.setSpacingAfter( 10f );

		PdfPCell c;
		Phrase p;
		p = new Phrase( "Payment Terms", bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		p = new Phrase( "Carrier", bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		StringBuilder buf = new StringBuilder();

		// paymentterms
		if( inOrder.get( "paymentterms" ) != null )
		{
			// The order stores a payment-term id that is resolved to its name. An unknown id adds
			// no line.
			Data data = inArchive.getData( "paymentterm", inOrder.get( "paymentterms" ) );
			if( data != null )
			{
				buf.append( data.getName() ).append( "\n" );
			}
		}
		if( inOrder.get( "emailaccountspayable" ) != null )
		{
			buf.append( "Accounts Payable: " ).append( inOrder.get( "emailaccountspayable" ) ).append( "\n" );
		}
		TestBench bench = getTestBench( inArchive.getCatalogId() );
		bench.get( "overdueterms" );

		// This overdue-interest sentence is written from a fixed string and is always the last
		// line of the terms text.
		buf.append( "Overdue payments will be charged 24% interest per annum" );
		p = new Phrase( buf.toString(), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		buf.delete( 0, buf.toString().length() );
		// When shippingmethod is set, the buffer receives the string form of the looked-up record.
		// When the field is absent, it receives "Unknown".
		buf.append( inOrder.get( "shippingmethod" ) == null ? "Unknown" : inArchive.getData( "shippingmethod", inOrder.get( "shippingmethod" ) ) );
		p = new Phrase( buf.toString(), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		inDocument.add( details );
	}

	/**
	 * Adds shipping information on the left and special notes on the right. With the test bench
	 * "simplemode" flag set, only the carrier line is shown.
	 */
	protected void addShipping( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		TestBench bench = getTestBench( inArchive.getCatalogId() );
		boolean simplemode = bench.is( "simplemode" );

		PdfPTable details = new PdfPTable( 2 );
		details.setWidthPercentage( 100 );
		details.setSpacingBefore( 10f );
		details.setSpacingAfter( 10f );

		PdfPCell c;
		Phrase p;
		p = new Phrase( "Shipping Information", bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		p = new Phrase( "Special Notes", bolditaliclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		StringBuilder buf = new StringBuilder();
		// The carrier text follows the same rules as in the payment-terms block: the record's
		// string form, or "Unknown".
		buf.append( "Carrier (Shipping Company): " ).append( inOrder.get( "shippingmethod" ) == null ? "Unknown" : inArchive.getData( "shippingmethod", inOrder.get( "shippingmethod" ) ) )
				.append( "\n\n" );

		if( !simplemode )
		{
			// Missing carton counts and weights print as "0", so the form always shows all four
			// figures.
			buf.append( "Number of Fresh Cartons: " ).append( inOrder.get( "freshcartons" ) == null ? "0" : inOrder.get( "freshcartons" ) ).append( "\n" );
			buf.append( "Weight of Fresh Cartons: " ).append( inOrder.get( "freshweight" ) == null ? "0" : inOrder.get( "freshweight" ) ).append( " kg\n" );
			buf.append( "Temperature Required: 2-4 Degrees\n\n" );

			buf.append( "Number of Frozen Cartons: " ).append( inOrder.get( "frozencartons" ) == null ? "0" : inOrder.get( "frozencartons" ) ).append( "\n" );
			buf.append( "Weight of Frozen Cartons: " ).append( inOrder.get( "frozenweight" ) == null ? "0" : inOrder.get( "frozenweight" ) ).append( " kg\n" );
			buf.append( "Temperature Required: Frozen\n" );

			// value of order, left out for drafts
			if( !inOrder.getId().startsWith( "DRFT" ) )
			{
				// Draft orders, recognized by an id starting with "DRFT", omit the order value. A
				// null total prints an empty value.
				buf.append( "\n\nValue of Order: " ).append( inOrder.getTotalPrice() == null ? "" : inOrder.getTotalPrice().toString() );
			}
		}

		// Trimming removes trailing blank lines, such as the two newlines after the carrier line
		// in simple mode.
		p = new Phrase( buf.toString().trim(), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
		details.addCell( c );

		p = new Phrase( inOrder.get( "specialnotes" ) == null ? "" : inOrder.get( "specialnotes" ), italiclg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );

		inDocument.add( details );
	}

	/**
	 * Builds the 8-column line-item table, then appends one summary row each for subtotal,
	 * shipping, cargo coverage, optional surcharge, taxes and total. The start and end arguments
	 * are not consulted; every sorted item is considered.
	 */
	protected void addCartItems( MediaArchive inArchive, Document inDocument, Order inOrder, int inStart, int inEnd ) throws Exception
	{
		PdfPTable table = new PdfPTable( 8 );
		table.setWidthPercentage( 100 );
		table.setSpacingBefore( 10f );
		table.setSpacingAfter( 10f );

		float[] columnWidths =
			{ 1f, 4f, 1f, 1f, 1f, 1f, 2f, 2f };
		table.setWidths( columnWidths );

		// Add headers:
		String[] headers =
			null;

		// get alternate headers if it exists
		TestBench bench = getTestBench( inArchive.getCatalogId() );
		// A test bench "invoiceheaders" value replaces the default headers.
		String alternatives = bench.get( "invoiceheaders" );

		if( alternatives != null )
		{
			// The value is split on a literal pipe, escaped because split takes a regex. "A|B|C"
			// gives three headers. It must yield exactly eight names to keep header and data rows
			// aligned.
			headers = alternatives.split( "\\|" );
		}
		else
		{
			String[] defaults =
				{ "Code", "Product", "Listed size", "Wheels or units ordered", "Unit", "Kilos or units fulfilled", "Price/unit or kg", "Subtotal" };

			headers = defaults;
		}

		for( String h : headers )
		{
			Phrase p = new Phrase( h, tableheader );
			PdfPCell c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
			table.addCell( c );
		}

		// Items are printed in the order getItemsSorted returns. Items with no product, or whose
		// product is a coupon, add no row.
		List<?> items = inOrder.getItemsSorted();

		Iterator<?> itr = items.iterator();
		while( itr.hasNext() )
		{
			CartItem item = (CartItem) itr.next();
			Product product = item.getProduct();
			// Coupons are not listed
			if( product != null && !product.isCoupon() )
			{
				String id = product.getId();
				Phrase p = new Phrase( id, normal );
				PdfPCell c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				String val = "";
				String name = product.getName();
				p = new Phrase( name, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_LEFT );
				table.addCell( c );

				String listsize = item.get( "listedsize" );
				p = new Phrase( listsize, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				// The ordered quantity always shows three decimals. For example, 2 becomes
				// "2.000".
				double quantityordered = item.getFloat( "quantityordered" );
				val = String.format( "%.3f", quantityordered );
				p = new Phrase( val, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				val = product.get( "unit" );
				p = new Phrase( val, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				double weight = item.getFloat( "weight" );
				double quantity = item.getQuantity();

				// For products sold by weight, the fulfilled column shows the item weight in
				// kilograms ("1.25" becomes "1.250 kg"). For other products it shows the quantity
				// with three decimals.
				val = String.format( "%.3f", weight ) + " kg";
				if( !product.getBoolean( "soldbyweight" ) )
				{
					val = String.format( "%.3f", quantity );
				}
				p = new Phrase( val, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
				table.addCell( c );

				Money yourprice = item.getYourPrice();
				String discount = item.get( "discount" );

				val = yourprice.toString();
				// A non-empty discount is appended directly after the price text with no space.
				// For example, a 10 percent discount adds "(10% off)".
				if( discount != null && !discount.isEmpty() )
				{
					val = val + "(" + discount + "% off)";
				}
				p = new Phrase( val, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );

				String pricesubtotal = item.get( "pricesubtotal" );
				// The subtotal is a stored string rather than a Money value, so the dollar sign is
				// added here.
				p = new Phrase( "$" + pricesubtotal, normal );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );
			}
		}

		// Add subtotal
		addEmptyCells( table, true, 6 );
		// Each summary row starts with six empty bordered cells, putting the label in column seven
		// and the amount in column eight.
		Phrase p = new Phrase( "Subtotal", tableheader );
		PdfPCell c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		p = new Phrase( inOrder.getSubTotal().toString(), tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		// add shipping
		addEmptyCells( table, true, 6 );
		p = new Phrase( "Shipping", tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		p = new Phrase( inOrder.getShippingWithoutInsurance().toString(), tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		// add insurance
		addEmptyCells( table, true, 6 );
		p = new Phrase( "Cargo Coverage", tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		p = new Phrase( inOrder.getInsurance().toString(), tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		// add surcharge
		if( inOrder.get( "paymentterms" ) != null && !inOrder.get( "paymentterms" ).isEmpty() && inOrder.getSurcharge() != null )
		{
			// A surcharge row appears only when payment terms are set and non-empty, a surcharge
			// exists and the term id resolves. The row is labelled with the term's name.
			Data data = inArchive.getData( "paymentterm", inOrder.get( "paymentterms" ) );
			if( data != null )
			{
				addEmptyCells( table, true, 6 );
				p = new Phrase( data.getName(), tableheader );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );

				p = new Phrase( inOrder.getSurcharge().toString(), tableheader );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );
			}
		}

		// add taxes
		if( !inOrder.getTax().isZero() )
		{
			// When the tax is non-zero, each tax rate in the order's tax map gets its own labelled
			// row. When the tax is zero, a single "HST" row shows the zero amount.
			itr = inOrder.getTaxes().keySet().iterator();
			while( itr.hasNext() )
			{
				TaxRate taxrate = (TaxRate) itr.next();
				addEmptyCells( table, true, 6 );
				p = new Phrase( taxrate.getName(), tableheader );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );

				p = new Phrase( inOrder.getTaxes().get( taxrate ).toString(), tableheader );
				c = new PdfPCell( p );
				c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
				c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
				table.addCell( c );
			}
		}
		else
		{
			addEmptyCells( table, true, 6 );
			p = new Phrase( "HST", tableheader );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );

			p = new Phrase( inOrder.getTax().toString(), tableheader );
			c = new PdfPCell( p );
			c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
			c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
			table.addCell( c );
		}

		// add total
		addEmptyCells( table, true, 6 );
		p = new Phrase( "Total", tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		// The printed total is the order's total price plus the surcharge when one exists. For
		// example, 100.00 with a 3.00 surcharge prints 103.00.
		Money total = inOrder.getTotalPrice();
		if( inOrder.getSurcharge() != null )
		{
			total = total.add( inOrder.getSurcharge() );
		}
		p = new Phrase( total.toString(), tableheader );
		c = new PdfPCell( p );
		c.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		table.addCell( c );

		inDocument.add( table );
	}

	/**
	 * Adds the signature block and the numbered delivery terms to the shipping form.
	 */
	protected void addInvoiceFooter( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		PdfPTable details = new PdfPTable( 6 );
		details.setWidthPercentage( 100 );
		// The 100 points of space before the table leave room above the signature lines.
		details.setSpacingBefore( 100f );
		details.setSpacingAfter( 10f );
		// The pattern is label, line, label, line, label, line. The 1:2 widths make each blank
		// line twice as wide as its label, and the bottom border draws the line to sign on.
		float[] columnWidths =
			{ 1f, 2f, 1f, 2f, 1f, 2f };
		details.setWidths( columnWidths );

		PdfPCell c;
		Phrase p;
		p = new Phrase( "Shipper", boldlg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
		details.addCell( c );
		c = new PdfPCell( new Phrase( "" ) );
		c.setBorder( Rectangle.BOTTOM );
		details.addCell( c );

		p = new Phrase( "Carrier", boldlg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
		details.addCell( c );
		c = new PdfPCell( new Phrase( "" ) );
		c.setBorder( Rectangle.BOTTOM );
		details.addCell( c );

		p = new Phrase( "Receiver", boldlg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
		details.addCell( c );
		c = new PdfPCell( new Phrase( "" ) );
		c.setBorder( Rectangle.BOTTOM );
		details.addCell( c );

		inDocument.add( details );

		details = new PdfPTable( 2 );
		details.setWidthPercentage( 100 );
		details.setSpacingBefore( 10f );
		details.setSpacingAfter( 10f );
		// The 1:10 widths give a narrow right-aligned number column beside the justified paragraph
		// text.
		float[] widths =
			{ 1f, 10f };
		details.setWidths( widths );

		String para1 = "Signature by customer on carrier’s bill of lading, or receipt without exceptions will constitute conclusive proof that shipment received by customer was in good order and quantity correct. Any shortages or damage sustained in transit of the merchandise must be noted at time of delivery on carrier’s bill of lading and notice of same in writing sent immediately to seller.";
		String para2 = "Return of any goods will not be accepted without seller’s prior written authorization.";
		String para3 = "Perishable goods must be kept under constant refrigeration.";

		p = new Phrase( "1. ", normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );
		p = new Phrase( para1, normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_JUSTIFIED );
		details.addCell( c );

		p = new Phrase( "2. ", normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );
		p = new Phrase( para2, normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_JUSTIFIED );
		details.addCell( c );

		p = new Phrase( "3. ", normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_RIGHT );
		details.addCell( c );
		p = new Phrase( para3, normallg );
		c = new PdfPCell( p );
		c.setBorder( Rectangle.NO_BORDER );
		c.setHorizontalAlignment( PdfPCell.ALIGN_JUSTIFIED );
		details.addCell( c );

		inDocument.add( details );
	}

	/**
	 * Lists history records whose source is this order and whose action is "backorder". For each
	 * one it shows the product, quantity, destination order id and that order's shipping date.
	 * When there are no such records, nothing is added.
	 */
	protected void addBackorderedItems( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		HitTracker<Data> backorders = inArchive.query( "storeorderhistory" ).exact( "source", inOrder.getId() ).exact( "action", "backorder" ).search();
		if( backorders.isEmpty() )
		{
			return;
		}

		PdfPTable table = new PdfPTable( 4 );
		table.setWidthPercentage( 100 );
		table.setSpacingBefore( 10f );
		table.setSpacingAfter( 10f );

		table.addCell( createTableHeaderCell( "Moved Items" ) );
		table.addCell( createTableHeaderCell( "Quantity" ) );
		table.addCell( createTableHeaderCell( "Moved To" ) );
		table.addCell( createTableHeaderCell( "New Order Date" ) );

		ProductSearcher p = (ProductSearcher) inArchive.getSearcher( "product" );
		for( Object obj : backorders )
		{
			Data item = (Data) obj;
			// Product ids are resolved through the product searcher. The name and quantity cells
			// are added only when the product is found.
			Product product = (Product) p.searchById( item.get( "product" ) );
			if( product != null )
			{
				table.addCell( createTableCell( product.getName() ) );
				table.addCell( createTableCell( item.get( "quantity" ) ) );
			}
			String destinationoder = item.get( "destination" );
			table.addCell( createTableCell( destinationoder ) );
			// The destination is stored as an order id. Its shipping date is read from that order,
			// or the cell gets null content when the order is not found.
			Order dest = (Order) inArchive.getSearcher( "storeOrder" ).searchById( destinationoder );
			table.addCell( createTableCell( dest == null ? null : dest.get( "shippingdate" ) ) );
		}
		inDocument.add( table );
	}

	/**
	 * Lists history records for this order with action "short" as product and quantity rows.
	 * Records whose product cannot be found add no row, and with no records no table is added.
	 */
	protected void addShortedItems( MediaArchive inArchive, Document inDocument, Order inOrder ) throws Exception
	{
		HitTracker<Data> shorts = inArchive.query( "storeorderhistory" ).exact( "source", inOrder.getId() ).exact( "action", "short" ).search();
		if( shorts.isEmpty() )
		{
			return;
		}

		PdfPTable table = new PdfPTable( 2 );
		table.setWidthPercentage( 100 );
		table.setSpacingBefore( 10f );
		table.setSpacingAfter( 10f );

		table.addCell( createTableHeaderCell( "Shorted Items" ) );
		table.addCell( createTableHeaderCell( "Quantity" ) );

		ProductSearcher p = (ProductSearcher) inArchive.getSearcher( "product" );
		for( Object obj : shorts )
		{
			Data item = (Data) obj;
			Product product = (Product) p.searchById( item.get( "product" ) );
			if( product != null )
			{
				table.addCell( createTableCell( product.getName() ) );
				table.addCell( createTableCell( item.get( "quantity" ) ) );
			}
		}

		inDocument.add( table );
	}

	/**
	 * Returns a centered cell in the 9-point bold table-header font.
	 */
	protected PdfPCell createTableHeaderCell( String content )
	{
		Phrase p = new Phrase( content, tableheader );
		PdfPCell cell = new PdfPCell( p );
		cell.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		cell.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
		return cell;
	}

	/**
	 * Returns a centered cell in the 8-point normal font. Callers pass raw field values here,
	 * including possibly null ones.
	 */
	protected PdfPCell createTableCell( String content )
	{
		Phrase p = new Phrase( content, normal );
		PdfPCell cell = new PdfPCell( p );
		cell.setVerticalAlignment( PdfPCell.ALIGN_MIDDLE );
		cell.setHorizontalAlignment( PdfPCell.ALIGN_CENTER );
		return cell;
	}

	/**
	 * Adds a single empty cell, used to skip one column.
	 */
	protected void addEmptyCell( PdfPTable inTable, boolean inBorder )
	{
		addEmptyCells( inTable, inBorder, 1 );
	}

	/**
	 * Pads a table with blank cells to move later content into the right column. A count of zero
	 * or less adds nothing, and a false border flag makes the padding invisible.
	 */
	protected void addEmptyCells( PdfPTable inTable, boolean inBorder, int inNumber )
	{
		if( inNumber <= 0 )
		{
			return;
		}
		for( int i = 0; i < inNumber; i++ )
		{
			PdfPCell c = new PdfPCell( new Phrase( "" ) );
			if( !inBorder )
			{
				c.setBorder( Rectangle.NO_BORDER );
			}
			inTable.addCell( c );
		}
	}

	/**
	 * Double.parseDouble throws for null as well as for malformed text, and both cases return the
	 * default. For example, "12.5" gives 12.5, while null or "1,5" gives inDefault.
	 */
	protected double toDouble( String inValue, double inDefault )
	{
		try
		{
			return Double.parseDouble( inValue );
		}
		catch( Exception e )
		{
			// Ignore
		}
		return inDefault;
	}

	protected int toInt( String inValue, int inDefault )
	{
		try
		{
			return Integer.parseInt( inValue );
		}
		catch( Exception e )
		{
			// Ignore
		}
		return inDefault;
	}

	/**
	 * Rejects a null path, any path containing "..", and any path not ending in ".pdf"
	 * (case-insensitive). For example, "/out/list.PDF" passes but "/out/../list.pdf" and
	 * "/out/list.txt" throw IllegalArgumentException.
	 */
	private void checkOutputPath( String inPath )
	{
		if( inPath == null || inPath.contains( ".." ) || !inPath.toLowerCase().endsWith( ".pdf" ) )
		{
			throw new IllegalArgumentException( "Output must be a PDF file path" );
		}
	}
}
