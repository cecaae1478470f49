/*
 * Starts a GreenMail IMAP server and a GmailStandInServer on free local ports. It copies the web
 * app, writes the two servers' addresses and ann's login into its test bench settings, and adds a
 * feed template and a bean file. It then boots one DefaultEngineRuntime that all tests share.
 * Every event the engine fires is recorded as "searchtype:operation" so tests can wait for it. The
 * tests deliver mail and poll the imapservermail searcher, restart IMAP on the same port to check
 * the listener reconnects, send and draft through Gmail and read the mailboxes back over HTTP, and
 * render the feed page.
 */
package org.elneno.email;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.elneno.TestWebapp;
import org.elneno.feed.BaseFeedBuilder;
import org.elneno.feed.FeedBuilder;
import org.elneno.runtime.DefaultEngineRuntime;
import org.elneno.runtime.EngineConfig;
import org.elneno.testbench.TestBench;
import org.entermediadb.google.GoogleManager;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.event.EventManager;
import org.openedit.users.BaseUser;
import org.openedit.util.RequestUtils;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import stubs.gmail.GmailStandInServer;

/** The IMAP listener started with the program, Gmail sending and drafts, and the feed page. */
class MailJobsTest
{
	/** A feed builder that adds its text. */
	public static class Adds implements FeedBuilder
	{
		/**
		 * Text that buildFeed appends; until setText runs it is null and a null entry is added.
		 */
		protected String fieldText;

		public void setText(String inText)
		{
			fieldText = inText;
		}

		/**
		 * Appends one entry to the list shared by all builders, so the order in which builders run
		 * sets the order of entries.
		 */
		public void buildFeed(List inFeedEntries)
		{
			inFeedEntries.add(fieldText);
		}
	}

	/**
	 * Exposes the inherited fieldBuilders so the bean file can nest builders; in zfeed.xml this is
	 * the "rest" bean holding "second".
	 */
	public static class Builders extends BaseFeedBuilder
	{
		public void setBuilders(List<FeedBuilder> inBuilders)
		{
			fieldBuilders = inBuilders;
		}
	}

	/**
	 * JUnit fills this before start runs; the web app copy lives here.
	 */
	@TempDir
	static Path folder;
	static GreenMail imap;
	static GmailStandInServer gmail;
	static DefaultEngineRuntime runtime;
	/**
	 * Synchronized because the listener may add events on engine threads while waitFor reads the
	 * list on the test thread.
	 */
	static List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@BeforeAll
	static void start() throws Exception
	{
		// Port 0 with dynamicPort takes a free port; the chosen port is read back for the settings
		// and for the restart test.
		imap = new GreenMail(new ServerSetup(0, "127.0.0.1", "imap").dynamicPort());
		imap.start();
		// Login ann with password pw, the same values written into imap-username and imap-password
		// below.
		imap.setUser("ann@localhost", "ann", "pw");
		gmail = GmailStandInServer.start(0);
		Path webapp = TestWebapp.copy(folder);
		Path settings = webapp.resolve("WEB-INF/data/elneno/system/testbenchsetting.json");
		// Splices the IMAP and Gmail keys into the default record by replacing its exact
		// "id":"default" text; if that text is absent the file stays unchanged.
		Files.writeString(settings, Files.readString(settings).replace("\"id\":\"default\"", "\"id\":\"default\",\"imap-server\":\"127.0.0.1\",\"imap-port\":\""
				+ imap.getImap().getPort() + "\",\"imap-ssl\":\"false\",\"imap-username\":\"ann\",\"imap-password\":\"pw\",\"gmail-url\":\"" + gmail.getUrl() + "\""));
		Files.writeString(webapp.resolve("WEB-INF/base/elneno/feed/note.html"), "Hello $target.email, see you $context.getRequestParameter(\"day\").");
		// The binary name with $ is the form the bean container needs to load a nested class.
		String adds = MailJobsTest.class.getName() + "$Adds";
		// feedBuilder is a composite of "first" and "rest", and rest nests "second", so the feed
		// page should show exactly first, then second.
		Files.writeString(webapp.resolve("WEB-INF/beans/zfeed.xml"), "<beans><bean id=\"feedBuilder\" class=\"org.elneno.feed.CompositeFeedBuilder\">"
				+ "<property name=\"feedBuilders\"><list><ref bean=\"first\"/><ref bean=\"rest\"/></list></property></bean>"
				+ "<bean id=\"first\" class=\"" + adds + "\"><property name=\"text\" value=\"first\"/></bean>"
				+ "<bean id=\"second\" class=\"" + adds + "\"><property name=\"text\" value=\"second\"/></bean>"
				+ "<bean id=\"rest\" class=\"" + MailJobsTest.class.getName() + "$Builders\"><property name=\"builders\"><list><ref bean=\"second\"/></list></property></bean></beans>");
		// Started only after the settings and bean files are written, so the runtime reads the
		// edited versions.
		runtime = new DefaultEngineRuntime();
		runtime.start(EngineConfig.create().withWebappRoot(webapp.toString()));
		((EventManager) runtime.getBean("eventManager")).addListener(inEvent -> events.add(inEvent.getSearchType() + ":" + inEvent.getOperation()));
	}

	@AfterAll
	static void stop()
	{
		runtime.close();
		imap.stop();
		gmail.close();
	}

	static TestBench bench()
	{
		return (TestBench) runtime.getModuleManager().getBean("elneno/system", "testBench");
	}

	/**
	 * Polls every 100 ms, up to 150 times (about 15 s), until the check returns non-null. It then
	 * makes one last call and returns that result, which may be null. A check that throws ends the
	 * wait at once.
	 */
	static <T> T waitFor(Callable<T> inCheck) throws Exception
	{
		for (int i = 0; i < 150; i++)
		{
			T found = inCheck.call();
			if (found != null)
			{
				return found;
			}
			Thread.sleep(100);
		}
		return inCheck.call();
	}

	static Data deliver(GreenMailUser inUser, String inSubject) throws Exception
	{
		// A null session is enough because the message is built in memory and handed straight to
		// GreenMail.
		MimeMessage message = new MimeMessage((Session) null);
		message.setFrom(new InternetAddress("bob@example.com"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("ann@localhost"));
		message.setSubject(inSubject);
		// The surrounding spaces let the first test show that the stored preview is trimmed to
		// "Body of Week 1".
		message.setText("  Body of " + inSubject + "  ");
		inUser.deliver(message);
		// Returns the stored record with this subject once the listener has saved it, or null if
		// it never arrives within the wait.
		return waitFor(() -> (Data) bench().getSearcher("imapservermail").query().exact("subject", inSubject).searchOne());
	}

	@Test
	void eachNewMessageBecomesARecordAndAnEventAlsoAfterTheServerWasDown() throws Exception
	{
		Data mail = deliver(imap.getUserManager().getUser("ann"), "Week 1");
		// One joined string checks sender, subject (the record name), preview and owning user
		// together.
		assertEquals("bob@example.com|Week 1|Body of Week 1|ann", mail.get("from") + "|" + mail.getName() + "|" + mail.get("preview") + "|" + mail.get("username"));
		// The ternary turns a missing event into null so waitFor keeps polling.
		assertTrue(waitFor(() -> events.contains("imapservermail:received") ? true : null));

		// The old inbox object is kept so the wait below can spot a reconnect as a new instance.
		ImapConnection connection = (ImapConnection) runtime.getBean("imapConnection");
		Object before = connection.getInbox();
		int port = imap.getImap().getPort();
		// Rebuilt on the same fixed port because the listener's settings name that port; users do
		// not survive the restart, so ann is added again.
		imap.stop();
		Thread.sleep(1000);
		imap = new GreenMail(new ServerSetup(port, "127.0.0.1", "imap"));
		imap.start();
		GreenMailUser ann = imap.setUser("ann@localhost", "ann", "pw");
		// Passes once the connection holds a different inbox that is open.
		waitFor(() -> connection.getInbox() != before && connection.getInbox().isOpen() ? true : null);
		// the next mail comes once the listener idles on the reopened inbox again
		Thread.sleep(1000);
		assertEquals("Week 2", deliver(ann, "Week 2").getName());
	}

	static JSONArray mailbox(String inToken, String inList) throws Exception
	{
		// Lists "messages" or "drafts" on the Gmail server, authorised with the user's bearer
		// token.
		HttpRequest request = HttpRequest.newBuilder(URI.create(gmail.getUrl() + "/users/me/" + inList)).header("Authorization", "Bearer " + inToken).build();
		JSONObject reply = (JSONObject) JSONValue.parse(HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body());
		JSONArray kept = (JSONArray) reply.get(inList);
		// An empty list becomes null so waitFor keeps polling until something lands.
		return kept.isEmpty() ? null : kept;
	}

	@Test
	void aGoogleMailUserSendsAndDraftsThroughGmail() throws Exception
	{
		BaseUser ann = new BaseUser();
		ann.setId("ann");
		// With googlemail set to "send", sendEmail goes out through Gmail; further down, "draft"
		// makes it store a draft instead.
		ann.setValue("googlemail", "send");
		BaseUser bob = new BaseUser();
		bob.setId("bob");
		bob.setEmail("bob@example.com");
		// The request carries ann as user, plus the layout page, the sender and the day parameter
		// that the template reads.
		WebPageRequest req = ((RequestUtils) runtime.getBean("requestUtils")).createPageRequest("/elneno/feed/index.html", ann);
		req.setRequestParameter("emaillayout", "/elneno/feed/note.html");
		req.setRequestParameter("from", "ann@example.com");
		req.setRequestParameter("day", "Monday");
		// Ann's email-scope token, used to read back the mailboxes the engine wrote to.
		String token = ((GoogleManager) bench().getBean("googleManager")).getUserAccessToken(ann, "email");

		bench().sendEmail(bob, req, "Week 3");
		JSONObject sent = (JSONObject) waitFor(() -> mailbox(token, "messages")).get(0);
		// "to" is a JSON array of "name <email>" entries with bob's id as the name; "body" is the
		// rendered note.html.
		assertEquals("ann@example.com [\"bob <bob@example.com>\"] Week 3: Hello bob@example.com, see you Monday.",
				sent.get("from") + " " + sent.get("to") + " " + sent.get("subject") + ": " + sent.get("body"));

		ann.setValue("googlemail", "draft");
		bench().sendEmail(bob, req, "Week 4");
		JSONObject draft = (JSONObject) ((JSONObject) waitFor(() -> mailbox(token, "drafts")).get(0)).get("message");
		assertEquals("Week 4 [\"DRAFT\"]", draft.get("subject") + " " + draft.get("labelIds"));
		// Drafting touches only drafts: messages still holds just the one mail sent earlier.
		assertEquals(1, mailbox(token, "messages").size());
	}

	@Test
	void theFeedPageShowsWhatEveryBuilderAdds()
	{
		// A null user renders the feed page anonymously.
		WebPageRequest req = ((RequestUtils) runtime.getBean("requestUtils")).createPageRequest("/elneno/feed/index.html", null);
		StringWriter out = new StringWriter();
		req.setWriter(out);
		runtime.getEngine().beginRender(req);
		// Entries come in composite order: first from its own bean, then second from the nested
		// Builders.
		assertEquals("feed: 2 entries\n- first\n- second", out.toString().trim());
	}
}
