package org.elneno.testbench;

import static org.elneno.testbench.BenchSite.line;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.elneno.store.Product;
import org.elneno.testbench.pod.Pod;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openedit.Data;
import org.openedit.users.User;

/** Learning groups and pods (members, lists, launch, mail, activities), the roster rules and the instructor review. */
class GroupPagesTest extends BenchPagesTest
{
	static final String GROUPS = "/elneno/groups/";

	@BeforeAll
	static void groups() throws Exception
	{
		User cy = site.bench().getUserManager().createUser("cy", "c3");
		cy.setEmail("cy@example.com");
		site.bench().getUserManager().saveUser(cy);
		group("chem", "cap=3");
		group("demo");
		group("open", "addonregistration=true");
		group("lab");
		group("stand", "deliverytype=booth", "boothtype=linkonly", "website=example.com/stand");
	}

	static Data group(String inId, String... inValues)
	{
		Data group = site.bench().getLearningGroupSearcher().createNewData();
		return save(group, inId, inValues);
	}

	static Data save(Data inData, String inId, String... inValues)
	{
		inData.setId(inId);
		inData.setName(inId);
		for (String value : inValues)
		{
			inData.setValue(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
		}
		site.searcher(inData instanceof Pod ? "pod" : inData instanceof Product ? "product" : "learningGroup").saveData(inData);
		return inData;
	}

	/** The page, asked for by a new browser. */
	static HttpResponse<String> open(String inPath) throws Exception
	{
		return site.send(BenchSite.newBrowser(), site.request(inPath));
	}

	/** The login key parameter of the user. */
	static String key(String inUser)
	{
		return "entermedia.key=" + BenchSite.encode(site.bench().getEnterMediaKey(site.bench().getUserManager().getUser(inUser)));
	}

	/** The mail sent to the address with the subject, once it has been sent. */
	static Data mailTo(String inAddress, String inSubject) throws Exception
	{
		for (int wait = 0; wait < 100; wait++)
		{
			for (Data mail : site.bench().getPostMail().getSentMessages())
			{
				if (mail.getValues("to").contains(inAddress) && inSubject.equals(mail.get("subject")))
				{
					return mail;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no mail to " + inAddress);
	}

	@Test
	void membersGetStudentNumbersOnceAndTakeUpTheCapacity() throws Exception
	{
		String added = site.get(GROUPS + "add.html?classid=chem&userid=bob");
		assertEquals("2", line(added, "remaining"));
		String number = site.bench().getUserManager().getUser("bob").get("studentid");
		assertTrue(number.matches("O\\d{6}"), number);
		assertTrue(added.contains("student: bob student  number=" + number));

		site.get(GROUPS + "add.html?classid=demo&userid=bob");
		assertEquals(number, site.bench().getUserManager().getUser("bob").get("studentid"));

		site.get("/elneno/search/hits.html?searchtype=user&field=id&id.value=cy");
		String both = site.get(GROUPS + "addselected.html?classid=chem&hitssessionid=hitselneno/systemuser");
		assertEquals("1", line(both, "remaining"));
		String counter = Files.readString(site.webapp().resolve("WEB-INF/data/elneno/system/studentcounter.properties")).replaceAll("(?s).*idCount=(\\d+).*", "$1");
		assertTrue(both.contains("student: cy student  number=" + String.format("O%06d", Integer.parseInt(counter))), both);

		site.bench().addUserToClass("ann", "chem", "instructor");
		assertEquals("1", line(site.get(GROUPS + "students.html?classid=chem"), "remaining"));
		assertEquals("access: true\ninstructor: true", site.get(GROUPS + "access.html?classid=chem").trim());
		assertEquals("access: false\ninstructor: false", site.get(GROUPS + "access.html?classid=open").trim());

		String removed = site.get(GROUPS + "remove.html?classid=chem&userid=cy");
		assertEquals("2", line(removed, "remaining"));
		assertFalse(removed.contains("cy"));
		assertTrue(site.get(GROUPS + "classlist.html?classid=chem").contains("row: bob-chem bob student"));
	}

	@Test
	void theUsersClassesAndTestsAreListed() throws Exception
	{
		assertTrue(site.get(GROUPS + "demo.html").contains("class: demo demo\n"));
		assertTrue(site.get(GROUPS + "defaults.html").contains("class: open open\n"));

		site.post(GROUPS + "activities.html?classid=demo", "activitylist=Week one\nWeek two");
		site.get(GROUPS + "assign.html?userid=ann&test=sample");
		String tests = site.get(GROUPS + "tests.html");
		assertTrue(tests.matches("(?s)plan: \\S+ Week one\nplan: \\S+ Week two\nplan: sample Sample\nentry: \\S+ demo\nentry: \\S+ demo\\s*"), tests);

		String cards = site.get(GROUPS + "testcards.html?classid=demo");
		assertEquals(2, cards.lines().filter(one -> one.startsWith("card: ann ")).count());
		assertEquals("studentprofile: ann-demo student", site.get(GROUPS + "profile.html?classid=demo").trim());
	}

	@Test
	void groupsLaunchIntoTheirLayoutAndFreeProductsEnrol() throws Exception
	{
		HttpResponse<String> launch = open(GROUPS + "launch.html?classid=chem");
		assertEquals("/elneno/classes/chem/index.html", launch.headers().firstValue("Location").get());
		assertEquals("class: chem\nname: chem", open(launch.headers().firstValue("Location").get()).body().trim());
		assertEquals("http://example.com/stand", open(GROUPS + "launch.html?classid=stand").headers().firstValue("Location").get());
		group("webinar", "deliverytype=webinar");
		assertEquals("not redirected", open(GROUPS + "launch.html?lg=webinar").body().trim());

		FileUtils.deleteDirectory(site.webapp().resolve("elneno/classes/chem").toFile());
		assertEquals("/elneno/classes/chem/index.html", open("/elneno/classes/chem/index.html").headers().firstValue("Location").get());
		assertTrue(Files.readString(site.webapp().resolve("elneno/classes/chem/_site.xconf")).contains("<property id=\"classid\">chem</property>"));

		save(new Product(), "free", "price=0", "classlist=open");
		save(new Product(), "paid", "price=20", "classlist=lab");
		site.get(GROUPS + "register.html?classid=lab&productid=paid");
		assertFalse(site.bench().isUserInClass("ann", "lab"));
		assertEquals("/elneno/classes/open/index.html", open(GROUPS + "register.html?classid=open&productid=free&" + key("bob")).headers().firstValue("Location").get());
		assertTrue(site.bench().isUserInClass("bob", "open"));
	}

	@Test
	void studentsAreMailedWithAttachmentsAndGetCertificates() throws Exception
	{
		site.get(GROUPS + "add.html?classid=demo&userid=ann");
		site.get(GROUPS + "add.html?classid=demo&userid=bob");
		String page = site.upload(GROUPS + "email.html?classid=demo", Map.of("syllabus.txt", "read this"), "subject=Welcome", "message=Hello ${userid} in ${groupid}");
		assertTrue(page.startsWith("students: 2"), page);
		Data mail = mailTo("bob@example.com", "Welcome");
		assertTrue(mail.get("body").contains("Hello bob in demo"), mail.get("body"));
		assertTrue(mailTo("ann@example.com", "Welcome").get("body").contains("Hello ann in demo"));
		assertEquals("read this", Files.readString(Path.of((String) ((List) mail.getValue("attachments")).get(0))));
		assertTrue(site.get(GROUPS + "certificate.html?classid=demo").matches("<map><document><property name=\"name\">ann</property><property name=\"coursename\">demo</property><property name=\"date\">\\d\\d-\\w+-\\d{4}</property></document></map>\\s*"));
	}

	@Test
	void bulkClassesAttendanceProductsAndUploads() throws Exception
	{
		Data template = site.searcher("classtemplate").createNewData();
		template.setId("t1");
		template.setName("Biology");
		site.searcher("classtemplate").saveData(template);
		String pending = site.get(GROUPS + "bulk.html?field=classtemplate&classtemplate.value=t1&registrationdeadline=7&startdate0=2027-01-10T09:00:00.000Z&enddate0=2027-02-10T09:00:00.000Z&name0=Spring");
		assertEquals("class: t1-Spring Biology Spring deadline=2027-01-03T09:00:00.000Z", pending.trim());
		assertEquals(pending, site.get(GROUPS + "bulksave.html"));
		assertEquals("Biology Spring", site.bench().getLearningGroup("t1-Spring").getName());

		assertEquals("session: 1 active", site.get(GROUPS + "startsession.html?classid=chem&field=user&user.value=bob").trim());
		assertEquals("session: 1 active", site.get(GROUPS + "startsession.html?classid=chem&field=user&user.value=bob").trim());
		assertTrue(site.get(GROUPS + "endsession.html?sessionid=1").startsWith("session: 1 complete timeout=20"));
		Files.writeString(site.webapp().resolve("WEB-INF/data/elneno/system/activityparticipanttracking.json"), "[{\"id\":\"bob-chem\",\"learninggroup\":\"chem\","
				+ "\"onlinestatus\":\"online\",\"lastonlinestatus\":\"2026-01-05T10:00:00.000Z\"},{\"id\":\"bob-robots\",\"learninggroup\":\"robots\",\"onlinestatus\":\"online\"}]");
		((BaseElasticSearcher) site.searcher("activityparticipanttracking")).clearIndex();
		assertEquals("participant: bob-chem offline", site.get(GROUPS + "status.html?classid=chem").trim());
		assertEquals("participant: bob-robots offline", site.get(GROUPS + "pods/status.html?podid=robots").trim());

		site.get("/elneno/search/hits.html?searchtype=learningGroup&field=id&id.value=demo");
		String linked = site.get(GROUPS + "products.html?hitssessionid=hitselneno/systemlearningGroup").trim();
		String templateid = linked.replaceAll("group: demo template=(\\S+) product=(\\S+)", "$1");
		String productid = linked.replaceAll("group: demo template=(\\S+) product=(\\S+)", "$2");
		assertEquals("demo", site.searcher("classtemplate").searchById(templateid).toString());
		assertEquals(templateid, ((Data) site.searcher("product").searchById(productid)).get("classtemplate"));

		String upload = site.upload(GROUPS + "upload.html?classid=chem", Map.of("lab.txt", "lab notes"));
		assertTrue(upload.matches("asset: \\S+ users/ann/lab.txt\\s*"), upload);
		assertEquals("chem", site.bench().getMediaArchive().getCategory("chempodassets").getName());
	}

	@Test
	void podsKeepTheirMembersActivitiesAndLayout() throws Exception
	{
		save(new Pod(), "robots", "cap=4");
		String pods = GROUPS + "pods/";
		assertTrue(site.get(pods + "add.html?podid=robots&userid=bob").contains("student: bob student"));
		assertTrue(site.get(pods + "add.html?podid=robots&userid=ann").contains("profile: ann "));
		assertEquals("class: robots robots", site.get(pods + "classes.html?id=bob").trim());
		assertEquals("access: true\ninstructor: false", site.get(pods + "access.html?podid=robots").trim());
		assertTrue(site.get(pods + "classlist.html?podid=robots").contains("row: bob-robots bob student"));

		String plans = site.post(pods + "activities.html?podid=robots", "activitylist=Gears");
		assertTrue(plans.matches("plan: \\S+ Gears\\s*"), plans);
		assertTrue(site.get(pods + "tests.html").contains("entry: " + plans.substring(6, plans.indexOf(' ', 6)) + " robots"));

		HttpResponse<String> launch = open(pods + "launch.html?podid=robots");
		assertEquals("/elneno/pods/robots/index.html", launch.headers().firstValue("Location").get());
		assertEquals("pod: robots\nname: robots\nlayout: default", open("/elneno/pods/robots/index.html").body().trim());
		assertFalse(site.get(pods + "remove.html?podid=robots&userid=bob").contains("bob"));
	}

	@Test
	void instructorsReviewAClassTestAndMailTheFeedback() throws Exception
	{
		User ann = site.bench().getUserManager().getUser("ann");
		ann.setValue("groups", "teachers");
		site.bench().getUserManager().saveUser(ann);
		assertEquals("group: teachers", open(GROUPS + "instructor/groups.html?" + key("ann")).body().trim());
		site.bench().addUserToClass("ann", "chem", "instructor");
		String test = line(open("/elneno/test/active/actions/starttest.html?planid=sample&classid=chem&" + key("bob")).body(), "test");

		assertEquals("test: " + test + " bob chem", site.get(GROUPS + "instructor/tests.html?classid=chem").trim());
		assertEquals("", site.get(GROUPS + "instructor/tests.html?classid=demo").trim());
		assertEquals("", open(GROUPS + "instructor/tests.html?classid=chem&" + key("cy")).body().trim());
		String review = open(GROUPS + "instructor/review.html?classid=chem&id=" + test).headers().firstValue("Location").get();
		assertEquals("/elneno/classes/chem/instructor/instructorreview/viewtest.html?id=" + test, review);
		assertEquals("bob", line(site.get(review), "user"));

		String page = site.post(GROUPS + "instructor/feedback.html", "testid=" + test, "feedback-sample1=Right", "testfeedback=Good start", "sendemail=true");
		assertEquals("reviewed: true\nfeedback: Good start\nnode: sample1 Right\nnode: sample2 \nemailsent: true", page.trim());
		assertEquals("Good start", site.bench().loadTest(test, "bob").get("testfeedback"));
		Data mail = mailTo("bob@example.com", "bob, your work Sample has been marked.");
		assertTrue(mail.get("body").contains("sample1: Right"));

		assertEquals("attempts: 0", site.get(GROUPS + "clearattempts.html?classid=chem&userid=bob&planid=sample").trim());
		site.get("/elneno/test/admin/reindextests.html");
		assertEquals(0, site.bench().getTestSearcher().query().exact("user", "bob").exact("plan", "sample").search().size());
	}
}
