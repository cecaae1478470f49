/*
 * Stores questions as XML files under /WEB-INF/data/<catalog>/questions/ and loads them back.
 * saveQuestion builds a dom4j tree from the question's attributes, category ids, properties and
 * responses, with text in CDATA, and writes it through the page manager. getQuestionById checks
 * the cache region named catalog id + "question" first, then parses <id>.xml, resolves category
 * ids through the TestBench and caches the finished question. New ids come from a counter backed
 * by a properties file in the same folder.
 */
package org.elneno.testbench.xmldb;

import java.io.File;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.entermediadb.asset.Category;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditRuntimeException;
import org.openedit.cache.CacheManager;
import org.openedit.data.PropertyDetailsArchive;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.IntCounter;
import org.openedit.util.XmlUtil;
import org.elneno.testbench.Question;
import org.elneno.testbench.QuestionArchive;
import org.elneno.testbench.QuestionSearcher;
import org.elneno.testbench.Response;
import org.elneno.testbench.TestBench;

/**
 * This class is used to store questions in xml files, using CDATA for
 * element values.
 */
public class XmlQuestionArchive extends BaseXmlArchive implements
		QuestionArchive
{
	/**
	 * Collaborators injected through setters; the XML helper, TestBench and counter are created
	 * lazily on first use when not set.
	 */
	protected XmlUtil fieldXmlUtil;
	protected PageManager fieldPageManager;
	protected QuestionSearcher fieldQuestionSearcher;
	protected CacheManager fieldCacheManager;
	protected IntCounter fieldIntCounter;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;

	public CacheManager getCacheManager()
	{
		return fieldCacheManager;
	}

	public void setCacheManager(CacheManager inCacheManager)
	{
		fieldCacheManager = inCacheManager;
	}

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	private static final Log log = LogFactory.getLog(XmlQuestionArchive.class);

	public QuestionSearcher getQuestionSearcher()
	{
		return fieldQuestionSearcher;
	}

	public void setQuestionSearcher(QuestionSearcher questionSearcher)
	{
		fieldQuestionSearcher = questionSearcher;
	}

	public PropertyDetailsArchive getPropertyDetailsArchive()
	{
		// Needs the question searcher to be set, or this throws NullPointerException.
		return getQuestionSearcher().getPropertyDetailsArchive();
	}

	/**
	 * Removes control characters that are not allowed in XML from the input
	 * String.
	 */
	String sanitizeXml(String input)
	{
		if (input == null)
		{
			return null;
		}
		return input.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
	}

	public void saveQuestion(Question inQuestion, User inUser) throws Exception
	{
		String id = inQuestion.getId();
		// A null or empty id gets the next counter value, written back to the question so the
		// caller sees the id that was saved.
		if (id == null || id.length() == 0)
		{
			id = nextQuestionNumber();

			inQuestion.setId(id);
		}
		Element root = DocumentHelper.createElement("question");

		root.addAttribute("id", id);
		root.addAttribute("name", inQuestion.getName());
		// The one-argument saveQuestion passes null, so no createdby attribute is written then.
		if (inUser != null)
		{
			root.addAttribute("createdby", inUser.getUserName());
		}

		// Only category ids are stored; getQuestionById turns them back into Category objects
		// through the TestBench.
		Element categories = root.addElement("categories");
		for (Iterator iterator = inQuestion.getCategories().iterator(); iterator
				.hasNext();)
		{
			Category category = (Category) iterator.next();
			Element child = categories.addElement("category");
			child.addAttribute("id", category.getId());
		}
		for (Iterator iterator = inQuestion.getProperties().keySet().iterator(); iterator
				.hasNext();)
		{
			String prop = (String) iterator.next();
			String value = inQuestion.get(prop);
			// Null values are skipped but empty strings are kept, and question properties are not
			// sanitized, unlike response properties below.
			if (value != null)
			{
				Element child = root.addElement("property");
				child.addAttribute("id", prop);
				child.add(DocumentHelper.createCDATA(value));
			}
		}

		Element responses = root.addElement("responses");
		for (Iterator iterator = inQuestion.getResponses().iterator(); iterator
				.hasNext();)
		{
			Response r = (Response) iterator.next();
			String text = r.getText();
			Element response = responses.addElement("response");
			response.addAttribute("id", r.getId());
			// The response element and its id are written even when the text is null.
			if (text != null)
			{
				response.add(DocumentHelper.createCDATA(text));
			}
			for (Iterator iterator2 = r.getProperties().keySet().iterator(); iterator2
					.hasNext();)
			{
				String prop = (String) iterator2.next();
				String value = r.get(prop);
				// Empty or null response property values are dropped; the reader applies the same
				// rule.
				if (value != null && value.length() > 0)
				{
					value = sanitizeXml(value);

					Element child = response.addElement("property");
					child.addAttribute("id", prop);
					child.add(DocumentHelper.createCDATA(value));
				}
			}
		}

		String path = inQuestion.getSourcePath();
		// Without a source path the file name is the id, so question "42" goes to
		// /WEB-INF/data/<catalog>/questions/42.xml.
		if (path == null)
		{
			path = id;
		}
		Page userQuestion = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/questions/" + path
						+ ".xml");
		OutputStream out = getPageManager().saveToStream(userQuestion);
		// The saved question is not put in the cache here; a cached copy from an earlier load
		// stays as it was.
		getXmlUtil().saveXml(root, out, userQuestion.getCharacterEncoding());

	}

	public void saveQuestion(Question inQuestion) throws Exception
	{
		saveQuestion(inQuestion, null);
	}

	public XmlUtil getXmlUtil()
	{
		if (fieldXmlUtil == null)
		{
			fieldXmlUtil = new XmlUtil();
		}
		return fieldXmlUtil;
	}

	public void setXmlUtil(XmlUtil inXmlUtil)
	{
		fieldXmlUtil = inXmlUtil;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	public void clear()
	{
		// Empties this catalog's whole question cache region, not a single entry.
		getCacheManager().clear(getCatalogId() + "question");
	}

	public void clearQuestion(Question inQuestion)
	{
		// noop
	}

	/**
	 * Builds an unsaved question; no id is allocated and nothing is cached.
	 */
	public Question createQuestion(String inId)
	{
		Question question = new Question(getTestBench());
		question.setId(inId);
		return question;
	}

	public void deleteQuestion(Question inItem) throws Exception
	{
		Page page = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/questions/"
						+ inItem.getId() + ".xml");
		Page archive = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/archivequestions/"
						+ inItem.getId() + ".xml");
		// The file is moved to the archivequestions folder rather than deleted, keeping the same
		// <id>.xml name.
		getPageManager().movePage(page, archive);
	}

	public Question getQuestion(String inId) throws Exception
	{
		return getQuestionById(inId);
	}

	public Question getQuestionById(String inId)
	{
		if (inId == null)
		{
			return null;
		}
		// Cache hits return the shared cached instance without reading the file.
		Question q = (Question) getCacheManager().get(
				getCatalogId() + "question", inId);
		if (q != null)
		{
			return q;
		}

		Page page = getPageManager().getPage(
				"/WEB-INF/data/" + getCatalogId() + "/questions/" + inId
						+ ".xml");
		// Drops the page manager's cached page state so the existence and length checks see the
		// current file.
		getPageManager().clearCache(page);
		// A missing or zero-length file yields null.
		if (page.exists() && page.length() != 0)
		{
			Question question = new Question(getTestBench());
			question.setId(inId);
			Element root = null;
			try
			{
				root = getXmlUtil().getXml(page.getReader(), "UTF-8");
			}
			catch (Exception ex)
			{
				// An unparsable file yields null and nothing is cached.
				return null;
			}
			question.setName(root.attributeValue("name"));
			question.setCreatedBy(root.attributeValue("createdby"));
			Element categories = root.element("categories");
			if (categories != null)
			{
				for (Iterator iter = categories.elementIterator("category"); iter
						.hasNext();)
				{
					Element element = (Element) iter.next();
					Category category = getTestBench().getCategory(
							element.attributeValue("id"));
					// Category ids the TestBench does not know are skipped silently.
					if (category != null)
					{
						question.addCategory(category);
					}
				}
			}

			// Only property elements directly under the root belong to the question; response
			// properties are read inside the response loop.
			for (Iterator iterator = root.elementIterator("property"); iterator
					.hasNext();)
			{
				Element prop = (Element) iterator.next();
				String id = prop.attributeValue("id");
				// A property without an id is logged and skipped, and loading continues.
				if (id == null)
				{
					log.error("Data error: " + inId);
					continue;
				}
				question.setProperty(id, prop.getText());
			}

			Element responses = root.element("responses");
			if (responses != null)
			{
				// The response whose id equals the optional correct attribute of responses is
				// flagged correct; saveQuestion never writes that attribute.
				String correctid = responses.attributeValue("correct");
				for (Iterator iterator = responses.elementIterator("response"); iterator
						.hasNext();)
				{
					Element resp = (Element) iterator.next();
					String id = resp.attributeValue("id");
					if (id == null)
					{
						log.error("Data error: " + inId);
						continue;
					}
					Response r = new Response();
					r.setId(id);
					r.setText(resp.getText());
					question.addResponse(r);
					if (correctid != null && id.equals(correctid))
					{
						r.setValue("correct", true);
					}
					Iterator propiter = resp.elementIterator("property");
					while (propiter.hasNext())
					{
						Element prop = (Element) propiter.next();
						String name = prop.attributeValue("id");
						if (name == null)
						{
							log.error("Data error: " + inId);
							continue;
						}
						// Empty property text is skipped, matching the save-side rule.
						if (prop.getText() != null && prop.getText().length() != 0)
						{
							r.setProperty(name, prop.getText());
						}
					}
				}
			}

			// Reached only after a full parse, so the cache holds only complete questions.
			getCacheManager().put(getCatalogId() + "question", question.getId(),
					question);
			return question;
		}
		return null;
	}

	public Question getQuestionBySourcePath(String inSourcePath)
			throws Exception
	{
		// Always returns null.
		return null;
	}

	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			// Looked up once per archive as the "testBench" bean for this catalog; needs the
			// module manager to be set.
			fieldTestBench = (TestBench) getModuleManager().getBean(
					getCatalogId(), "testBench");
		}
		return fieldTestBench;
	}

	public String getQuestionsDataPath()
	{
		return "/WEB-INF/data/" + getCatalogId() + "/questions/";
	}

	/**
	 * Synchronized so two calls on this archive cannot interleave on the counter; returns the
	 * counter's incremented value as a decimal string.
	 */
	public synchronized String nextQuestionNumber() throws Exception
	{
		String countString = String.valueOf(getIntCounter().incrementCount());
		return countString;
	}

	public IntCounter getIntCounter()
	{
		if (fieldIntCounter == null)
		{
			fieldIntCounter = new IntCounter();
			// The count is kept under this label inside questions/question.properties.
			fieldIntCounter.setLabelName("productIdCount");
			Page target = getPageManager().getPage(
					"/WEB-INF/data/" + getCatalogId()
							+ "/questions/question.properties");

			// The file path is resolved once, when the counter is first created.
			File file = new File(target.getContentItem().getAbsolutePath());
			fieldIntCounter.setCounterFile(file);

		}

		return fieldIntCounter;

	}

	public Data createNewQuestion()
	{
		try
		{
			return createQuestion(nextQuestionNumber());
		}
		catch (Exception e)
		{
			// Wraps checked counter failures because this method declares no exceptions.
			throw new OpenEditRuntimeException(e);
		}
	}

}
