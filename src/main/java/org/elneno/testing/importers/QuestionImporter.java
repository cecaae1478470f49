/*
 * Loads questions from the catalog's uploaded questions.csv into the question archive, then
 * rebuilds the search index. convert finds the file and passes it, with the bench's question
 * searcher, to processProperties, which walks the CSV rows. For each row, createData loads or
 * creates the question record and addProperties copies the row's cells onto it. The header row
 * decides which cells are copied, by matching each column name to a searcher property.
 */
package org.elneno.testing.importers;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.util.CSVReader;
import org.openedit.Data;
import org.openedit.data.PropertyDetail;
import org.openedit.data.Searcher;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.page.manage.PageManager;
import org.openedit.util.FileUtils;
import org.openedit.util.URLUtilities;
import org.elneno.testbench.Question;
import org.elneno.testbench.QuestionSearcher;
import org.elneno.testbench.TestBench;

public class QuestionImporter  implements Importer
{
	private static final Log log = LogFactory.getLog(QuestionImporter.class);
	protected PageManager fieldPageManager;
	protected TestBench fieldTestBench;
	

	public TestBench getTestBench() 
	{
		return fieldTestBench;
	}

	public void setTestBench(TestBench inTestBench) 
	{
		this.fieldTestBench = inTestBench;
	}

	public PageManager getPageManager()
	{
		return fieldPageManager;
	}

	public void setPageManager(PageManager inPageManager) 
	{
		this.fieldPageManager = inPageManager;
	}
	
	
	/**
	 * The path comes from the bench's catalog id, so catalog "exam" reads
	 * /exam/data/upload/questions.csv. A missing file returns quietly, with no reindex.
	 */
	public void convert(TestBench inTestBench) throws Exception 
	{
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/questions.csv");
		if( !upload.exists() )
		{
			return;
		}
	
		processProperties(upload, inTestBench.getQuestionSearcher());
		
	}
	
	//take the file name without .jpg up to the first underscore
	//do search for a record whose photo_path matches it
	//if found move into homes/<id>/gallery/images
	//if no home image yet copy to homes/<id>/images/homeimage.jpg

	private void processImages(Searcher inSearcher) {
		String imagepath = "/" + inSearcher.getCatalogId() + "/data/upload/images/";
		List files = getPageManager().getChildrenPaths(imagepath);
		for (Iterator iterator = files.iterator(); iterator.hasNext();) 
		{
			String filename = (String) iterator.next();
			if( filename.endsWith(".jpg"))
			{
				String temp = filename.substring( filename.lastIndexOf("/") + 1,filename.length() - 4);
				String[] id = temp.split("_");
				String photoid = id[0];
				SearchQuery q = inSearcher.createSearchQuery();
				q.addMatches("photo_path", photoid);
				HitTracker hits = inSearcher.search(q);
				if( hits.size() > 0 )
				{
					Data hit = (Data)hits.get(0);
					String mls = hit.get("id");
					Page source = getPageManager().getPage(filename);
					Page destination = getPageManager().getPage("/" + inSearcher.getCatalogId() + "/homes/" + mls + "/gallery/images/" );
					Page destination2 = getPageManager().getPage("/" + inSearcher.getCatalogId() + "/homes/" + mls + "/images/homeimage.jpg" );
					if( !destination2.exists() )
					{
						getPageManager().copyPage(source, destination2);
					}
					getPageManager().movePage(source, destination);
				}
			}
		
		}
	}

	private void processProperties(Page input, Searcher inSearcher) throws Exception
	{
		Reader reader = input.getReader();
		try
		{
			boolean done = false;
			CSVReader read = new CSVReader(reader, ',', '"');
			// The first row is the header, matched to property details in addProperties. Column 0
			// of every later row is the question id.
			String[] headers = read.readNext();
			int idcolumn = 0;
			String line = null;
			int rowNum = 0;
			Data question = null;
			List<Data> otherrows = new ArrayList<Data>();
			
			String[] tabs;
			while ((tabs = read.readNext()) != null) 
			{
				rowNum++;
				String idCell = tabs[idcolumn];
				
				if (idCell != null )
				{
					// Only a change of id triggers a load and save, so in a run of consecutive
					// rows with the same id only the first is used. Ids q1, q1, q2 save q1 once
					// and q2 once, but q1, q2, q1 saves q1 twice.
					if( question == null || !question.getId().equals(idCell) )
					{
						question = createData(inSearcher, headers, tabs, idCell);
						// The casts require the searcher to be a QuestionSearcher and the record
						// to be a Question, or a ClassCastException ends the import.
						QuestionSearcher s = (QuestionSearcher)inSearcher;
						s.getQuestionArchive().saveQuestion((Question)question);
					}
				}
			}
			
		}
		finally
		{
			FileUtils.safeClose(reader);
		}
		// Runs once after all rows are saved, and is skipped if any row throws.
		inSearcher.reIndexAll();
	}

	/**
	 * Reuses the stored question when searchById finds the id, so reimporting updates a record
	 * rather than adding one. Otherwise the searcher creates a new record, and the id is written
	 * as both record id and id property before the cells are applied.
	 */
	protected Data createData( Searcher inSearcher, String[] inHeaders, 	String[] inTabs, String inId) 
		throws Exception
	{
		Data question = (Data)inSearcher.searchById(inId);
		if( question == null )
		{
			question = (Data) inSearcher.createNewData();
		}
		question.setId(inId);
		question.setProperty("id", inId);
		log.info("id" + inId);
		
		addProperties(inSearcher, inHeaders, inTabs, question);
		
		return question;
	}
	

	
	/**
	 * Pairs cells with headers by position, so each row needs at least as many cells as the
	 * header. A cell is stored only when its header names a known property and the trimmed,
	 * escaped value is non-empty, so blank cells leave existing values untouched.
	 */
	protected void addProperties(Searcher inSearcher, String[] inHeaders,
			String[] inInTabs, Data inProduct) {
			for (int i = 0; i < inHeaders.length; i++) 
			{
				String header = inHeaders[i];
				PropertyDetail detail = inSearcher.getPropertyDetails().getDetail(header);
				String val = inInTabs[i].trim();
				
				val = URLUtilities.xmlEscape(val);
	
				if( detail != null)
				{
					if( val != null && val.length() > 0)
					{
						inProduct.setProperty(detail.getId(), val);
					}
				}
				
			}
	}



	

}
