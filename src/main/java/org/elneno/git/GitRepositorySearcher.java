/*
 * Searcher for git repository records, kept in Elasticsearch through BaseElasticSearcher. It adds
 * injected page manager, module manager and XML utility references, a date format, and a TestBench
 * that is fetched on first use. Saving goes straight to the base class.
 */
package org.elneno.git;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.page.manage.PageManager;
import org.openedit.users.User;
import org.openedit.util.XmlUtil;
import org.elneno.testbench.TestBench;

public class GitRepositorySearcher extends BaseElasticSearcher
{
	public void setXmlUtil( XmlUtil inXmlUtil )
	{
		fieldXmlUtil = inXmlUtil;
	}

	/**
	 * @return the dateFormat
	 */
	public DateFormat getDateFormat()
	{
		return fieldDateFormat;
	}

	/**
	 * @param inDateFormat
	 *            the dateFormat to set
	 */
	public void setDateFormat( DateFormat inDateFormat )
	{
		fieldDateFormat = inDateFormat;
	}

	private static final Log log = LogFactory.getLog( GitRepositorySearcher.class );

	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	protected ModuleManager fieldModuleManager;
	protected XmlUtil fieldXmlUtil;
	/**
	 * This default is used until setDateFormat injects another format. The pattern gives
	 * day/month/year followed by hours and minutes.
	 */
	protected DateFormat fieldDateFormat = new SimpleDateFormat( "dd/MM/yyyy hh:mm" );

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager( PageManager inPageManager )
	{
		fieldPageManager = inPageManager;
	}

	@Override
	public ModuleManager getModuleManager()
	{
		return fieldModuleManager;
	}

	public void setModuleManager( ModuleManager inModuleManager )
	{
		fieldModuleManager = inModuleManager;
	}

	public void setTestBench( TestBench inTestBench )
	{
		fieldTestBench = inTestBench;
	}

	/**
	 * The TestBench is fetched lazily as the "testBench" bean for this searcher's catalog id, then
	 * cached. This needs the module manager to be set first, unless setTestBench has already
	 * supplied a bench.
	 */
	public TestBench getTestBench()
	{
		if( fieldTestBench == null )
		{
			fieldTestBench = (TestBench) getModuleManager().getBean( getCatalogId(), "testBench" );
		}
		return fieldTestBench;
	}

	@Override
	public void saveData( Data inData, User inUser )
	{
		// The override adds nothing; every save goes through BaseElasticSearcher unchanged.
		super.saveData( inData, inUser );
	}

}
