/*
 * Links a remote id to an uploaded asset. A record in embeddedassets is found or created for the
 * remoteid value, and the uploaded file becomes an asset whose id is stored back on that record.
 */
package org.elneno.testbench.modules;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.upload.FileUpload;
import org.entermediadb.asset.upload.FileUploadItem;
import org.entermediadb.asset.upload.UploadRequest;
import org.openedit.Data;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.page.Page;
import org.elneno.testbench.TestBench;

public class EmbedModule extends BaseTestingModule {
	private static final Log log = LogFactory.getLog(EmbedModule.class);

	public Data loadOrCreateRemoteAsset(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher embedsearcher = bench.getSearcher("embeddedassets");
		String remoteid = inReq.findValue( "remoteid");
		if( remoteid == null)
		{
			return null;
		}
		
		Data targetdata = embedsearcher.query().exact("remoteid",remoteid).searchOne();
		// A missing record is created and saved at once, so later calls with the same remoteid
		// reuse it.
		if( targetdata == null)
		{
			targetdata = embedsearcher.createNewData();
			targetdata.setValue("remoteid",remoteid);
			embedsearcher.saveData( targetdata);
		}

		inReq.putPageValue("remoteasset", targetdata);
		
		return targetdata;
	}
	
	public void handleUpload(WebPageRequest inReq)
	{
		TestBench bench = getTestBench(inReq);
		Searcher embedsearcher = bench.getSearcher("embeddedassets");
		Searcher assetsearcher = bench.getSearcher("asset");
		
		FileUpload command = (FileUpload) bench.getSearcherManager().getModuleManager().getBean( "fileUpload");
		UploadRequest properties = command.parseArguments(inReq);
		Data remote = loadOrCreateRemoteAsset(inReq);
		if( remote == null)
		{
			return;
		}
		// Only the first uploaded file is used; the upload ends quietly when the remote id, the
		// file or a usable file name is missing.
		FileUploadItem firstItem = properties.getFirstItem();
		if( firstItem == null)
		{
			return;
		}
		String filename = baseFileName(firstItem.getName());
		if( filename == null)
		{
			return;
		}
		// Each upload gets its own temp folder named from the catalog id plus the current
		// milliseconds, e.g. catalog demo at 12345 gives /WEB-INF/data/temp/demo12345/a.png.
		String pathroot = "/WEB-INF/data/temp/" + bench.getCatalogId() + System.currentTimeMillis() +  "/" + filename; 

		properties.saveFileAs(firstItem, pathroot, inReq.getUser());
		
		Page page = getPageManager().getPage(pathroot);
		
		HashMap vals = new HashMap();
		String sourcepath =  "RemoteEmbeds/" + remote.getId();
		Asset newasset = bench.createAsset(page,vals,inReq.getUser(),null);
		String[] fields = inReq.getRequestParameters("field");
		// The field request parameters list which asset fields updateData copies from the request
		// before the asset is saved.
		assetsearcher.updateData(inReq, fields, newasset);
		assetsearcher.saveData(newasset);
		remote.setValue("assetid",newasset.getId());
		embedsearcher.saveData(remote);
		inReq.putPageValue("remoteasset", remote);
	}

	private String baseFileName(String inName)
	{
		if( inName == null)
		{
			return null;
		}
		int cut = Math.max(inName.lastIndexOf('/'), inName.lastIndexOf('\\'));
		String name = inName.substring(cut + 1);
		if( name.isEmpty() || ".".equals(name) || "..".equals(name))
		{
			return null;
		}
		return name;
	}
	
}
