/*
 * Adds or updates answer choices on existing questions from the catalog's uploaded responses.csv.
 * convert finds the file and passes it, with the bench's question searcher, to processProperties.
 * For each row, that method looks up the question named in the second column and, when it is
 * found, lets processResponses write the response and then saves the question. Cells are taken by
 * position: 0 response id, 1 question id, 2 text, 3 correct flag, 4 image. Rows whose question is
 * not found are skipped.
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
import org.elneno.testbench.Response;
import org.elneno.testbench.TestBench;

public class ResponseImporter  implements Importer
{
	private static final Log log = LogFactory.getLog(ResponseImporter.class);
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
	
	
	public void convert(TestBench inTestBench) throws Exception 
	{
		boolean success = false;
		// A missing file means there are no responses to import, so convert returns without error.
		Page upload = getPageManager().getPage("/" + inTestBench.getCatalogId() + "/data/upload/responses.csv");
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
			// The header row is read only to skip it; cells are taken by position, not by name.
			String[] headers = read.readNext();
			int idcolumn = 0;
			String line = null;
			int rowNum = 0;
			Question question = null;
			List<Data> otherrows = new ArrayList<Data>();
			
			String[] tabs;
			while ((tabs = read.readNext()) != null) 
			{
				rowNum++;
				//second column holds the question id
				String idCell = tabs[1];
				
				
				if (idCell != null )
				{
					// The question is fetched and saved for every row, so several rows for one
					// question each apply their response and save it in turn. The result must be a
					// Question, or the cast fails.
					question = (Question) inSearcher.searchById(idCell);
					if (question != null ){
						processResponses(inSearcher, headers, tabs, question);
						inSearcher.saveData(question, null);
					}
					
				}
			}
			
		}
		finally
		{
			FileUtils.safeClose(reader);
		}
	}

	/**
	 * Each row needs at least five cells, since indexes 0 to 4 are read. A response with the same
	 * id is updated in place; otherwise a new one is added to the question first.
	 */
	protected Data processResponses( Searcher inSearcher, String[] inHeaders, 	String[] inTabs, Question inQuestion) 
		throws Exception
	{
		String responseid = inTabs[0];
		log.info("id" + responseid);
		String text = inTabs[2];
		// parseBoolean yields true only for "true" in any letter case, so "yes" or "1" count as
		// false.
		Boolean correct = Boolean.parseBoolean(inTabs[3]);
		
		Response response = inQuestion.getResponse(responseid);
		if( response == null )
		{
			response = new Response();
			inQuestion.addResponse(response);
		}
		response.setText(text);
		response.setId(responseid);
		response.setProperty("responseimage", inTabs[4]);
		response.setProperty("id", (String) null);

		
		// The correct value is written only when it is true, so a false cell leaves any correct
		// value the response already had.
		if (correct){
			response.setValue("correct", correct);
		}
		
		// Returns the question passed in, not the response.
		return inQuestion;
	}
	

	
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
