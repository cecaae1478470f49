/*
 * Search index for questions whose records the test bench's QuestionArchive keeps. Saves go to the
 * archive and are then indexed, while lookups by id and new ids come from the archive, not the
 * index. Indexing adds two category fields per question: its own category ids, and those ids plus
 * every ancestor. The bench is resolved lazily from the module manager, so the catalog id and
 * module manager must be set before any archive call.
 */
package org.elneno.testbench;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Category;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.OpenEditRuntimeException;
import org.openedit.data.PropertyDetails;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.PathUtilities;
import org.opensearch.core.xcontent.XContentBuilder;

public class QuestionSearcher extends BaseElasticSearcher
{

	private static final Log log = LogFactory.getLog(QuestionSearcher.class);

	protected TestBench fieldTestBench;

	public TestBench getTestBench()
	{
		if (fieldTestBench == null)
		{
			// Looked up on first use as the "testBench" bean for this searcher's catalog, then
			// cached.
			fieldTestBench = (TestBench) getModuleManager().getBean(getCatalogId(), "testBench");

		}
		return fieldTestBench;

	}

	public void setTestBench(TestBench inTestBench)
	{
		fieldTestBench = inTestBench;
	}

	protected PageManager fieldPageManager;
	protected ModuleManager fieldModuleManager;

	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager(ModuleManager inModuleManager)
	{
		fieldModuleManager = inModuleManager;
	}

	protected void updateIndex(XContentBuilder inContent, Data inData, PropertyDetails inDetails, User inUser)
	{
		super.updateIndex(inContent, inData, inDetails, inUser);

		try
		{
			// Every indexed record must be a Question; the cast fails otherwise.
			Question question = (Question) inData;
			List categories = question.getCategories();
			String[] catids = new String[categories.size()];
			int i = 0;
			for (Iterator iterator = categories.iterator(); iterator.hasNext();)
			{
				Category cat = (Category) iterator.next();
				catids[i++] = cat.getId();
			}
			// Written only when the question has categories, so a question without any carries no
			// category-exact field.
			if (i > 0)
			{
				inContent.field("category-exact", catids);
			}
			// The category field gets direct and ancestor ids, so a search on a parent category
			// also finds questions filed under its children. Example: a question in B under A gets
			// category-exact [B] and category A and B in set order.
			Set exactcats = question.buildCategorySet();
			List ids = new ArrayList(exactcats.size());
			for (Iterator iterator = exactcats.iterator(); iterator.hasNext();)
			{
				Object object = iterator.next();
				String id = null;
				if (object instanceof Data)
				{
					id = ((Data) object).getId();
				}
				else
				{
					id = String.valueOf(object);
				}
				ids.add(id);
			}
			if (ids.size() > 0)
			{
				String[] array = new String[ids.size()];

				Object oa = ids.toArray(array);
				inContent.field("category", oa);
			}
		}
		catch (final IOException ioe)
		{
			throw new OpenEditException(ioe);
		}
	}

	@Override
	public void reIndexAll() throws OpenEditException
	{
		// Rebuilds from the archive's storage: each child name under the questions data path
		// becomes an id through its page name, and names containing "categor" are skipped.
		String questionsDataPath = getQuestionArchive().getQuestionsDataPath();
		List inPaths = getPageManager().getRepository().getChildrenNames(questionsDataPath);

		ArrayList questions = new ArrayList();
		for (Iterator iter = inPaths.iterator(); iter.hasNext();)
		{
			String path = (String) iter.next();

			String id = PathUtilities.extractPageName(path);
			if (id.contains("categor"))
			{
				continue;
			}
			Question question = getQuestionArchive().getQuestionById(id);
			if (question != null)
			{
				questions.add(question);
			}
			else
			{
				// Ids that fail to load are logged and left out of the index.
				log.info("Error loading product:" + id);
			}

		}
		updateIndex(questions, null);
		getQuestionArchive().clear();
	}

	public QuestionArchive getQuestionArchive()
	{
		return getTestBench().getQuestionArchive();
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager)
	{
		fieldPageManager = inPageManager;
	}

	@Override
	public void saveAllData(Collection<Data> inAll, User inUser)
	{
		// The index is written first, then each question goes to the archive; the first failing
		// save stops the loop with a runtime exception, leaving earlier ones saved.
		super.saveAllData(inAll, inUser);

		for (Iterator iterator = inAll.iterator(); iterator.hasNext();)
		{
			Question question = (Question) iterator.next();
			try
			{
				getQuestionArchive().saveQuestion(question);
			}
			catch (Exception e)
			{
				throw new OpenEditRuntimeException(e);
			}
		}
		
	}

	@Override
	public void saveData(Data inData)
	{
		// Non-question data is replaced by its loaded record; if that is still not a Question,
		// nothing is saved.
		if (!(inData instanceof Question))
		{
			inData = loadData(inData);
		}
		if (inData instanceof Question)
		{
			try
			{
				// The archive is written before the index, so an archive failure leaves the index
				// unchanged.
				getQuestionArchive().saveQuestion((Question) inData);

				ArrayList one = new ArrayList();
				one.add(inData);
				updateIndex(one, null);
				log.info("quesiton saveed");
			}
			catch (Exception e)
			{
				throw new OpenEditRuntimeException(e);
			}
		}

	}

	@Override
	public void saveData(Data inData, User inUser)
	{
		saveData(inData);
	}

	@Override
	public void delete(Data inData, User inUser)
	{
		if (!(inData instanceof Question))
		{
			// A record the archive cannot find is only removed from the index.
			Data real = searchById(inData.getId());
			if (real == null)
			{
				super.delete(inData, null);
				return;
			}
			inData = real;
		}
		if (inData instanceof Question)
		{
			try
			{
				// The archive deletion runs before the index removal; if it throws, the index
				// entry stays.
				getQuestionArchive().deleteQuestion((Question) inData);
				super.delete(inData, null);
			}
			catch (Exception e)
			{
				throw new OpenEditRuntimeException(e);
			}
		}
	}

	@Override
	public Data searchById(String inId)
	{
		Question questionById = getQuestionArchive().getQuestionById(inId);
		return questionById;
	}

	@Override
	public Data createNewData()
	{
		return getQuestionArchive().createNewQuestion();
	}

	@Override
	public String nextId()
	{
		try
		{
			return getQuestionArchive().nextQuestionNumber();
		}
		catch (Exception e)
		{
			throw new OpenEditException(e);
		}
	}

	public void reindexInternal() throws OpenEditException
	{
		reIndexAll();

	}

}
