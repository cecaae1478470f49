/*
 * Sends the rendered template email through the Gmail HTTP API instead of SMTP. sendText builds a
 * multipart MIME message from the inherited sender, recipients, subject and attachment paths. It
 * serializes the message, base64url-encodes it, and posts it either as a draft or as a sent
 * message, depending on draft mode. The OAuth token, the HTTP client and an optional API base URL
 * all come from the TestBench, and the token is issued for the user given to the constructor. Any
 * failure, including a non-success HTTP reply, surfaces as OpenEditException.
 */
package org.elneno.google;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.entermediadb.email.PostMail;
import org.entermediadb.email.TemplateWebEmail;
import org.entermediadb.google.GoogleManager;
import org.json.simple.JSONObject;
import org.openedit.OpenEditException;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;

public class GoogleWebEmail extends TemplateWebEmail
{
	protected TestBench fieldTestBench;
	protected User fieldUser;
	
	/**
	 * When false, messages are sent; when true, they are only stored as Gmail drafts.
	 */
	protected boolean fieldDraftMode = false;

	public boolean isDraftMode()
	{
		return fieldDraftMode;
	}

	public void setDraftMode(boolean inDraftMode)
	{
		fieldDraftMode = inDraftMode;
	}
	public GoogleWebEmail(TestBench inBench, User inUser)
	{
		setTestBench(inBench);
		setUser(inUser);
	}

	public User getUser()
	{
		return fieldUser;
	}
	
	public PageManager getPageManager()
	{
		return getTestBench().getPageManager();
	}

	public void setUser(User inUser)
	{
		fieldUser = inUser;
	}

	public TestBench getTestBench()
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestbench)
	{
		fieldTestBench = inTestbench;
	}
 
	public PostMail getPostMail()
	{
		return (PostMail) getTestBench().getBean("postMail");
	}

	protected void sendText(String output)
	{
		try
		{
			GoogleManager manager = (GoogleManager) getTestBench().getBean("googleManager");
			// The token belongs to the user passed in, so the message goes out from that user's
			// mailbox.
			String accesstoken = manager.getUserAccessToken(getUser(), "email");
			// 1) Build a Jakarta Mail Session (no properties needed for RFC822 creation)
    		InternetAddress from = new InternetAddress(getFrom(),getFromName());
			// The TO list must not be null. BCC is optional and is only set when it has entries.
			List<InternetAddress> to = getRecipients();
			
			List<InternetAddress> bcc =  getBCCRecipients();
			
			List attachments = this.getFileAttachments();
			
			Properties props = new Properties();
			// A session with empty properties is enough, because the message is only written to
			// bytes and never sent by a mail transport.
			Session session = Session.getInstance(props, null);
	
			// 2) Build MIME message: multipart/mixed
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(from);
			msg.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
			if (bcc != null && !bcc.isEmpty()) 
			{
				msg.setRecipients(Message.RecipientType.BCC, bcc.toArray(new InternetAddress[0]));
			}
			msg.setSubject(getSubject(), StandardCharsets.UTF_8.name());
			msg.setSentDate(new Date());
	
			MimeMultipart mixed = new MimeMultipart("mixed");
	
			// body
			MimeBodyPart body = new MimeBodyPart();
			body.setContent(output, "text/html; charset=UTF-8");
			mixed.addBodyPart(body);
	
			// attachments
			if(attachments != null)
			{
				for (Object o : attachments) 
				{
					// Attachments are read as file paths from their string form. Missing paths and
					// directories are skipped without an error.
					File f = new File(String.valueOf(o));
					if (f.exists() && !f.isDirectory()) 
					{
						MimeBodyPart part = new MimeBodyPart();
						part.setDataHandler(new DataHandler(new FileDataSource(f)));
						part.setFileName(f.getName());
						mixed.addBodyPart(part);
					}
				}
			}
			msg.setContent(mixed);
	
			// 3) Encode to Gmail "raw" (base64url)
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The message headers and all parts are written in RFC822 form, and that form is what
			// Gmail expects in "raw".
			msg.writeTo(buffer);
	
			// This turns standard Base64 into the URL-safe form without padding. For example,
			// "ab+/==" becomes "ab-_".
			String encoded = Base64.getEncoder().encodeToString(buffer.toByteArray())
					.replace('+', '-').replace('/', '_').replaceAll("=+$", ""); // base64url-safe
	
			// 4) POST to Gmail API: /users/me/drafts or /users/me/messages/send
			JSONObject json = new JSONObject();
			// The bench setting gmail-url (such as http://127.0.0.1:8093/gmail/v1), else Gmail's own
			String gmail = getTestBench().get("gmail-url");
			// Without a gmail-url setting, requests go to the public Gmail API.
			gmail = gmail != null ? gmail : "https://gmail.googleapis.com/gmail/v1";
			String url = null;
			if(isDraftMode())
			{
				// payload: { "message": { "raw": "<base64url-mime>" } }
				JSONObject m = new JSONObject();
				m.put("raw", encoded);
				json.put("message", m);
				url = gmail + "/users/me/drafts";
			}
			else
			{
				// payload: { "raw": "<base64url-mime>" }
				json.put("raw", encoded);				
				url = gmail + "/users/me/messages/send";			
			}
			Request req = new Request.Builder()
					.url(url)
					.addHeader("Authorization", "Bearer " + accesstoken)
					.addHeader("Content-Type", "application/json")
					.post(RequestBody.create(json.toJSONString(), MediaType.parse("application/json")))
					.build();
	
			// Try-with-resources closes the response. On failure, the status code and body text
			// are put into the error message.
			try (Response resp = getTestBench().getHttpClient().newCall(req).execute()) 
			{
				if (!resp.isSuccessful()) {
					throw new OpenEditException("Gmail send failed " + resp.code() + ": " + (resp.body() != null ? resp.body().string() : ""));
				}
			}
		}
		catch (Exception e)
		{
			// Every exception is wrapped here, including the OpenEditException above, so a Gmail
			// error ends up one level down as the cause.
			throw new OpenEditException(e);
		}
	}

	
	
	
}
