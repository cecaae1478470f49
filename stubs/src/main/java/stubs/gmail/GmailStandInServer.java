/*
 * Stand-in for the Gmail REST API, used in tests and by a person trying the app where Gmail can't be had. It
 * binds 127.0.0.1 on a given port (0 picks a free one). Each Bearer token is a mailbox of its own (401 without
 * one). POST /gmail/v1/users/me/messages/send ({"raw"}) keeps a sent message and POST /gmail/v1/users/me/drafts
 * ({"message":{"raw"}}) a draft; the raw base64url MIME is decoded (400 when it is not a message). GET on
 * /gmail/v1/users/me/messages and /gmail/v1/users/me/drafts lists them back, each with its from, to, bcc,
 * subject, body (its text parts) and attachments (file names). A person starts it with
 *   mvn -q compile exec:java -Dexec.mainClass=stubs.gmail.GmailStandInServer -Dexec.args=8093
 * and sets the bench setting gmail-url to the printed URL.
 */
package stubs.gmail;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;
import stubs.llm.LlmStandInServer;

public class GmailStandInServer implements Closeable
{
	public static final String PATH = "/gmail/v1/users/me/";

	protected HttpServer fieldServer;
	protected AtomicLong fieldCounter = new AtomicLong();
	/** Per token: "messages" and "drafts", each a list of kept entries. */
	protected Map<String, Map<String, List<JSONObject>>> fieldMailboxes = new ConcurrentHashMap<String, Map<String, List<JSONObject>>>();

	public static GmailStandInServer start(int inPort) throws IOException
	{
		GmailStandInServer server = new GmailStandInServer();
		server.fieldServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), inPort), 0);
		server.fieldServer.createContext(PATH, server::dispatch);
		server.fieldServer.start();
		return server;
	}

	public static void main(String[] inArgs) throws Exception
	{
		GmailStandInServer server = start(inArgs.length > 0 ? Integer.parseInt(inArgs[0].trim()) : 0);
		Runtime.getRuntime().addShutdownHook(new Thread(server::close));
		System.out.println("Gmail stand-in listening on " + server.getUrl());
		System.out.flush();
		new CountDownLatch(1).await();
	}

	/** The API root, for the bench setting gmail-url. */
	public String getUrl()
	{
		return "http://127.0.0.1:" + fieldServer.getAddress().getPort() + "/gmail/v1";
	}

	public void close()
	{
		fieldServer.stop(0);
	}

	protected void dispatch(HttpExchange inExchange) throws IOException
	{
		try
		{
			String token = LlmStandInServer.bearerKey(inExchange);
			String route = inExchange.getRequestMethod() + " " + inExchange.getRequestURI().getPath().substring(PATH.length());
			// Any bearer token is accepted and becomes a mailbox of its own here; Gmail answers
			// 401 to a token it did not issue.
			if (token == null)
			{
				sendError(inExchange, 401, "Request is missing required authentication credential.");
				return;
			}
			Map<String, List<JSONObject>> mailbox = fieldMailboxes.computeIfAbsent(token, t -> new ConcurrentHashMap<String, List<JSONObject>>());
			JSONObject reply = new JSONObject();
			if (route.equals("POST messages/send"))
			{
				reply = decode((String) LlmStandInServer.readJson(inExchange).get("raw"), "SENT");
				mailbox.computeIfAbsent("messages", l -> new ArrayList<JSONObject>()).add(reply);
			}
			else if (route.equals("POST drafts"))
			{
				JSONObject message = (JSONObject) LlmStandInServer.readJson(inExchange).get("message");
				JSONObject kept = decode(message == null ? null : (String) message.get("raw"), "DRAFT");
				reply.put("id", "r" + kept.get("id"));
				reply.put("message", kept);
				mailbox.computeIfAbsent("drafts", l -> new ArrayList<JSONObject>()).add(reply);
			}
			else if (route.equals("GET messages") || route.equals("GET drafts"))
			{
				String list = route.substring(4);
				JSONArray kept = new JSONArray();
				// All kept entries come back in one page with their decoded fields; Gmail pages
				// with nextPageToken and lists only ids and thread ids.
				kept.addAll(mailbox.getOrDefault(list, List.of()));
				reply.put(list, kept);
				reply.put("resultSizeEstimate", kept.size());
			}
			else
			{
				// Other routes, such as getting one message by id, give 404 here, though Gmail
				// serves them.
				sendError(inExchange, 404, "Not found: " + route);
				return;
			}
			LlmStandInServer.sendJson(inExchange, 200, reply);
		}
		catch (IllegalArgumentException ex)
		{
			sendError(inExchange, 400, ex.getMessage());
		}
		finally
		{
			inExchange.close();
		}
	}

	/** The raw message decoded, with a new id and the label. */
	protected JSONObject decode(String inRaw, String inLabel)
	{
		if (inRaw == null)
		{
			throw new IllegalArgumentException("'raw' RFC822 payload message string or uploading message via /upload/* URL required");
		}
		JSONObject kept = new JSONObject();
		try
		{
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(Base64.getUrlDecoder().decode(inRaw)));
			String id = Long.toHexString(fieldCounter.incrementAndGet());
			kept.put("id", id);
			kept.put("threadId", id);
			kept.put("labelIds", List.of(inLabel));
			kept.put("from", message.getFrom() == null ? null : message.getFrom()[0].toString());
			kept.put("to", addresses(message.getRecipients(Message.RecipientType.TO)));
			kept.put("bcc", addresses(message.getRecipients(Message.RecipientType.BCC)));
			kept.put("subject", message.getSubject());
			StringBuilder body = new StringBuilder();
			JSONArray attachments = new JSONArray();
			read(message, body, attachments);
			kept.put("body", body.toString());
			kept.put("attachments", attachments);
		}
		catch (Exception ex)
		{
			throw new IllegalArgumentException("Invalid raw message: " + ex.getMessage());
		}
		return kept;
	}

	protected JSONArray addresses(Address[] inAddresses)
	{
		JSONArray list = new JSONArray();
		for (Address address : inAddresses == null ? new Address[0] : inAddresses)
		{
			list.add(address.toString());
		}
		return list;
	}

	/** Adds the text of the part's text parts to the body, and the file name of each attached part. */
	protected void read(Part inPart, StringBuilder inBody, JSONArray inAttachments) throws Exception
	{
		if (inPart.getFileName() != null)
		{
			inAttachments.add(inPart.getFileName());
		}
		else if (inPart.getContent() instanceof Multipart)
		{
			Multipart multipart = (Multipart) inPart.getContent();
			for (int i = 0; i < multipart.getCount(); i++)
			{
				read(multipart.getBodyPart(i), inBody, inAttachments);
			}
		}
		else if (inPart.isMimeType("text/*"))
		{
			inBody.append(inPart.getContent());
		}
	}

	/** Sends {"error":{code,message,status}} the way Google's APIs do. */
	protected void sendError(HttpExchange inExchange, int inStatus, String inMessage) throws IOException
	{
		JSONObject error = new JSONObject();
		error.put("code", inStatus);
		error.put("message", inMessage);
		error.put("status", inStatus == 401 ? "UNAUTHENTICATED" : inStatus == 404 ? "NOT_FOUND" : "INVALID_ARGUMENT");
		JSONObject root = new JSONObject();
		root.put("error", error);
		LlmStandInServer.sendJson(inExchange, inStatus, root);
	}
}
