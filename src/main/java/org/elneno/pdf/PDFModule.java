/*
 * Serves web-request actions for PDF assets. It fills PDF templates or renders HTML into PDF
 * files, pulls metadata and full text, and extracts per-page text through Docling into the
 * "pdftext" searcher, where records are keyed by assetid and pagenumber. It rebuilds the PDF
 * outline as a "pdfbookmark" category tree whose root id is stored on the asset as
 * pdfbookmarkroot, and caches nearest-bookmark lookups in the "bookmarks" cache, which
 * clearBookmarks flushes. It also keeps per-user page lists, fires paging frame events, and
 * computes embeddings and vector search over "framememory" records. Bookmark extraction runs
 * before page text in processPdfs, and page-text extraction calls extractData first when the
 * asset's page count reads as 0.
 */
package org.elneno.pdf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.itextpdf.text.Document;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.pdfparser.PDFParser;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.text.PDFTextStripper;
import org.dom4j.Element;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.Category;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.Parse;
import org.entermediadb.asset.scanner.PdfParser;
import org.entermediadb.elasticsearch.categories.ElasticCategorySearcher;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.openedit.Data;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.generators.Output;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.ListHitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.repository.filesystem.FileItem;
import org.openedit.users.User;
import org.openedit.util.FileUtils;
import org.openedit.util.OutputFiller;
import org.openedit.util.PathUtilities;
import org.openedit.util.RequestUtils;
import org.openedit.util.URLUtilities;
import org.openedit.util.XmlUtil;
import org.elneno.ai.SemanticCrawler;
import org.elneno.ai.SessionChunker;
import org.elneno.fsm.FrameManager;
import org.elneno.llm.LLMManager;
import org.elneno.testbench.Question;
import org.elneno.testbench.TestBench;
import org.elneno.testbench.modules.BaseTestingModule;

/**
 * Action module whose public methods each take a WebPageRequest, read their inputs from request
 * values and publish results as page values.
 */
public class PDFModule extends BaseTestingModule {
	/**
	 * Injected through setRequestUtils; generatePDF needs it to build the nested request that
	 * renders the map file.
	 */
	protected RequestUtils fieldRequestUtils;
	/**
	 * A single filler shared by every call on this module; extractData uses it to copy extracted
	 * text into fulltext.txt.
	 */
	OutputFiller filler = new OutputFiller();
	private static final Log log = LogFactory.getLog(PDFModule.class);

	public RequestUtils getRequestUtils() {
		return fieldRequestUtils;
	}

	public void setRequestUtils(RequestUtils inRequestUtils) {
		fieldRequestUtils = inRequestUtils;
	}

	/**
	 * Builds a QRUtil on the same root and page manager as this module and exposes it to templates
	 * as "pdftool".
	 */
	public void loadPdfUtil(WebPageRequest inReq) {
		QRUtil pdf = new QRUtil();
		pdf.setRoot(getRoot());
		pdf.setPageManager(getPageManager());
		inReq.putPageValue("pdftool", pdf);
	}

	/**
	 * Fills a PDF template with values from an XML map and streams the result straight to the
	 * response. The map is either an Element already placed in "xmlmap" or is produced by
	 * rendering the mapfile page into memory and parsing it as XML.
	 */
	public void generatePDF(WebPageRequest inReq) throws Exception {

		PdfUtil pdf = new PdfUtil();
		XmlUtil util = new XmlUtil();
		pdf.setRoot(getRoot());
		pdf.setPageManager(getPageManager());

		// The language selects the localized value of the page properties inputpdf and mapfile,
		// falling back to the request locale.
		String language = inReq.findValue("language");
		if (language == null) {
			language = inReq.getLocale();
		}

		// Boolean.parseBoolean gives false for null, so a missing flatten or lock value means
		// neither is applied.
		boolean flatten = Boolean.parseBoolean(inReq.findValue("flatten"));
		boolean lock = Boolean.parseBoolean(inReq.findValue("lock"));
		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten(flatten);
		instructions.setLock(lock);

		// actionpath names the page the nested request is built for; without it the current URL is
		// used.
		String path = inReq.findValue("actionpath");
		if (path == null) {
			path = inReq.getPathUrl();

		}

		Element root = (Element) inReq.getPageValue("xmlmap");

		// The localized inputpdf page property wins; only when that page is null or absent is the
		// request value inputpdf tried.
		String inputfile = inReq.getPage().getProperty("inputpdf", language);
		Page page = getPageManager().getPage(inputfile);
		if (page == null || !page.exists()) {
			inputfile = inReq.findValue("inputpdf");
			page = getPageManager().getPage(inputfile);
		}
		// Rendering is skipped when a caller already supplied the map element.
		if (root == null) {

			String mapfile = inReq.getPage().getProperty("mapfile", language);
			User user = inReq.getUser();
			URLUtilities urlUtil = (URLUtilities) inReq.getPageValue("url_util");
			// The nested request shares the caller's servlet request, response, user and URL
			// helper but targets the action path, and gets "home" set so the map template can
			// build relative links.
			WebPageRequest req = getRequestUtils().createPageRequest(getPageManager().getPage(path), inReq.getRequest(), inReq.getResponse(), inReq.getUser(), (URLUtilities) inReq.getPageValue("url_util"));
			req.putProtectedPageValue("home", urlUtil.relativeHomePrefix());
			user = req.getUser();

			ByteArrayOutputStream scapture = new ByteArrayOutputStream();
			Writer capture = null;
			// The template PDF's character encoding is used both for writing the rendered map and
			// for parsing it back, so the bytes decode the same way they were written.
			capture = new OutputStreamWriter(scapture, page.getCharacterEncoding());

			Output out = new Output(capture, scapture);
			Page map = getPageManager().getPage(mapfile);
			map.generate(req, out);

			String output = scapture.toString();
			// The raw captured bytes are parsed rather than the string, so the XML reader applies
			// the declared encoding.
			ByteArrayInputStream in = new ByteArrayInputStream(scapture.toByteArray());

			root = util.getXml(in, page.getCharacterEncoding());

		}

		pdf.generatePDF(page.getInputStream(), inReq.getOutputStream(), root, instructions);

	}

	/**
	 * Renders the inputfile page into memory as HTML, converts it to a PDF file on disk with iText
	 * XMLWorker, styled by the cssfile page, and writes it to the path given by "output". The path
	 * is published as the "output" page value and is optionally redirected to.
	 */
	public void htmlToPdf(WebPageRequest inReq) throws Exception {
		XmlUtil util = new XmlUtil();
		String language = inReq.findValue("language");
		if (language == null) {
			language = inReq.getLocale();
		}

		boolean flatten = Boolean.parseBoolean(inReq.findValue("flatten"));
		boolean lock = Boolean.parseBoolean(inReq.findValue("lock"));
		PDFInstructions instructions = new PDFInstructions();
		instructions.setFlatten(flatten);
		instructions.setLock(lock);

		String path = inReq.findValue("actionpath");
		if (path == null) {
			path = inReq.getPathUrl();

		}

		String inputfile = inReq.getPage().getProperty("inputfile", language);
		Page page = getPageManager().getPage(inputfile);
		String cssfile = inReq.getPage().getProperty("cssfile", language);
		Page csspage = getPageManager().getPage(cssfile);

		User user = inReq.getUser();
		URLUtilities urlUtil = (URLUtilities) inReq.getPageValue("url_util");

		ByteArrayOutputStream scapture = new ByteArrayOutputStream();
		Writer capture = null;
		capture = new OutputStreamWriter(scapture, page.getCharacterEncoding());

		Output out = new Output(capture, scapture);
		page.generate(inReq, out);

		String output = scapture.toString();
		ByteArrayInputStream in = new ByteArrayInputStream(scapture.toByteArray());

		// The request parameter takes priority; findValue is consulted only when no parameter was
		// sent.
		String outputfilename = inReq.getRequestParameter("output");
		if (outputfilename == null) {
			outputfilename = inReq.findValue("output");
		}
		// A path is rejected when any segment is ".." or it lacks a ".pdf" ending in any letter
		// case; "/out/../x.pdf" is rejected, "/out/Report.PDF" passes. A null name is not checked
		// here.
		if (outputfilename != null && (hasParentSegment(outputfilename) || !outputfilename.toLowerCase().endsWith(".pdf"))) {
			throw new OpenEditException("Invalid output path: " + outputfilename);
		}
		
		Page outputfile = getPageManager().getPage(outputfilename);
		// The parent folder is created on disk first, because FileOutputStream fails when the
		// directory is missing.
		Page folder = getPageManager().getPage(outputfile.getParentPath());
		File file = new File(folder.getContentItem().getAbsolutePath());
		file.mkdirs();

		Document document = new Document();

		// The writer must be bound to the document before open(); close() at the end finishes the
		// file.
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(outputfile.getContentItem().getAbsolutePath()));
		document.open();

		// StyleAttrCSSResolver combines inline style attributes with the rules loaded from the css
		// file.
		CSSResolver cssResolver = new StyleAttrCSSResolver();
		CssFile cssFile = XMLWorkerHelper.getCSS(new FileInputStream(csspage.getContentItem().getAbsolutePath()));

		cssResolver.addCss(cssFile);

		HtmlPipelineContext htmlContext = new HtmlPipelineContext(null);
		htmlContext.setTagFactory(Tags.getHtmlTagProcessorFactory());

		// Each pipeline wraps the next: CSS resolution feeds HTML tag processing, which feeds the
		// PDF writer.
		PdfWriterPipeline pdf2 =  new PdfWriterPipeline(document, writer);
		
		HtmlPipeline html = new HtmlPipeline(htmlContext, pdf2);
		CssResolverPipeline css = new CssResolverPipeline(cssResolver, html);

		// The true flag makes XMLWorker treat the input as HTML rather than strict XML.
		XMLWorker worker = new XMLWorker(css, true);

		XMLParser p = new XMLParser(worker);
		p.parse(new StringReader(output));

		document.close();
		
		// Redirect happens only when "redirect" is the text true; the output path is published
		// either way.
		boolean redirect = Boolean.parseBoolean( inReq.findValue("redirect"));
		if( redirect ) {
			inReq.redirect(outputfilename);
		}
		inReq.putPageValue("output", outputfilename);

	}

	/**
	 * Splits on both forward and back slashes and looks for a trimmed ".." segment. "a/ ../b"
	 * yields " .." which trims to ".." and returns true; "a/..b" yields "..b" and returns false.
	 */
	private boolean hasParentSegment(String inPath) {
		for (String part : inPath.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs extractData on the request's asset, reading the original content item first.
	 */
	public void testPDFExtracrtion(WebPageRequest inReq) {
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = getAsset(inReq);
		ContentItem original = archive.getOriginalContent(asset);
		boolean found = extractData(archive, asset);

	}

	/**
	 * Detects the file type from the path extension, falling back to the asset's fileformat when
	 * there is none or it is "data", and records the type as fileformat if unset. Only PDFs are
	 * processed: it returns true after extraction, and false for other types, oversized files or
	 * any exception. Properties are set in memory only; callers such as extractPDFPageText save
	 * the asset.
	 */
	public boolean extractData(MediaArchive inArchive, Asset inAsset) {
		ContentItem inFile = inArchive.getOriginalContent(inAsset);
		String type = PathUtilities.extractPageType(inFile.getPath());
		if (type == null || "data".equals(type.toLowerCase())) {
			type = inAsset.get("fileformat");
		}

		if (type != null) {
			type = type.toLowerCase();
			if (inAsset.get("fileformat") == null) {
				inAsset.setProperty("fileformat", type);
			}
		} else {
			return false;
		}
		if (type.equals("pdf")) {
			PdfParser parser = new PdfParser();
			InputStream in = null;
			try {

				// The default cap is 100,000,000 bytes, overridable by the maxpdfsize catalog
				// setting; a non-numeric setting throws, which the catch below turns into false.
				long maxsize = 100000000;
				String sizeval = inArchive.getCatalogSettingValue("maxpdfsize");
				if (sizeval != null) {
					maxsize = Long.valueOf(sizeval);
				}
				// For example, a 150,000,000-byte file with no setting is skipped before any
				// stream is opened.
				if (inFile.getLength() > maxsize) {
					log.info("PDF was too large to extract metadata. Consider increasing max size: " + sizeval);
					return false;
				}

				in = inFile.getInputStream();

				Parse results = parser.parse(in);
				String fulltext = results.getText();

				if (fulltext != null && fulltext.length() > 0) {
					// The text goes to fulltext.txt under the catalog's asset data folder at the
					// asset's source path; parent folders are made only when the stub is
					// file-backed.
					ContentItem item = getPageManager().getRepository().getStub("/WEB-INF/data/" + inArchive.getCatalogId() + "/assets/" + inAsset.getSourcePath() + "/fulltext.txt");
					if (item instanceof FileItem) {
						(((FileItem) item).getFile()).getParentFile().mkdirs();
					}
					PrintWriter output = new PrintWriter(item.getOutputStream());
					filler.fill(new StringReader(fulltext), output);
					filler.close(output);
					inAsset.setProperty("hasfulltext", "true");

				}

				// Width and height from the parser fill in only when the asset's current value
				// reads as 0, so values set elsewhere are kept.
				if (inAsset.getInt("width") == 0) {
					String val = results.get("width");
					inAsset.setProperty("width", val);
				}
				if (inAsset.getInt("height") == 0) {
					String val = results.get("height");
					inAsset.setProperty("height", val);
				}
				// The page count is always overwritten; extractPDFPageText relies on it to know
				// how many pages to process.
				final String pages = String.valueOf(results.getPages());
				inAsset.setProperty("pages", pages);
				log.info("PDF pages: " + pages);
				// A title is copied only when the asset has none and it is shorter than 300
				// characters.
				if (inAsset.get("assettitle") == null) {
					String title = results.getTitle();
					if (title != null && title.length() < 300) {
						inAsset.setProperty("assettitle", title);
					}
				}
			} catch (Exception ex) {

				log.info("cant process", ex);
				return false;
			} finally {
				FileUtils.safeClose(in);
			}
			return true;
		}

		return false;
	}

	/**
	 * Publishes the asset as "pdf" and searches its pdftext page records, sorted by page number
	 * with 15 hits per result page. It then positions the results on a requested page and finds
	 * that page's nearest bookmark, or steps one result page forward when "increment" is true.
	 */
	public void loadPDF(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		String assetid = inReq.findValue("assetid");
		String pagenumber = inReq.getRequestParameter("pagenumber");
		String searchtext = inReq.findValue("searchtext");

		MediaArchive archive = getMediaArchive(inReq);
		final Asset asset = archive.getAsset(assetid);
		inReq.putPageValue("pdf", asset);

		Searcher pdftextSearcher = archive.getSearcher("pdftext");

		if (asset != null) {

			HitTracker allhits = pdftextSearcher.query().exact("assetid", asset.getId()).named("pdfpages").sort("pagenumber").search(inReq, 15);
			if (allhits.size() == 0) {

				try {
					Executors.newSingleThreadExecutor().execute(new Runnable() {
						@Override
						public void run() {
						}
					});

					allhits = pdftextSearcher.query().exact("assetid", asset.getId()).named("pdfpages").sort("pagenumber").search(inReq, 15);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// A page beyond the number of records sets "outofrange"; otherwise the tracker moves
			// to the result page holding that index. A non-numeric value is logged and ignored.
			if (pagenumber != null) {
				try {
					Integer page = Integer.parseInt(pagenumber);
					if (page > allhits.size()) {
						inReq.putPageValue("outofrange", true);
					} else {
						int location = allhits.getPageForIndexLocation(page);
						allhits.setPage(location);
						inReq.putPageValue("pagenumber", pagenumber);
						Data bookmark = findClosestBookmark(archive, asset, page);
						inReq.putPageValue("bestbookmark", bookmark);
						log.info("Best bookmark was: " + bookmark);
					}
				} catch (NumberFormatException e) {
					log.info("Bad page number detected, ignoring" + pagenumber);
				}
			}

			String increment = inReq.findValue("increment");
			if (Boolean.parseBoolean(increment)) {
				int page = allhits.nextPage();
				allhits.setPage(page);
			}
		}

	}

	/**
	 * Runs the standard field search on the framememory searcher, but only when the request
	 * carries "field" parameters.
	 */
	public void searchPDF(WebPageRequest inReq) throws Exception {
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		Searcher pdftextSearcher = archive.getSearcher("framememory");
		String[] field = inReq.getRequestParameters("field");
		if (field != null) {
			SearchQuery q = pdftextSearcher.addStandardSearchTerms(inReq);
			HitTracker results = pdftextSearcher.cachedSearch(inReq, q);
		}

	}

	/**
	 * Returns the last bookmark at or before inPage, scanning the bookmarks in ascending page
	 * order. With bookmarks on pages 1, 5 and 9, page 7 gives 5 and page 5 gives 5. A page before
	 * the first bookmark gives the first bookmark. Returns null when the asset has no bookmarks,
	 * and caches each answer under asset id plus page, so asset "abc" and page 12 use key "abc12".
	 */
	public Data findClosestBookmark(MediaArchive inArchive, Asset inAsset, Integer inPage) {

		Data bestbookmark = (Data) inArchive.getCacheManager().get("bookmarks", inAsset.getId() + inPage);
		if (bestbookmark != null) {
			return bestbookmark;
		}

		ElasticCategorySearcher searcher = (ElasticCategorySearcher) inArchive.getSearcher("pdfbookmark");
		HitTracker allhits = searcher.query().match("id", "*").exact("assetid", inAsset.getId()).sort("pagenumber").search();
		allhits.enableBulkOperations();
		Data closest = (Data) allhits.first();

		if (closest == null) {
			return null;
		}
		
		// Hits with no page number are passed over; the scan stops once the current choice already
		// reaches inPage or the next hit lies past it.
		for(Iterator iterator = allhits.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
				Integer page = (Integer)hit.getValue("pagenumber");
				if (page == null) {
					continue;
				}
				Integer current = (Integer)closest.getValue("pagenumber");
				if (current >= inPage) {
					break;
				}
				Integer next = (Integer)hit.getValue("pagenumber");
				if (next.intValue() > inPage) {
					//This is the last one
					break;
				}
				closest = hit;
				log.info("Set closest to " + closest.get("pagenumber"));
			}

		// The cached entry stays until clearBookmarks flushes the "bookmarks" cache.
		inArchive.getCacheManager().put("bookmarks", inAsset.getId() + inPage, closest);

		return closest;
	}

	/**
	 * Builds one level of the bookmark tree as JSON nodes with id, text, li_attr.pagenumber, state
	 * and children keys. An id of null or "#" asks for the asset's root; any other id loads that
	 * category. When no root is found, bookmarks are extracted from the PDF and the root is looked
	 * up again.
	 */
	public void loadBookmarkJson(WebPageRequest inReq) throws Exception {
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = archive.getAsset(assetid);
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) archive.getSearcher("pdfbookmark");
		searcher.setSort("pagenumber");
		String catid = inReq.getRequestParameter("id");
		log.info("Loading json" + catid);
		Category bookroot = null;
		if (catid == null || "#".equals(catid)) {
			String bookmarkroot = asset.get("pdfbookmarkroot");

			if (bookmarkroot != null) {
				bookroot = searcher.getCategory(bookmarkroot);
			}

		} else {
			bookroot = (Category) searcher.query().match("id", catid).searchOne();
		}
		if (bookroot == null) {
			extractBookmarks(inReq);
			String bookmarkroot = asset.get("pdfbookmarkroot");
			if (bookmarkroot != null) {
				bookroot = searcher.getCategory(bookmarkroot);
			}
		}
		String pagenumber = inReq.findValue("pagenumber");
		JSONObject root = new JSONObject();
		root.put("id", bookroot.getId());
		root.put("text", bookroot.getName());

		JSONObject attrib = new JSONObject();
		attrib.put("pagenumber", bookroot.get("pagenumber"));
		root.put("li_attr", attrib);

		// With a page number, the nearest bookmark is chosen, or the root when none exists. Nodes
		// that contain it are marked opened, and the node that is it is also marked selected.
		Data bookmark = null;
		if (pagenumber != null) {

			Integer page = Integer.parseInt(pagenumber);
			bookmark = findClosestBookmark(archive, asset, page);
			if (bookmark == null) {
				bookmark = bookroot;
			}
			inReq.putPageValue("bestbookmark", bookmark);
			log.info("Best bookmark was: " + bookmark);
			Category cat = searcher.getCategory(bookmark.getId());

			JSONObject state = new JSONObject();
			if (bookroot.isAncestorOf(cat)) {
				state.put("opened", true);
			} else {
				state.put("opened", false);
			}
			if (bookroot.getId().equals(cat.getId())) {
				state.put("opened", true);
				state.put("selected", true);
			}
			root.put("state", state);
		}

		// The true flag is replaced right away by the array. Each child gets children true only
		// when it has children of its own, so deeper levels are fetched later by id.
		if (bookroot.hasChildren()) {
			root.put("children", true);

			JSONArray children = new JSONArray();
			root.put("children", children);
			for (Iterator iterator = bookroot.getChildren().iterator(); iterator.hasNext();) {
				Category child = (Category) iterator.next();
				JSONObject data = new JSONObject();
				data.put("id", child.getId());
				data.put("text", child.getName());
				if (child.hasChildren()) {
					data.put("children", true);
				}

				// The same opened and selected rule is applied to each child against the nearest
				// bookmark.
				if (pagenumber != null) {
					Integer page = Integer.parseInt(pagenumber);
					Category cat = searcher.getCategory(bookmark.getId());

					JSONObject state = new JSONObject();
					if (child.isAncestorOf(cat)) {
						state.put("opened", true);
					} else {
						state.put("opened", false);
					}
					if (child.getId().equals(cat.getId())) {
						state.put("opened", true);
						state.put("selected", true);
					}
					data.put("state", state);
				}

				JSONObject attribs = new JSONObject();
				attribs.put("pagenumber", child.get("pagenumber"));
				data.put("li_attr", attribs);

				children.add(data);
			}
		}

		inReq.putPageValue("json", root.toJSONString());
	}

	/**
	 * Entry point that extracts per-page text for the requested asset; "force" true re-extracts
	 * pages that already have records.
	 */
	public void extractPDFPageText(WebPageRequest inReq) throws Exception {
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);
		Asset asset = archive.getAsset(assetid);
		boolean force = Boolean.parseBoolean(inReq.findValue("force"));
		extractPDFPageText(bench, asset, force);
	}

	/**
	 * Points a SemanticCrawler at the extractsemantics function JSON and query HTML under the
	 * application's frames/assets/functions folder, then runs it on the asset with the loaded
	 * model.
	 */
	public void extractSemantics(WebPageRequest inReq) throws Exception {
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);
		Asset asset = archive.getAsset(assetid);
		boolean force = Boolean.parseBoolean(inReq.findValue("force"));

		SemanticCrawler extractor = new SemanticCrawler();
		Page page = bench.getPageManager().getPage(bench.getApplicationId() + "/frames/assets/functions/extractsemantics.json");
		Page query = bench.getPageManager().getPage(bench.getApplicationId() + "/frames/assets/functions/extractsemantics.html");
		extractor.setFunction(page);
		extractor.setQuery(query.getPath());
		Data model = loadModel(inReq);
		extractor.extractSemantics(bench, asset, model);

	}
	
	 
	/**
	 * Builds frame memory for the request's asset through SessionChunker, passing true as its
	 * flag.
	 */
	public void createFrameMemory(WebPageRequest inReq) throws Exception {
		Asset asset = getAsset(inReq);
		TestBench bench = getTestBench(inReq);

		SessionChunker chunker = new SessionChunker();
		chunker.build(bench, asset, true);
		
		
	}

	/**
	 * Makes sure the page count is known, running extractData when it reads as 0, then runs
	 * Docling on pages 1 to pages. Pages that already have a pdftext record are skipped unless
	 * force is set. With 3 pages, records for 1 and 3, and force false, only page 2 is extracted.
	 * Per-page failures are logged and the loop goes on; the asset is then flagged
	 * pdftextextracted and saved.
	 */
	protected void extractPDFPageText(TestBench inBench, Asset asset, boolean force) throws Exception {
		MediaArchive archive = inBench.getMediaArchive();
		Searcher pdftextSearcher = archive.getSearcher("pdftext");
		int pages = asset.getInt("pages");
		if (pages == 0) {
			extractData(inBench.getMediaArchive(), asset);
		}
		pages = asset.getInt("pages");
		// Zero pages after extractData means it failed or the file is not a PDF; the asset is left
		// unflagged, so processPdfs will try it again.
		if (pages == 0) {
			log.warn("Asset " + asset.getId() + " has 0 pages listed. Skipping Docling extraction.");
			return;
		}
		PdfUtil pdfUtil = new PdfUtil();

		for (int i = 1; i <= pages; i++) {
			Data current = null;

			if (!force) {
				current = pdftextSearcher.query().exact("pagenumber", String.valueOf(i)).exact("assetid", asset.getId()).searchOne();

			}

			if (current == null || force) {
				try {
					pdfUtil.extractPageWithDocling(inBench, asset, i);
				} catch (Exception e) {
					log.error("Docling failed for asset " + asset.getId() + " page " + i, e);
				}
			}

		}

		asset.setValue("pdftextextracted", true);
		archive.saveAsset(asset);

	}

	/**
	 * Applies the request's JSON body to the pdftext record for the given asset and page, and
	 * publishes it as "pagesummary". When the frame manager finds a "chapterstart" event in those
	 * arguments, the page is marked as a chapter start with its chapter name. The record is saved
	 * once, after both updates.
	 */
	public void savePageSummary(WebPageRequest inReq) {

		Asset asset = getAsset(inReq);
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = bench.getMediaArchive();
		FrameManager fm = bench.getFrameManager();

		String pagenumber = inReq.findValue("pagenumber");

		Searcher pdftextSearcher = archive.getSearcher("pdftext");
		HitTracker pages = pdftextSearcher.query().exact("assetid", asset.getId()).search();
		int pagecount = pages.size();

		Data page = pdftextSearcher.query().exact("pagenumber", pagenumber).exact("assetid", asset.getId()).searchOne();

		JSONObject args = (JSONObject) inReq.getJsonRequest();
		inReq.putPageValue("args", args);

		pdftextSearcher.updateData(page, args);
		inReq.putPageValue("pagesummary", page);

		Map chapterEvent = fm.getEvent("chapterstart", args);
		if (chapterEvent != null) {
			page.setValue("chapterstart", true);
			Object chapter = chapterEvent.get("chaptername");
			if (chapter != null) {
				page.setValue("chaptername", chapter.toString());
			}
		}
		pdftextSearcher.saveData(page, null);

	}

	/**
	 * Deletes every pdftext record of the asset and clears its extracted flag in memory only;
	 * resetPdf saves the asset afterwards.
	 */
	protected void clearPages(Asset asset, Searcher pdftextSearcher) {
		HitTracker all = pdftextSearcher.query().exact("assetid", asset.getId()).search();
		pdftextSearcher.deleteAll(all, null);

		asset.setValue("pdftextextracted", false);
	}

	/**
	 * Links each question that has a reference to the first pdftext record whose description
	 * starts with that reference, storing the record id in the question's pdftext field. The
	 * number linked is published as "count".
	 */
	public void autoLinkQuestions(WebPageRequest inReq) throws Exception {
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		final TestBench tb = getTestBench(inReq);
		Searcher pdftextSearcher = archive.getSearcher("pdftext");
		Searcher questionsearcher = archive.getSearcher("question");

		int count = 0;

		HitTracker tolink = questionsearcher.query().exists("reference").search();

		for (Iterator iterator = tolink.iterator(); iterator.hasNext();) {
			Data question = (Data) iterator.next();
			String reference = question.get("reference");
			Data pagewithtext = (Data) pdftextSearcher.query().startsWith("description", reference).searchOne();
			if (pagewithtext != null) {
				Question real = tb.getQuestion(question.getId());
				real.setValue("pdftext", pagewithtext.getId());
				questionsearcher.saveData(real);
				count++;
			}
		}
		ArrayList datatosave = new ArrayList();

		inReq.putPageValue("count", count);

		pdftextSearcher.saveAllData(datatosave, inReq.getUser());

	}

	/**
	 * Entry point that rebuilds the bookmark tree for the requested asset.
	 */
	public void extractBookmarks(WebPageRequest inReq) throws Exception {
		String assetid = inReq.findValue("assetid");
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);
		Asset asset = archive.getAsset(assetid);
		extractBookmarks(archive, asset);
	}

	/**
	 * Parses the original file with PDFBox and replaces any earlier bookmark tree. It creates a
	 * root category at "documents/<assetid>" named after the asset, stores the root id on the
	 * asset, and walks the outline under it. The nested finally closes the file even when closing
	 * the document throws.
	 */
	private void extractBookmarks(MediaArchive archive, Asset asset) throws IOException, FileNotFoundException, InvalidPasswordException, Exception {
		List allPages = new ArrayList<>();
		ContentItem item = archive.getOriginalContent(asset);
		PDDocument pdDoc = null;

		org.apache.pdfbox.io.RandomAccessFile raf = new org.apache.pdfbox.io.RandomAccessFile(new File(item.getAbsolutePath()), "r");
		try {
		PDFParser parser = new PDFParser(raf);
		parser.parse();
		COSDocument cosDoc = parser.getDocument();
		pdDoc = new PDDocument(cosDoc);

		PDDocumentOutline bookmark = pdDoc.getDocumentCatalog().getDocumentOutline();
		ElasticCategorySearcher searcher = (ElasticCategorySearcher) archive.getSearcher("pdfbookmark");

		clearBookmarks(asset, searcher);

		// For asset "A1" the root path is "documents/A1"; the asset is saved with the root id
		// before the root itself is saved.
		Category bookroot = searcher.createCategoryPath("documents/" + asset.getId());
		bookroot.setName(asset.getName());
		asset.setValue("pdfbookmarkroot", bookroot.getId());
		archive.saveAsset(asset);
		bookroot.setValue("assetid", asset.getId());
		bookroot.setValue("isroot", true);
		searcher.saveData(bookroot);

		// A PDF without an outline keeps only the root category.
		if (bookmark != null) {
			printBookmark(asset, searcher, bookroot, pdDoc, bookmark, "");
		}
		} finally {
			try {
				if (pdDoc != null) {
					pdDoc.close();
				}
			} finally {
				raf.close();
			}
		}
	}

	/**
	 * Deletes the asset's whole bookmark tree, clears the root id in memory and flushes the
	 * "bookmarks" cache so findClosestBookmark cannot return deleted entries. If the stored id no
	 * longer resolves, it returns without clearing the field.
	 */
	protected void clearBookmarks(Asset asset, ElasticCategorySearcher searcher) {
		String bookmarkroot = asset.get("pdfbookmarkroot");
		Category bookroot = null;
		if (bookmarkroot != null) {
			bookroot = (Category) searcher.getCategory(bookmarkroot);
			if (bookroot == null) {
				return;
			}
			searcher.deleteCategoryTree(bookroot);
			asset.setValue("pdfbookmarkroot", null);
			searcher.getCacheManager().clear("bookmarks");
		}
	}

	/**
	 * Walks the outline depth-first, adding a child category under root for each item. The target
	 * page comes from the item's destination or from a GoTo action; both explicit pages and named
	 * destinations are resolved, and an action's page overrides the destination's. The indentation
	 * grows by four spaces per level for the console trace.
	 */
	public void printBookmark(Asset inAsset, ElasticCategorySearcher searcher, Category root, PDDocument document, PDOutlineNode bookmark, String indentation) throws Exception {
		PDOutlineItem current = bookmark.getFirstChild();
		while (current != null) {
			Category nextchild = (Category) searcher.createNewData();

			nextchild.setParentCategory(root);
			nextchild.setValue("assetid", inAsset.getId());
			root.addChild(nextchild);
			int destinationpage = -1;

			if (current.getDestination() instanceof PDPageDestination) {
				PDPageDestination pd = (PDPageDestination) current.getDestination();
				// PDFBox page indexes start at 0, so index 0 becomes page 1 here.
				int page = pd.retrievePageNumber() + 1;
				System.out.println(indentation + "Destination page: " + page);
				destinationpage = page;
			} else if (current.getDestination() instanceof PDNamedDestination) {
				PDNamedDestination namedDestination = (PDNamedDestination) current.getDestination();
				// retrieve the page responding to the destination
				PDPageDestination pd = document.getDocumentCatalog().findNamedDestinationPage(namedDestination);
				if (pd != null) {
					int page = pd.retrievePageNumber() + 1;
					System.out.println(indentation + "Destination page: " + page);
					destinationpage = page;
				}
			} else if (current.getDestination() != null) {
				System.out.println(indentation + "Destination class: " + current.getDestination().getClass().getSimpleName());
			}
			if (current.getAction() instanceof PDActionGoTo) {
				PDActionGoTo gta = (PDActionGoTo) current.getAction();
				if (gta.getDestination() instanceof PDPageDestination) {
					PDPageDestination pd = (PDPageDestination) gta.getDestination();
					int page = pd.retrievePageNumber() + 1;
					System.out.println(indentation + "Destination page: " + page);
					destinationpage = page;
				} else if (gta.getDestination() instanceof PDNamedDestination) {
					PDNamedDestination namedDestination = (PDNamedDestination) gta.getDestination();
					// retrieve the page responding to the destination
					PDPageDestination pd = document.getDocumentCatalog().findNamedDestinationPage(namedDestination);
					if (pd != null) {
						int page = pd.retrievePageNumber() + 1;
						System.out.println(indentation + "Destination page: " + page);
						destinationpage = page;
					}
				} else {
					System.out.println(indentation + "Destination class: " + gta.getDestination().getClass().getSimpleName());
				}
			} else if (current.getAction() != null) {
				System.out.println(indentation + "Action class: " + current.getAction().getClass().getSimpleName());
			}

			// Only items with a resolved page are saved, named by their outline title.
			if (destinationpage != -1) {
				nextchild.setValue("pagenumber", destinationpage);
				nextchild.setName(current.getTitle());
				searcher.saveCategory(nextchild);
			}

			System.out.println(indentation + current.getTitle());
			// The child is passed down even when unsaved, so nested outline items still attach
			// beneath it.
			printBookmark(inAsset, searcher, nextchild, document, current, indentation + "    ");
			current = current.getNextSibling();
		}
	}

	/**
	 * Parses "pagenumber" and adds it to the user's cached page list for the asset.
	 */
	public void addPage(WebPageRequest inReq) {
		Asset asset = getAsset(inReq);
		PdfPageList list = loadPageList(inReq);
		String page = inReq.findValue("pagenumber");
		Integer pn = Integer.parseInt(page);
		list.addPage(pn);
	}

	/**
	 * Keeps a PdfPageList per user and asset under the key "pdfpages" plus asset id, creating it
	 * on first use. Returns null when there is no asset or no "pagestring"; otherwise it applies
	 * the page string and asset and loads the pdftext record for each listed page. It publishes
	 * those records as "pdfpagedata" and the list as "pagelist"; pages without a record are left
	 * out of the data.
	 */
	public PdfPageList loadPageList(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		Asset asset = getAsset(inReq);
		if (asset == null) {
			return null;
		}
		
		String cachekey = "pdfpages" + asset.getId();
		// clearpages=true drops the cached list before the lookup, so a fresh list is created
		// below.
		if (Boolean.parseBoolean(inReq.getRequestParameter("clearpages")))
		{
			bench.removeFromUserCache(inReq.getUser(), cachekey);
		}
		PdfPageList list = (PdfPageList) bench.getFromUserCache(inReq.getUser(), cachekey);
		if (list == null) {
			list = new PdfPageList();
			bench.putUserCache(inReq.getUser(), list, cachekey);
		}
		String current = inReq.findValue("pagestring");
		
		// The new or existing list stays cached even when this early return gives null.
		if (current == null) {

			return null;
		}

		if (current != null) {
			list.setPageString(current);
			list.setPdf(asset);
		}

		ArrayList datalist = new ArrayList();
		ArrayList values = list.getPages();
		Searcher pdftextSearcher = bench.getSearcher("pdftext");
		for (Iterator iterator = values.iterator(); iterator.hasNext();) {
			Integer val = (Integer) iterator.next();
			Data hit = (Data) pdftextSearcher.query().exact("assetid", asset.getId()).exact("pagenumber", String.valueOf(val)).searchOne();
			if (hit != null) {
				datalist.add(hit);
			}

		}
		inReq.putPageValue("pdfpagedata", datalist);
		
		inReq.putPageValue("pagelist", list);
		return list;
	}

	/**
	 * Parses "pagenumber" and removes it from the user's cached page list.
	 */
	public void removePage(WebPageRequest inReq) {
		Asset asset = getAsset(inReq);
		PdfPageList list = loadPageList(inReq);
		String page = inReq.findValue("pagenumber");
		Integer pn = Integer.parseInt(page);
		list.removePage(pn);
	}

	/**
	 * Returns the text of a single page by setting the stripper's start and end page to the same
	 * 1-based number. Any failure, including parse or file errors, is rethrown as an
	 * OpenEditException.
	 */
	public String getTextForPage(ContentItem inItem, int pagenumber) {
		try {
			PDFTextStripper pdfStripper = null;
			PDDocument pdDoc = null;

			org.apache.pdfbox.io.RandomAccessFile raf = new org.apache.pdfbox.io.RandomAccessFile(new File(inItem.getAbsolutePath()), "r");
			try {
			PDFParser parser = new PDFParser(raf);
			parser.parse();
			pdfStripper = new PDFTextStripper();
			COSDocument cosDoc = parser.getDocument();
			pdDoc = new PDDocument(cosDoc);

			pdfStripper.setStartPage(pagenumber);
			pdfStripper.setEndPage(pagenumber);
			String parsedText = pdfStripper.getText(pdDoc);

			System.out.println(parsedText);

			return parsedText;
			} finally {
				try {
					if (pdDoc != null) {
						pdDoc.close();
					}
				} finally {
					raf.close();
				}
			}

		} catch (Exception e) {
			throw new OpenEditException(e);
		}

	}

	/**
	 * Runs bookmark extraction and then page-text extraction for every PDF asset not yet flagged
	 * pdftextextracted. A failure is stored on the asset as pdferror instead of stopping the loop.
	 */
	public void processPdfs(WebPageRequest inReq) {
		MediaArchive archive = getMediaArchive(inReq);
		TestBench bench = getTestBench(inReq);

		HitTracker pdfs = archive.query("asset").exact("fileformat", "pdf").search();
		for (Iterator iterator = pdfs.iterator(); iterator.hasNext();) {
			Data pdf = (Data) iterator.next();
			boolean extracted = Boolean.parseBoolean(pdf.get("pdftextextracted"));
			if (!extracted) {
				Asset asset = (Asset) archive.getAsset(pdf.getId());
				try {
					extractBookmarks(archive, asset);
					extractPDFPageText(bench, asset, false);
				} catch (Exception e) {
					asset.setValue("pdferror", e.toString());
					archive.saveAsset(asset);
				}
			}

		}

	}
	
	// Stream one page of the pdf in at a time 
	public void getNextPage(WebPageRequest inReq) throws Exception {
		// Advances by one page and fires a frame event: "nextpage" while pages remain, "lastpage"
		// afterwards. The total counts the asset's pdftext records, not its pages field.
		// Pagenumber 4 with 10 records gives current 5, remaining 5 and a "nextpage" for page 5;
		// pagenumber 10 gives 11, which fires "lastpage". A missing pagenumber starts at page 1.
		MediaArchive archive = getMediaArchive(inReq);
	    // The bench comes from the "testbench" page value, so that value must be set before this
	    // action runs.
	    TestBench bench = (TestBench) inReq.getPageValue("testbench");

	    String assetid = inReq.findValue("assetid");
	    String pagenumber = inReq.findValue("pagenumber");

	    if (assetid == null) {
	        throw new OpenEditException("Missing assetid");
	    }

	    int pageNum = 0;
	    if (pagenumber != null) {
	        try {
	            pageNum = Integer.parseInt(pagenumber);
	        } catch (NumberFormatException e) {
	            throw new OpenEditException("Invalid pagenumber: " + pagenumber);
	        }
	    }
	    
	

	    Searcher pdftextSearcher = archive.getSearcher("pdftext");
	    int totalpages = pdftextSearcher.query().exact("assetid", assetid).search().size();

	    int nextPage = pageNum + 1;
	    int remaining = Math.max(totalpages - nextPage, 0);

	    inReq.putPageValue("currentpage", nextPage);
	    inReq.putPageValue("remaining", remaining);
	    inReq.putPageValue("totalpages", totalpages);

	    if (nextPage <= totalpages) {
	        // still more pages to go
	        Map<String, Object> nextEvent = new HashMap<>();
	        nextEvent.put("name", "nextpage");
	        nextEvent.put("assetid", assetid);
	        nextEvent.put("pagenumber", nextPage);

	        bench.fireFrameEvent(inReq, inReq.getUser(), "nextpage", null, "pdf", nextEvent);

	    } else {
	        // we've finished all pages
	        bench.fireFrameEvent(inReq, inReq.getUser(), "lastpage", null, "pdf");
	    }
	}
	
	@SuppressWarnings("deprecation")
	public void buildEmbeddings(WebPageRequest inReq) throws Exception {
		MediaArchive archive = getMediaArchive(inReq);

		Searcher pdftextSearcher = archive.getSearcher("framememory"); 

		HitTracker allhits = pdftextSearcher.query().ignoreEmpty().search();
		
		// call function to get embedding 
		Data model = loadModel(inReq);
		String type = model.get("llmtype");
		if( type == null) {
			type = "gpt";
		}
		LLMManager manager = (LLMManager)archive.getBean(type + "Manager");
		
		// save to metadata 
		ArrayList tosave = new ArrayList();
		for (Iterator iterator = allhits.iterator(); iterator.hasNext();) {
			Data hit = (Data) iterator.next();
			// Each hit is reloaded as a full record so that description and embedding are present.
			hit = (Data) pdftextSearcher.loadData(hit);
			String text = hit.get("description");
			String embedding = hit.get("embedding");
			if( embedding == null) {
				embedding = manager.getEmbedding(text);
				String cleaned = embedding
						.replace("[", "")
						.replace("]", "")
						.replace(",", " ")
						.trim();
				hit.setValue("embedding", cleaned);
				tosave.add(hit);
				// Saves in batches once the list passes 100, so 101 records per flush; the final
				// call saves the remainder.
				if (tosave.size() > 100) {
					pdftextSearcher.saveAllData(tosave, null);
					tosave.clear();
				}
			}
		}
		
		
		pdftextSearcher.saveAllData(tosave, null);
	}

	/**
	 * Deletes the asset's page records and bookmark tree, saves the asset so the cleared flag and
	 * root id persist, and then fires "extractpdf" so extraction starts over.
	 */
	public void resetPdf(WebPageRequest inReq) {
		TestBench bench = getTestBench(inReq);
		String assetid = inReq.findValue("assetid");

		ElasticCategorySearcher searcher = (ElasticCategorySearcher) bench.getSearcher("pdfbookmark");
		MediaArchive archive = getMediaArchive(inReq);
		Asset asset = archive.getAsset(assetid);
		clearPages(asset, archive.getSearcher("pdftext"));
		clearBookmarks(asset, searcher);
		archive.saveAsset(asset);
		archive.fireMediaEvent("extractpdf", inReq.getUser(), asset);
	}
	
	
	/**
	 * Reads the "query" argument from the JSON arguments of the "data" record. It searches
	 * framememory records that have an embedding, sorted by asset and page, and orders them by
	 * vector similarity to the query. The first result's chunktext, its id and the search type are
	 * written back to the record, which is saved in "thought". With no query or no results the
	 * record is left unchanged.
	 */
	public void handleGptSearch(WebPageRequest inReq) throws Exception {
		TestBench bench = getTestBench(inReq);
		MediaArchive archive = getMediaArchive(inReq);
		Searcher pdftextSearcher = archive.getSearcher("framememory");
		Data data = (Data) inReq.getPageValue("data");
		String args = data.get("arguments");
		JsonObject d = (JsonObject) JsonParser.parseString(args);
		// The query is null when the key is absent or holds JSON null, which skips the ranking
		// below.
		String query = (d.has("query") && !d.get("query").isJsonNull()) ? d.get("query").getAsString() : null;
		SearchQuery q = pdftextSearcher.createSearchQuery();
		q.addExact("id", "*");
		q.addSortBy("assetid");
		q.addSortBy("pagenumber");
		q.addExists("embedding");
		HitTracker searchresults = pdftextSearcher.cachedSearch(inReq, q);
		log.info("searchresults " + searchresults);


		if (query != null) {
			List sorted = bench.getBenchAnalytics().sortByVector(searchresults, "embedding", query);
			ListHitTracker sortedtracker = new ListHitTracker(sorted);
			if (!sorted.isEmpty()) {
			Data page = (Data) sortedtracker.get(0);
			data.setValue("functionresponse", page.get("chunktext"));
			data.setValue("functioncomplete", true);
			data.setValue("dataid", page.getId());
	        data.setValue("searchtype", "framememory");
			bench.getMediaArchive().saveData("thought", data);
			}
			

		}

	}
	

}
