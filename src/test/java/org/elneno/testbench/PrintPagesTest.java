/*
 * Exercises the worksheet, print and PDF pages and two transcoders against shop data made once in
 * shop(): customer profiles, a courier charge for Ottawa, Ontario HST, an insurance rate, two
 * suppliers and three products. row() and product() write that data. text() extracts a PDF's text
 * with PDFBox, and printed() requests a print page and reads the PDF it left under
 * /elneno/printouts/. The money figures asserted below follow from these rates, as traced at each
 * check.
 */
package org.elneno.testbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.text.PDFTextStripper;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.BaseTranscoder;
import org.entermediadb.asset.convert.ConvertInstructions;
import org.entermediadb.asset.convert.ConvertResult;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openedit.Data;
import org.openedit.data.BaseData;

/** The worksheet pages under /elneno/worksheets/, the print pages under /elneno/print/ and the transcoders. */
class PrintPagesTest extends BenchPagesTest
{
	static final String SHEETS = "/elneno/worksheets/";
	static Store store;

	/** Ann (logged in) and Bob in Ottawa, where the courier charges up to 20.00; brie and edam are sold by weight. */
	@BeforeAll
	static void shop() throws Exception
	{
		// The Store bean of the elneno/system catalog; product() and the order checks go through
		// it.
		store = (Store) site.fieldStack.getWebServer().getModuleManager().getBean("elneno/system", "store");
		row("userprofile", "ann", "business=Curds and Whey", "primarycontact=Ann Lee", "phone=555-0101", "address1=1 Curd Lane", "city=Ottawa", "state_province=ON", "shippingmethod=courier");
		row("userprofile", "bob", "business=Bob's Deli", "city=Ottawa", "state_province=ON");
		row("shippingcharge", "ottawa", "city=Ottawa", "method=courier", "price=20");
		row("taxrate", "hst", "name=HST", "state=ON", "rate=0.13");
		row("testbenchsetting", "default", "shippinginsurancepercent=0.02");
		Data alpine = row("supplier", "alpine", "name=Alpine Dairy");
		// One day ahead of now. The date is set after row() because row() only takes text values,
		// so the row is saved a second time.
		alpine.setValue("openuntildate", new Date(System.currentTimeMillis() + 86400000L));
		site.searcher("supplier").saveData(alpine);
		row("supplier", "coast", "name=Coast Creamery", "alwaysopen=true");
		product("brie", "price=12.00", "weight=1.5", "soldbyweight=true", "suppliername=alpine");
		product("edam", "price=8.00", "weight=2", "soldbyweight=true", "suppliername=alpine");
		product("cheddar", "price=10.00", "shipweight=0.5", "istaxed=true", "suppliername=coast");
	}

	/**
	 * Fetches the row by id or creates it, so a second call updates instead of duplicating. Each
	 * value is split at its first '=', so "rate=0.13" sets rate to 0.13, and a value with no '='
	 * makes substring throw.
	 */
	static Data row(String inType, String inId, String... inValues)
	{
		Data row = (Data) site.searcher(inType).searchById(inId);
		if (row == null)
		{
			row = site.searcher(inType).createNewData();
			row.setId(inId);
		}
		for (String value : inValues)
		{
			row.setValue(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
		}
		site.searcher(inType).saveData(row);
		return row;
	}

	static void product(String inId, String... inValues)
	{
		// Always a new product; its name is the id with the first letter capitalised, so brie is
		// listed as Brie.
		Product product = (Product) store.getProductSearcher().createNewData();
		product.setId(inId);
		product.setName(inId.substring(0, 1).toUpperCase() + inId.substring(1));
		for (String value : inValues)
		{
			product.setValue(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
		}
		store.getProductSearcher().saveData(product);
	}

	static String text(byte[] inPdf) throws Exception
	{
		try (PDDocument document = PDDocument.load(inPdf))
		{
			return new PDFTextStripper().getText(document);
		}
	}

	/** The text of the PDF that the print page (which redirects to it) wrote under /elneno/printouts/. */
	static String printed(String inPage, String inPdf) throws Exception
	{
		// The page's own response is ignored; only the PDF at the fixed name is read, so each call
		// reads what its request just wrote.
		site.get("/elneno/print/" + inPage);
		return text(Files.readAllBytes(site.webapp().resolve("elneno/printouts/" + inPdf)));
	}

	@Test
	void worksheetsTakeOrdersMailThemAndListTheirItems() throws Exception
	{
		// brie: 2 wheels of 1.5 kg at 12.00 a kilo; shipping (1000 - 76) / 1000 * 20; HST on the cheddar
		String page = site.get(SHEETS + "editorder.html?orderid=cart1&productid=brie&brie.quantity=2&productid=cheddar&cheddar.quantity=4");
		// Brie is sold by weight: 2 wheels × 1.5 kg give weight 3.000, priced per kilo, so 3 ×
		// 12.00 = 36.00.
		assertTrue(page.contains("item brie quantity 2.0 weight 3.000 shipweight 3.000 price $12.00 subtotal 36.00 status"), page);
		// 76.00 is 36.00 for brie plus 40.00 for four cheddars. Only cheddar is taxed, 13% of
		// 40.00 = 5.20, so the total is 76.00 + 18.48 + 5.20 = 99.68.
		assertTrue(page.contains("subtotal $76.00 shipping $18.48 total $99.68"), page);

		// With no orderfor, the order goes to the logged-in Ann: the cart's items move into her
		// worksheet and the cart is emptied, as checked below.
		page = site.get(SHEETS + "submit.html?orderid=cart1&emailsubject=Order+cart1");
		assertTrue(page.startsWith("emailsent: true\norder customer-worksheet-ann for ann"), page);
		// Cheddar has a shipweight of 0.5, so four of them ship as 2.000.
		assertTrue(page.contains("item cheddar quantity 4.0 weight 4.000 shipweight 2.000 price $10.00 subtotal 40.00 status submitted"), page);
		assertTrue(store.getOrder("cart1").getItems().isEmpty());
		assertTrue(GroupPagesTest.mailTo("ann@example.com", "Order cart1").get("body").contains("worksheet customer-worksheet-ann:\nBrie: 2.0\nCheddar: 4.0"));

		assertTrue(site.get(SHEETS + "index.html").contains("worksheet customer-worksheet-ann for ann\n<input type=\"hidden\" name=\"orderid\" value=\"customer-worksheet-ann\"/>"
				+ "<input type=\"hidden\" name=\"output\" value=\"/elneno/orderexports/customer-worksheet-ann.pdf\"/>"));
		// email.html mails the order's invoice, built at the given output path, to the customer's
		// address.
		assertEquals("invoice of customer-worksheet-ann sent to ann@example.com",
				site.post(SHEETS + "email.html", "orderid=customer-worksheet-ann", "output=/elneno/orderexports/customer-worksheet-ann.pdf").trim());
		Data invoice = GroupPagesTest.mailTo("ann@example.com", "Your invoice customer-worksheet-ann");
		// The mail row keeps attachment file paths in a list; the first is the invoice PDF.
		String pdf = text(Files.readAllBytes(Path.of((String) ((List) invoice.getValue("attachments")).get(0))));
		assertTrue(pdf.contains("brie Brie 2.000 3.000 kg $12.00 $36.00\ncheddar Cheddar 4.000 4.000 $10.00 $40.00\nSubtotal $76.00"), pdf);

		page = site.get(SHEETS + "activeitems.html?sort=quantity&order=Down");
		// Sorting by quantity with order=Down puts cheddar, 4, before brie, 2.
		assertTrue(page.startsWith("item cheddar quantity 4.0 from customer-worksheet-ann status submitted\nitem brie quantity 2.0"), page);
		// The listing ends with a CSV export whose rows end in carriage return and line feed;
		// columns with no value stay empty.
		assertTrue(page.contains("total: $76.00\nProduct ID,Product Name,Format,Quantity,Price,Total Price,Date Ordered,Ship Date,Lead Time,Status\r\n"
				+ "cheddar,Cheddar,,4.0,$10.00,$40.00,,,,submitted\r\n"), page);
		page = site.get(SHEETS + "opensuppliers.html");
		assertTrue(page.startsWith("supplier alpine Alpine Dairy open until 20"), page);
		Product edam = store.getProduct("edam");
		// Edam's own open-until date is moved one day of milliseconds into the past.
		edam.setValue("openuntildate", new Date(System.currentTimeMillis() - 86400000L));
		store.getProductSearcher().saveData(edam);
		// the products and suppliers, with their dates, are read from the data files
		((BaseElasticSearcher) store.getProductSearcher()).clearIndex();
		((BaseElasticSearcher) site.searcher("supplier")).clearIndex();
		page = site.get(SHEETS + "openproducts.html");
		// Brie alone on the alpine line shows that edam, now past its date, is left out; cheddar
		// appears under the always-open coast supplier.
		assertTrue(page.contains("supplier alpine: brie\n") && page.contains("supplier coast: cheddar"), page);

		// the script weighs and prices the item again for its new quantity
		page = site.get(SHEETS + "updateitem.html?productid=brie&quantity=3");
		// 3 × 1.5 kg = 4.500, and 4.5 × 12.00 = 54.00.
		assertTrue(page.contains("item brie quantity 3.0 weight 4.500 shipweight 4.500 price $12.00 subtotal 54.00"), page);
	}

	@Test
	void worksheetItemsTakeStatusesAndAreShortedMovedAndCopied() throws Exception
	{
		// cart2 holds 3 edam, 3 × 2 kg × 8.00 = 48.00, and 2 cheddar at 10.00 = 20.00, so 68.00 in
		// all.
		site.get(SHEETS + "editorder.html?orderid=cart2&productid=edam&edam.quantity=3&productid=cheddar&cheddar.quantity=2");
		// Bob's cargo coverage is 2% of 68.00; he has no shipping method, so nothing else is charged for shipping
		String page = site.get(SHEETS + "submit.html?orderid=cart2&orderfor=bob&insurance=true");
		// The total adds 13% HST on the taxed cheddar: 68.00 + 1.36 + 2.60 = 71.96.
		assertTrue(page.contains("order customer-worksheet-bob for bob") && page.contains("subtotal $68.00 shipping $1.36 total $71.96"), page);
		// sheet3 becomes a worksheet holding one cheddar, the target of the check further down.
		site.get(SHEETS + "editorder.html?orderid=sheet3&field=worksheet&worksheet.value=true&productid=cheddar&cheddar.quantity=1");

		// Both items on Bob's worksheet become packed, with an empty lead time.
		assertTrue(site.get(SHEETS + "status.html?orderid=customer-worksheet-bob&itemstatus=packed").contains("status packed leadtime \nitem edam quantity 3.0"));
		// sheet3 has no edam, so it is left as it is
		page = site.get(SHEETS + "edititems.html?productid=edam&field=leadtime&leadtime.value=3+days");
		assertTrue(page.contains("item edam quantity 3.0 weight 6.000 shipweight 6.000 price $8.00 subtotal 48.00 status packed leadtime 3 days"), page);
		// Marking alpine's items ordered changes only edam; coast's cheddar stays packed.
		page = site.get(SHEETS + "ordered.html?supplierid=alpine");
		assertTrue(page.contains("item cheddar quantity 2.0 weight 2.000 shipweight 1.000 price $10.00 subtotal 20.00 status packed")
				&& page.contains("item edam quantity 3.0 weight 6.000 shipweight 6.000 price $8.00 subtotal 48.00 status ordered"), page);

		page = site.get(SHEETS + "short.html?orderid=customer-worksheet-bob&productid=cheddar&short=1");
		// Shorting one cheddar leaves one, and the subtotal falls by 10.00 to 58.00.
		assertTrue(page.contains("item cheddar quantity 1.0 weight 1.000 shipweight 0.500 price $10.00 subtotal 10.00") && page.contains("subtotal $58.00"), page);
		// Cheddar is already on sheet3, so the destination is not free; edam is not there.
		assertEquals("destination free: false\nalready there: cheddar", site.get(SHEETS + "check.html?worksheetid=customer-worksheet-bob&orderid=sheet3&itemid=cheddar&itemid=edam").trim());
		// Moving one edam into a new draft order for Bob, dated by newOrderDate, leaves him two, 2
		// × 2 kg × 8.00 = 32.00. The new order id is DRFT plus a generated number, so a regular
		// expression checks it.
		page = site.get(SHEETS + "move.html?worksheetid=customer-worksheet-bob&orderid=new&newOrderDate=2030-01-05&itemid=edam&edam.quantity=1");
		assertTrue(page.contains("item edam quantity 2.0 weight 4.000 shipweight 4.000 price $8.00 subtotal 32.00 status ordered"), page);
		assertTrue(page.matches("(?s).*order DRFT\\d+ for bob ships 2030-01-05\nitem edam quantity 1.0 weight 2.000 shipweight 2.000 price \\$8.00 subtotal 16.00 status ordered.*"), page);
		List<String> history = site.searcher("storeorderhistory").query().exact("source", "customer-worksheet-bob").search().stream()
				.map(row -> ((Data) row).get("action") + " " + ((Data) row).get("product") + " " + ((Data) row).get("quantity")).sorted().toList();
		// The short and the move are both logged against Bob's worksheet as history rows; sorting
		// makes the check independent of their order.
		assertEquals(List.of("move edam 1.0", "short cheddar 1.0"), history);

		// Copying Bob's worksheet as a template puts its remaining items, one cheddar and two
		// edam, into the cart.
		assertEquals("cart item cheddar quantity 1.0\ncart item edam quantity 2.0", site.get(SHEETS + "copytemplate.html?templateId=customer-worksheet-bob").trim());
	}

	@Test
	void printPagesWritePdfsOfProductsSuppliersAndOrders() throws Exception
	{
		// Gouda comes from coast under code G-1, with alpine as alternate supplier under AD-9 at
		// 5.50; listedsize is printed as its size.
		product("gouda", "price=9.00", "purchaseprice=5.00", "suppliername=coast", "suppliercode=G-1", "alternate=alpine", "alternatecode=AD-9", "alternateprice=5.50", "listedsize=4 kg");
		// print1 is a worksheet of six gouda for the logged-in Ann: 6 × 9.00 = 54.00.
		site.get(SHEETS + "editorder.html?orderid=print1&field=worksheet&worksheet.value=true&productid=gouda&gouda.quantity=6");

		assertTrue(printed("pricelist.html", "pricelist.pdf").contains("\ngouda Gouda 4 kg $9.00 No No N/A\n"));
		// The supplier report shows the supplier code, size, ordered quantity 6 and purchase
		// price, then the alternate's name, code and price.
		assertTrue(printed("suppliers.html", "suppliers.pdf").contains("\nG-1 Gouda 4 kg 6 $5.00 Alpine Dairy AD-9 $5.50\n"));
		String report = printed("suppliers.html?printmode=customer", "suppliers.pdf");
		// In customer print mode the alternate supplier columns and their Alt. heading are left
		// out.
		assertTrue(report.contains("\nG-1 Gouda 4 kg 6 $5.00\n") && !report.contains("Alt."), report);

		String invoice = printed("invoice.html?orderid=print1", "invoice.pdf");
		assertTrue(invoice.contains("Ann Lee\n1 Curd Lane\nOttawa ON\n555-0101\n"), invoice);
		// Shipping is (1000 - 54) / 1000 × 20 = 18.92. Gouda is not taxed and no insurance was
		// asked for, so the total is 54.00 + 18.92 = 72.92.
		assertTrue(invoice.contains("gouda Gouda 6.000 6.000 $9.00 $54.00\nSubtotal $54.00\nShipping $18.92\nCargo Coverage $0.00\nHST $0.00\nTotal $72.92"), invoice);
		invoice = printed("invoice.html?orderid=print1&shippingform=true", "invoice.pdf");
		// shippingform=true prints a shipping form naming Ann's courier method and the order's
		// value.
		assertTrue(invoice.contains("Carrier (Shipping Company): Courier at a fixed cost\n") && invoice.contains("Value of Order: $72.92\n"), invoice);

		// fill.pdf is fetched as raw bytes through a separate client from BenchSite.newBrowser,
		// with the name and course as query values and flatten=true; the name must then appear in
		// the PDF's text.
		byte[] form = BenchSite.newBrowser().send(site.request("/elneno/print/fill.pdf?flatten=true&name=Ann+Lee&course=Cheese+making").build(),
				HttpResponse.BodyHandlers.ofByteArray()).body();
		assertTrue(text(form).contains("Ann Lee"), text(form));
		// order.html writes order.pdf into the printouts folder and answers with a message, so the
		// file is read back from disk.
		assertTrue(site.get("/elneno/print/order.html?orderid=print1").startsWith("PDF of order print1 written to"));
		assertTrue(text(Files.readAllBytes(site.webapp().resolve("elneno/printouts/order.pdf"))).contains("gouda Gouda 6.0 54.00"));
	}

	@Test
	void aPdfPageIsItsHtmlPageConverted() throws Exception
	{
		// HttpClient.newHttpClient keeps no cookies, so the requests below carry Ann's entermedia
		// key, URL-encoded, in the query.
		String key = "entermedia.key=" + BenchSite.encode(site.bench().getEnterMediaKey(site.bench().getUserManager().getUser("ann")));
		HttpResponse<byte[]> label = HttpClient.newHttpClient().send(site.request("/elneno/print/pdf/label.pdf?" + key).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("application/pdf", label.headers().firstValue("Content-Type").get());
		// The label's text is Ann's business, street and city with province; the pattern ignores
		// surrounding whitespace.
		assertTrue(text(label.body()).matches("(?s)\\s*Curds and Whey\\s+1 Curd Lane\\s+Ottawa ON\\s*"), text(label.body()));

		// the HTML page is rendered as itself, not as some other page
		Files.writeString(site.webapp().resolve("WEB-INF/base/elneno/print/where.html"), "<html><body><p>$page.path</p></body></html>");
		HttpResponse<byte[]> where = HttpClient.newHttpClient().send(site.request("/elneno/print/pdf/where.pdf?" + key).build(), HttpResponse.BodyHandlers.ofByteArray());
		// $page.path renders as /elneno/print/where.html, so where.pdf was converted from that
		// page.
		assertEquals("/elneno/print/where.html", text(where.body()).trim());
	}

	@Test
	void transcodersRenderAPdfPageAndRunTheirScript() throws Exception
	{
		MediaArchive archive = site.bench().getMediaArchive();
		// The PDF is written straight into the originals folder, so the asset docs/menu.pdf
		// created below points at it.
		Path file = site.webapp().resolve("WEB-INF/data/elneno/system/originals/docs/menu.pdf");
		Files.createDirectories(file.getParent());
		try (PDDocument document = new PDDocument())
		{
			// the second page is two inches by one
			for (PDRectangle size : new PDRectangle[] { PDRectangle.LETTER, new PDRectangle(144, 72) })
			{
				PDPage page = new PDPage(size);
				document.addPage(page);
				try (PDPageContentStream stream = new PDPageContentStream(document, page))
				{
					stream.beginText();
					stream.setFont(PDType1Font.HELVETICA, 10);
					stream.newLineAtOffset(10, 30);
					stream.showText(size == PDRectangle.LETTER ? "Soup of the day" : "Roast lamb");
					stream.endText();
				}
			}
			document.save(file.toFile());
		}
		Asset asset = archive.createAsset("docs/menu.pdf");
		archive.saveAsset(asset);

		ConvertInstructions page = instructions(archive, asset, "page2.jpg");
		// pagenum picks the second page, the one of 144 × 72 points.
		page.setProperty("pagenum", "2");
		ConvertResult result = ((BaseTranscoder) site.fieldStack.getWebServer().getModuleManager().getBean("popplerTranscoder")).convert(page);
		assertTrue(result.isOk() && result.isComplete());
		byte[] jpeg = Files.readAllBytes(Path.of(result.getOutput().getAbsolutePath()));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
		// 144 × 72 points is two inches by one, so 600 × 300 pixels works out to 300 per inch.
		assertEquals("600x300", image.getWidth() + "x" + image.getHeight());
		// a progressive JPEG has a start-of-frame marker 0xFFC2
		assertTrue(new String(jpeg, "ISO-8859-1").contains("\u00ff\u00c2"));

		// The script transcoder runs the script named by the preset, pdftotext.groovy, and the
		// text file it writes must hold the text of both pages.
		ConvertInstructions script = instructions(archive, asset, "menu.txt");
		BaseData preset = new BaseData();
		preset.setValue("script", "pdftotext.groovy");
		script.setConvertPreset(preset);
		result = ((BaseTranscoder) site.fieldStack.getWebServer().getModuleManager().getBean("scriptTranscoder")).convert(script);
		assertTrue(result.isOk());
		String text = Files.readString(Path.of(result.getOutput().getAbsolutePath()));
		assertTrue(text.contains("Soup of the day") && text.contains("Roast lamb"), text);

		// pdftoppm's complaint about a file that is no PDF comes back as the error
		Files.writeString(file, "not a pdf");
		result = ((BaseTranscoder) site.fieldStack.getWebServer().getModuleManager().getBean("popplerTranscoder")).convert(instructions(archive, asset, "page1.jpg"));
		// The same asset now holds plain text, so the poppler conversion fails and its error is
		// returned.
		assertFalse(result.isOk());
		assertTrue(result.getError().contains("Couldn't"), result.getError());
	}

	/** The host's part: the instructions for converting the asset into a file of its generated folder. */
	static ConvertInstructions instructions(MediaArchive inArchive, Asset inAsset, String inOutput)
	{
		// The output goes under generated/ plus the asset's source path, for example
		// /WEB-INF/data/elneno/system/generated/docs/menu.pdf/page2.jpg.
		ConvertInstructions instructions = new ConvertInstructions();
		instructions.setMediaArchive(inArchive);
		instructions.setAsset(inAsset);
		instructions.setOutputPath("/WEB-INF/data/elneno/system/generated/" + inAsset.getSourcePath() + "/" + inOutput);
		return instructions;
	}
}
