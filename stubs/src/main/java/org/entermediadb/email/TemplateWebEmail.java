/*
 * Stand-in for the host framework: a message whose body is the mail template page rendered (as any page
 * is, with Velocity) with the page values of the request given to loadSettings. send() hands it to sendText,
 * which gives it to the PostMail service, which keeps it (see PostMail).
 */
package org.entermediadb.email;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.openedit.BaseWebPageRequest;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

public class TemplateWebEmail
{
	protected PostMail fieldPostMail;
	protected PageManager fieldPageManager;
	protected WebPageRequest fieldContext;
	protected String fieldMailTemplatePath;
	protected String fieldSubject;
	protected String fieldFrom;
	protected String fieldFromName;
	protected List<InternetAddress> fieldRecipients = new ArrayList<InternetAddress>();
	protected List<InternetAddress> fieldBCCRecipients = new ArrayList<InternetAddress>();
	protected List fieldFileAttachments = new ArrayList();

	public PostMail getPostMail()
	{
		return fieldPostMail;
	}

	public void setPostMail(PostMail inPostMail)
	{
		fieldPostMail = inPostMail;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/** Renders with this request's page values; takes "from", "fromname" and "subject" from it when it has them. */
	public void loadSettings(WebPageRequest inReq)
	{
		fieldContext = inReq;
		if (inReq.findValue("from") != null)
		{
			setFrom(inReq.findValue("from"));
		}
		if (inReq.findValue("fromname") != null)
		{
			fieldFromName = inReq.findValue("fromname");
		}
		if (inReq.findValue("subject") != null)
		{
			setSubject(inReq.findValue("subject"));
		}
	}

	public String getMailTemplatePath()
	{
		return fieldMailTemplatePath;
	}

	public void setMailTemplatePath(String inPath)
	{
		fieldMailTemplatePath = inPath;
	}

	public String getSubject()
	{
		return fieldSubject;
	}

	public void setSubject(String inSubject)
	{
		fieldSubject = inSubject;
	}

	public String getFrom()
	{
		return fieldFrom;
	}

	public void setFrom(String inFrom)
	{
		fieldFrom = inFrom;
	}

	public String getFromName()
	{
		return fieldFromName;
	}

	public List<InternetAddress> getRecipients()
	{
		return fieldRecipients;
	}

	public void setRecipients(List inRecipients)
	{
		fieldRecipients = new ArrayList<InternetAddress>(inRecipients);
	}

	/** The message goes to this one address. */
	public void setRecipient(InternetAddress inRecipient)
	{
		fieldRecipients = new ArrayList<InternetAddress>();
		fieldRecipients.add(inRecipient);
	}

	public List<InternetAddress> getBCCRecipients()
	{
		return fieldBCCRecipients;
	}

	/** Blind copies go to these addresses, separated by commas. */
	public void setBCC(String inAddresses)
	{
		try
		{
			fieldBCCRecipients = new ArrayList<InternetAddress>(List.of(InternetAddress.parse(inAddresses)));
		}
		catch (AddressException ex)
		{
			throw new OpenEditException("Not e-mail addresses: " + inAddresses, ex);
		}
	}

	public List getFileAttachments()
	{
		return fieldFileAttachments;
	}

	public void setFileAttachments(List inAttachments)
	{
		fieldFileAttachments = inAttachments;
	}

	/** The rendered template; empty when no template page was set. */
	public String render()
	{
		if (fieldMailTemplatePath == null)
		{
			return "";
		}
		Page page = getPageManager().getPage(fieldMailTemplatePath);
		if (!page.exists())
		{
			throw new OpenEditException("No mail template " + fieldMailTemplatePath);
		}
		WebPageRequest context = fieldContext;
		if (context == null)
		{
			context = new BaseWebPageRequest(getPageManager().getEngine(), page);
		}
		StringWriter body = new StringWriter();
		getPageManager().getEngine().render(page, context, body);
		return body.toString();
	}

	public void send()
	{
		if (fieldRecipients.isEmpty())
		{
			throw new OpenEditException("No recipient for " + fieldSubject);
		}
		sendText(render());
	}

	/** Hands the rendered body to the PostMail service. */
	protected void sendText(String inBody)
	{
		List<String> to = new ArrayList<String>();
		for (InternetAddress address : fieldRecipients)
		{
			to.add(address.getAddress());
		}
		List<String> bcc = new ArrayList<String>();
		for (InternetAddress address : fieldBCCRecipients)
		{
			bcc.add(address.getAddress());
		}
		getPostMail().postMail(to, bcc, fieldFrom, fieldFromName, fieldSubject, inBody, fieldFileAttachments);
	}

	/** The message goes to this one address. */
	public void setTo(String inAddress)
	{
		try
		{
			setRecipient(new InternetAddress(inAddress));
		}
		catch (AddressException ex)
		{
			throw new OpenEditException("Not an e-mail address: " + inAddress, ex);
		}
	}
}
