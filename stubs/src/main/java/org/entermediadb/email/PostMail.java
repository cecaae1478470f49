/*
 * Stand-in for the host framework: the mail service. No mail server exists here, so nothing goes over
 * the network: each sent message is kept, in order, as a record with the values "to" and "bcc" (lists
 * of addresses), "from", "fromname", "subject", "body" and "attachments" (list), for getSentMessages.
 */
package org.entermediadb.email;

import java.util.ArrayList;
import java.util.List;

import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.BaseData;
import org.openedit.page.manage.PageManager;

public class PostMail
{
	protected ModuleManager fieldModuleManager;
	protected PageManager fieldPageManager;
	protected List<Data> fieldSentMessages = new ArrayList<Data>();

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	/** The "pageManager" bean, unless one was set. */
	public PageManager getPageManager()
	{
		if (fieldPageManager == null && getModuleManager() != null)
		{
			fieldPageManager = (PageManager) getModuleManager().getBean("pageManager");
		}
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	/** A new message that renders its body from a template page and is sent through this service. */
	public TemplateWebEmail getTemplateWebEmail()
	{
		TemplateWebEmail email = new TemplateWebEmail();
		email.setPostMail(this);
		email.setPageManager(getPageManager());
		return email;
	}

	/** Keeps the message as sent. */
	public synchronized void postMail(List<String> inTo, List<String> inBcc, String inFrom, String inFromName, String inSubject, String inBody, List inAttachments)
	{
		BaseData message = new BaseData();
		message.setId(String.valueOf(fieldSentMessages.size() + 1));
		message.setValue("to", new ArrayList<String>(inTo));
		message.setValue("bcc", new ArrayList<String>(inBcc));
		message.setValue("from", inFrom);
		message.setValue("fromname", inFromName);
		message.setValue("subject", inSubject);
		message.setValue("body", inBody);
		message.setValue("attachments", inAttachments == null ? new ArrayList() : new ArrayList(inAttachments));
		fieldSentMessages.add(message);
	}

	/** The messages sent so far, oldest first. */
	public synchronized List<Data> getSentMessages()
	{
		return new ArrayList<Data>(fieldSentMessages);
	}
}
