/*
 * Checks the report, analytics and preference pages under /elneno/reports/, as well as the order,
 * learning group and pod reports. makeStatements() stores eleven learning statements once for all
 * tests, and order() saves authorized orders of a course product. The list reports first run
 * select.html, whose hitssessionid names the chosen hits for the report page. The figures asserted
 * below are traced from those statements and orders.
 */
package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.util.Date;

import org.elneno.money.Money;
import org.elneno.store.CartItem;
import org.elneno.store.Product;
import org.elneno.store.Store;
import org.elneno.store.orders.Order;
import org.entermediadb.asset.Category;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openedit.Data;

/** The report pages under /elneno/reports/ and the learning analytics, on statements and orders the test makes. */
class ReportPagesTest extends BenchPagesTest
{
	/** Statements of bob and ann scored 0, 10, ... 100, in the class g1 of ann (her searches see them) but the one scored 70, in g2. */
	@BeforeAll
	static void makeStatements() throws Exception
	{
		site.bench().addUserToClass("ann", "g1", "instructor");
		int score = 0;
		// Ann is fourth and eighth in the list, so her statements score 30 and 70; bob has the
		// other nine.
		for (String user : "bob bob bob ann bob bob bob ann bob bob bob".split(" "))
		{
			Data statement = site.searcher("lrsactivities").createNewData();
			statement.setValue("userid", user);
			// Only the statement scored 70 is in g2 and unsuccessful. The five scored under 50 are
			// answered, and the other six are completed.
			statement.setValue("learningGroup", score == 70 ? "g2" : "g1");
			statement.setValue("verbid", score < 50 ? "answered" : "completed");
			statement.setValue("success", score != 70);
			statement.setValue("score", score);
			// Each statement is dated its score in seconds before now, so the one scored 0 is the
			// newest.
			statement.setValue("date", new Date(System.currentTimeMillis() - score * 1000L));
			site.searcher("lrsactivities").saveData(statement);
			score += 10;
		}
	}

	@Test
	void analyticsCountStatementsStreaksTiersQuestionsAndCategories() throws Exception
	{
		Category top = site.category("Top");
		Category below = site.category("Top/Below");
		site.question("multiplechoice", top, "a");
		site.question("multiplechoice", below, "a");
		String page = site.get("/elneno/reports/analytics.html?userid=ann&categoryid=" + top.getId());
		// All eleven statements are counted, while the user count covers only Ann's two.
		assertEquals("11", line(page, "statements"));
		assertEquals("2", line(page, "user statements"));
		assertTrue(page.contains("answered group=g1 success=true score=30 tier=1"), page);
		assertTrue(page.contains("completed group=g2 success=false score=70 tier=2"), page);
		assertEquals("1", line(page, "longest streak"));
		// Two questions lie under Top when its subcategory is included, one of them in Top itself;
		// Top/Below is the one category below it.
		assertEquals("2 exact: 1", line(page, "category questions"));
		assertEquals("1", line(page, "categories below"));
		// Limited to g2, Ann has only the statement scored 70.
		assertEquals("1", line(site.get("/elneno/reports/analytics.html?userid=ann&group=g2"), "user statements"));
	}

	@Test
	void reportsRunAsScriptOrSearchWithAggregations() throws Exception
	{
		assertEquals("lrsactivities", line(site.get("/elneno/reports/report.html?reportid=activity"), "searcher"));
		String page = site.get("/elneno/reports/run.html?reportid=activity");
		assertEquals("11", line(page, "count"));
		// Ann's bucket holds two statements, of which only the one scored 30 succeeded.
		assertTrue(page.contains("{\"doc_count\":2,\"key\":\"ann\",\"succeeded\":{\"doc_count\":1}}"), page);
		page = site.get("/elneno/reports/run.html?reportid=statements");
		// All nine of bob's statements succeeded; of Ann's two, the one scored 70 failed.
		assertTrue(page.contains("bob: 9 statements, 9 succeeded<br>ann: 2 statements, 1 succeeded<br>returned: 11"), page);
		assertTrue(line(site.get("/elneno/reports/aggregations.html?aggregation=activity"), "aggs").startsWith("{\"score\":{\"avg\""));

		page = site.get("/elneno/reports/execute.html?filter=activity&field=verbid&verbid.value=completed");
		// The completed statements counted here are those scored 50, 60, 80, 90 and 100, with the
		// 70 in g2 left out, so the average is 380 / 5 = 76.0.
		assertEquals("5", line(page, "count"));
		assertEquals("76.0", line(page, "average score"));
		page = site.get("/elneno/reports/execute.html");
		assertTrue(page.contains("{\"doc_count\":5,\"key\":\"completed\"}"), page);
	}

	@Test
	void preferencesAreSavedOnTheProfileAndLoaded() throws Exception
	{
		// The first save sends a JSON body instead of form fields. The later form post adds
		// pagesize to the same stored preferences, so both keys come back, with pagesize as the
		// text "20".
		String page = site.send(site.fieldBrowser, site.request("/elneno/reports/savepreferences.html").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"name\":\"Ann\"}"))).body();
		assertEquals("Ann", line(page, "user"), page);
		page = site.post("/elneno/reports/savepreferences.html", "field=pagesize", "pagesize.value=20");
		assertEquals("true", line(page, "saved"));
		assertEquals("{\"name\":\"Ann\",\"pagesize\":\"20\"}", line(site.get("/elneno/reports/preferences.html"), "prefs"));
	}

	/** A saved order of the customer for the class g1 in the learning group, paid as given (a card type, or null for a voucher). */
	static Order order(String inCustomer, String inGroup, String inCardType, String inTotal, boolean inProfitShare)
	{
		// course1 is created on the first call only and listed for class g1; later calls reuse it.
		Store store = (Store) site.bench().getModuleManager().getBean("elneno/system", "store");
		Product course = store.getProduct("course1");
		if (course == null)
		{
			course = (Product) store.getProductSearcher().createNewData();
			course.setId("course1");
			course.setValue("classlist", "g1");
			store.getProductSearcher().saveData(course);
		}
		Order order = (Order) store.getOrderSearcher().createNewData();
		order.setValue("customer", inCustomer);
		order.setValue("learninggroup", inGroup);
		// A null card type stands for a voucher paid with a prepaid code, with no card type
		// stored.
		order.setValue("paymentmethod", inCardType == null ? "prepaidcode" : "creditcard");
		order.setValue("cardtype", inCardType);
		order.setValue("hasprofitshare", String.valueOf(inProfitShare));
		order.setOrderState(store.getOrderState("authorized"));
		CartItem item = new CartItem();
		item.setProduct(course);
		item.setQuantity(1);
		order.addItem(item);
		order.setTotalPrice(new Money(inTotal));
		store.saveOrder(order);
		return order;
	}

	@Test
	void orderReportsGroupTheSelectedOrdersByPaymentMethodWithTotals() throws Exception
	{
		String visa = order("bob", "g9", "visa", "25.00", true).getId();
		order("ann", "g9", "mastercard", "40.00", false);
		order("bob", "g9", null, "10.00", false);
		order("bob", "g8", "visa", "5.00", true);
		// Only the three g9 orders are selected; the g8 order stays out of the totals below.
		String selected = line(site.get("/elneno/reports/select.html?searchtype=storeOrder&field=learninggroup&learninggroup.value=g9"), "hitssessionid");
		String page = site.get("/elneno/reports/orders.html?hitssessionid=" + BenchSite.encode(selected));
		// The page prints its reports one after another, so each report is cut out between its own
		// heading and the next one.
		String financial = page.substring(page.indexOf("report: financial"), page.indexOf("report: profit"));
		assertTrue(financial.contains("group: Visa Payments count=1 refund=false voucher=false\norder: " + visa + " ["), financial);
		assertTrue(financial.contains("total=$25.00 owing=[$0.00]\ngroup total: $25.00\ngroup: Visa Refunds count=1 refund=true"), financial);
		assertTrue(financial.contains("group: Voucher Payments count=1 refund=false voucher=true"), financial);
		// 25.00 + 40.00 + 10.00 = 75.00 for the three selected orders.
		assertTrue(financial.contains("total: $75.00 orders=6"), financial);
		assertTrue(page.contains("report: profit\ngroup: Visa Payments count=1"), page);
		// Among the selected orders, only the Visa order of 25.00 has a profit share.
		assertTrue(page.contains("total: $25.00 orders=2\nreport: participants"), page);
		String international = page.substring(page.indexOf("report: internationalParticipants"), page.indexOf("report: revenueTypes"));
		assertTrue(international.contains("group: Voucher Payments count=1 refund=false voucher=true"), international);
	}

	@Test
	void learningGroupAndPodReportsListStudentsInstructorsAndTotals() throws Exception
	{
		Data group = site.searcher("learningGroup").createNewData();
		group.setId("g1");
		group.setName("Group One");
		site.searcher("learningGroup").saveData(group);
		site.bench().addUserToClass("bob", "g1", "student");
		site.bench().addUserToClass("ann", "g1", "instructor");
		order("bob", "g1", "visa", "25.00", false);
		String selected = line(site.get("/elneno/reports/select.html?searchtype=learningGroup&field=id&id.value=g1"), "hitssessionid");
		String page = site.get("/elneno/reports/learninggroups.html?hitssessionid=" + BenchSite.encode(selected));
		// Both members of g1 are counted, including the instructor Ann among the students; the
		// total is Bob's 25.00 order for g1.
		assertTrue(page.contains("report: assessment\ngroup: Group One students=2 total=$25.00\ninstructor: ann\nstudent: ann role=instructor\nstudent: bob role=student"), page);

		Data pod = site.searcher("pod").createNewData();
		pod.setId("p1");
		pod.setName("Pod One");
		site.searcher("pod").saveData(pod);
		Data member = site.searcher("studentclasses").createNewData();
		member.setValue("userprofile", "bob");
		member.setValue("pod", "p1");
		// Bob joins the pod as instructor; no order names the pod, so its total is 0.00.
		member.setValue("grouprole", "instructor");
		site.searcher("studentclasses").saveData(member);
		selected = line(site.get("/elneno/reports/select.html?searchtype=pod"), "hitssessionid");
		page = site.get("/elneno/reports/pods.html?hitssessionid=" + BenchSite.encode(selected));
		assertTrue(page.contains("report: vocationalRevenue\ngroup: Pod One students=1 total=$0.00\ninstructor: bob\nstudent: bob role=instructor"), page);
	}
}
