/*
 * Watches an IMAP inbox and turns each newly arriving message into a record in the bench's
 * "imapservermail" searcher, then fires a "received" frame event for it. start reads the
 * connection settings from the bench and calls startIdleLoop, which connects if needed, registers
 * a message-count listener on the inbox and runs a daemon thread that keeps blocking in IMAP IDLE.
 * The session, store and inbox fields are shared between that thread and the caller, and reconnect
 * replaces them, so the listener must be registered again on each new inbox. close sets the stop
 * flag, interrupts the thread and closes the folder and store.
 */
package org.elneno.email;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.event.MessageCountAdapter;
import jakarta.mail.event.MessageCountEvent;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.openedit.CatalogEnabled;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.data.Searcher;
import org.openedit.users.User;
import org.elneno.testbench.TestBench;

public class ImapConnection implements CatalogEnabled
{
	private static final Log log = LogFactory.getLog(ImapConnection.class);

	protected String fieldImapServer = "imap.mailserver.example";
	protected Integer fieldPort = 993;
	protected String fieldUsername;
	protected String fieldPassword;
	protected boolean fieldSslEnabled = true;
	protected Session fieldSession;
	protected IMAPStore fieldStore;
	protected IMAPFolder fieldInbox;
	protected ModuleManager fieldModuleManager;
	/**
	 * Volatile because close and startIdleLoop write it on the caller's thread while the idle
	 * thread reads it on every loop pass.
	 */
	protected volatile boolean fieldIdleStopped;
	protected volatile Thread fieldIdleThread;

	protected String fieldCatalogId;
	protected User fieldUser;

	public void setCatalogId(String inCatalogId)
	{
		fieldCatalogId = inCatalogId;
	}

	public String getCatalogId()
	{
		return fieldCatalogId;
	}


	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	public TestBench getTestBench()
	{
		// Looked up on every call by catalog id, so the module manager and catalog id must both be
		// set before start or startIdleLoop runs.
		return (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");
	}

	/**
	 * Builds a fresh session, store and inbox each time and overwrites the fields; reconnect
	 * closes the old ones first.
	 */
	public void connect() throws MessagingException {

		Properties props = new Properties();
		props.put("mail.store.protocol", "imap");
		props.put("mail.imap.host", getImapServer());
		props.put("mail.imap.port", String.valueOf(getPort()));
		// The SSL property is only added when enabled; when disabled it is absent and the mail
		// library's default applies.
		if (isSslEnabled()) {
			props.put("mail.imap.ssl.enable", "true");
		}

		setSession(Session.getInstance(props));
		setStore((IMAPStore) getSession().getStore("imap"));
		// A failed login throws MessagingException, which reaches start, startIdleLoop or the idle
		// thread's reconnect handling.
		getStore().connect(getImapServer(), getUsername(), getPassword());
		setInbox((IMAPFolder) getStore().getFolder("INBOX"));
		// READ_WRITE mode is needed for the folder to be idled on and to receive message-count
		// events.
		getInbox().open(Folder.READ_WRITE);

		log.info("Connected to IMAP inbox: " + getImapServer() + " as " + getUsername());
	}

	/**
	 * Starts a background thread that uses IDLE to listen for new arrivals.
	 * This hooks the addMessageCountListener and kicks off the blocking idle loop.
	 * Connects first if the inbox is not open.
	 */
	public void startIdleLoop() throws MessagingException {
		// Fetched once, before the listener is built, so the anonymous listener captures it and
		// keeps using it across reconnects.
		Searcher emailsearcher = getTestBench().getSearcher("imapservermail");

		// Cleared before anything else so a stop flag left by an earlier close does not end the
		// new loop at once.
		fieldIdleStopped = false;
		if (getInbox() == null || !getInbox().isOpen()) {
			connect();
		}

		// register the listener for new message events (again on each reconnected inbox)
		MessageCountAdapter listener = new MessageCountAdapter() {
			@Override
			public void messagesAdded(MessageCountEvent inEvent) {
				// Each message is handled on its own; an exception on one is logged below and the
				// remaining messages are still processed.
				for (Message msg : inEvent.getMessages()) {
					try {
						log.info("New mail from: " + (msg.getFrom() != null && msg.getFrom().length > 0 ? msg.getFrom()[0].toString() : null) + " subject: " + msg.getSubject());

						Data email = emailsearcher.createNewData();

						email.setName(msg.getSubject());
						// Sender is the first From address, or null when the message has none.
						email.setValue("from", msg.getFrom() != null && msg.getFrom().length > 0 ? msg.getFrom()[0].toString() : null);
						// All recipients are stored as one string in Arrays.toString form, such as
						// "[a@x, b@y]".
						email.setValue("to", msg.getAllRecipients() != null ? Arrays.toString(msg.getAllRecipients()) : null);
						email.setValue("subject", msg.getSubject());
						email.setValue("sentdate", msg.getSentDate());
						email.setValue("receiveddate", msg.getReceivedDate());
						email.setValue("username", getUsername());

						// grab Message-ID header
						String[] msgid = msg.getHeader("Message-ID");
						email.setValue("messageid", msgid != null && msgid.length > 0 ? msgid[0] : null);

						// grab a plain-text preview of the body
						Object content = msg.getContent();
						// A preview is only stored when the content is a plain String; multipart
						// bodies come back as other types and get no preview.
						if (content instanceof String) {
							String text = ((String) content).trim();
							// The body is trimmed first and then cut, so a 400-character body
							// stores its first 250 characters.
							if (text.length() > 250) {
								text = text.substring(0, 250);
							}
							email.setValue("preview", text);
						}
						// Saved before the event fires so that handlers of "received" can find the
						// stored record.
						emailsearcher.saveData(email);
						getTestBench().fireFrameEvent(null, "received", email, "imapservermail");
					}
					catch (Exception ex) {
						log.error("Error processing new mail", ex);
					}
				}
			}
		};
		// The listener belongs to this inbox object only; after a reconnect the new inbox needs it
		// again, which the loop does below.
		getInbox().addMessageCountListener(listener);

		// kick off the idle loop in a background thread so the app can keep going
		Thread idleThread = new Thread(() -> {
			while (!fieldIdleStopped) {
				try {
					log.debug("Entering IMAP IDLE mode for " + getUsername());
					// Blocks until the folder has activity; getInbox is read again on each pass so
					// a reconnected inbox is picked up.
					getInbox().idle();
					// idle() returns after activity on the folder — loop and re-enter
				}
				catch (MessagingException e) {
					// close shuts the folder, which makes idle throw; the flag tells a deliberate
					// stop apart from a dropped connection.
					if (fieldIdleStopped) {
						break;
					}
					log.warn("IMAP idle loop interrupted, reconnecting " + getUsername(), e);
					// reconnect and re-enter idle on the next loop iteration
					try {
						reconnect();
						// close may run while reconnect is in progress, so the connection just
						// opened is shut here instead of being left open.
						if (fieldIdleStopped) {
							closeConnection();
							break;
						}
						getInbox().addMessageCountListener(listener);
					}
					catch (MessagingException ex) {
						log.error("Reconnection failed for " + getUsername(), ex);
						// back off before retrying so we don't spin hot
						try {
							// A five-second pause between failed reconnects; an interrupt
							// ends the loop.
							Thread.sleep(5000);
						}
						catch (InterruptedException ignored) {
							// An interrupt from close during the back-off ends the thread instead
							// of retrying.
							break;
						}
					}
				}
			}
		}, "ImapIdleThread-" + getUsername());

		fieldIdleThread = idleThread;
		// Daemon so this thread alone does not keep the JVM running.
		idleThread.setDaemon(true);
		idleThread.start();
	}

	/**
	 * Started with the program (the bean's init-method): takes the server, port, user, password and ssl from
	 * the bench settings imap-server, imap-port, imap-username, imap-password and imap-ssl, and listens when a
	 * server is set.
	 */
	public void start() throws MessagingException
	{
		TestBench bench = getTestBench();
		// Without an imap-server setting nothing is connected and no thread is started.
		if (bench.get("imap-server") == null)
		{
			return;
		}
		setImapServer(bench.get("imap-server"));
		if (bench.get("imap-port") != null)
		{
			// A non-numeric imap-port makes Integer.valueOf throw NumberFormatException; without
			// the setting the default port stays.
			setPort(Integer.valueOf(bench.get("imap-port")));
		}
		setUsername(bench.get("imap-username"));
		setPassword(bench.get("imap-password"));
		// SSL stays on unless the setting is exactly "false"; a missing value or "FALSE" leaves it
		// on.
		setSslEnabled(!"false".equals(bench.get("imap-ssl")));
		startIdleLoop();
	}

	/**
	 * Reconnects after a dropped connection during the idle loop.
	 */
	public void reconnect() throws MessagingException {
		// Closing first releases the old folder and store before connect replaces the fields.
		closeConnection();
		connect();
	}

	public void close()
	{
		// The flag is set before the interrupt and the close so the idle thread, woken by either,
		// sees that it should stop.
		fieldIdleStopped = true;
		Thread idleThread = fieldIdleThread;
		if (idleThread != null) {
			idleThread.interrupt();
		}
		closeConnection();
	}

	/**
	 * Each close sits in its own try so a failure closing the folder still lets the store close;
	 * the fields keep their old objects.
	 */
	private void closeConnection()
	{
		try {
			if (getInbox() != null && getInbox().isOpen()) {
				// close(false) does not expunge messages marked deleted.
				getInbox().close(false);
			}
		}
		catch (Exception ignored) {}

		try {
			if (getStore() != null && getStore().isConnected()) {
				getStore().close();
			}
		}
		catch (Exception ignored) {}
	}

	public void setImapServer(String inServer)
	{
		fieldImapServer = inServer;
	}

	public String getImapServer()
	{
		return fieldImapServer;
	}

	public void setPort(Integer inPort)
	{
		fieldPort = inPort;
	}

	public Integer getPort()
	{
		return fieldPort;
	}

	public void setUsername(String inUsername)
	{
		fieldUsername = inUsername;
	}

	public String getUsername()
	{
		return fieldUsername;
	}

	public void setPassword(String inPassword)
	{
		fieldPassword = inPassword;
	}

	public String getPassword()
	{
		return fieldPassword;
	}

	public void setSslEnabled(boolean inSslEnabled)
	{
		fieldSslEnabled = inSslEnabled;
	}

	public boolean isSslEnabled()
	{
		return fieldSslEnabled;
	}

	public void setSession(Session inSession)
	{
		fieldSession = inSession;
	}

	public Session getSession()
	{
		return fieldSession;
	}

	public void setStore(IMAPStore inStore)
	{
		fieldStore = inStore;
	}

	public IMAPStore getStore()
	{
		return fieldStore;
	}

	public void setInbox(IMAPFolder inInbox)
	{
		fieldInbox = inInbox;
	}

	public IMAPFolder getInbox()
	{
		return fieldInbox;
	}

}
