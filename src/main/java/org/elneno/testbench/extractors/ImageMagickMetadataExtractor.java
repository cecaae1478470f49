/*
 * Runs the identify command with -verbose on an asset's file and logs what it prints. Only a
 * failed run returns false, after its standard error is logged. The output is logged and not
 * stored on the asset, and an exception is logged while the method still returns true.
 */
package org.elneno.testbench.extractors;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.ExiftoolMetadataExtractor;
import org.entermediadb.asset.scanner.MetadataExtractor;
import org.entermediadb.scripts.ScriptManager;
import org.openedit.repository.ContentItem;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.openedit.util.PathUtilities;

public class ImageMagickMetadataExtractor extends MetadataExtractor
{
	protected Exec fieldExec;
	private static final Log log = LogFactory.getLog(ExiftoolMetadataExtractor.class);

	protected ScriptManager fieldScriptManager;
	

	public ScriptManager getScriptManager() {
		return fieldScriptManager;
	}

	public void setScriptManager(ScriptManager inScriptManager) {
		this.fieldScriptManager = inScriptManager;
	}

	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}

	public boolean extractData(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		String[] supportedTypes = new String[]
		{ "image"};
		PathUtilities.extractPageType(inFile.getName());
		try
		{
			ArrayList<String> base =  new ArrayList<String>();
			// convertlist starts as a copy of the empty base list, so the command is just -verbose
			// and the file's absolute path, e.g. identify -verbose /data/a.jpg.
			ArrayList<String> convertlist  = new ArrayList<String>(base);
			convertlist.add("-verbose");
			convertlist.add(inFile.getAbsolutePath());

			ExecResult result = getExec().runExec("identify", convertlist, true);
			
			if (!result.isRunOk())
			{
				String error = result.getStandardError();
				log.info("error " + error);
				return false;
			}
			base.add(inFile.getAbsolutePath());
			
			String imageinfo = result.getStandardOut();

			log.info("extracted: " + imageinfo);

		}
		catch (Exception e)
		{
			log.error("Could not read metada from asset: " + inAsset.getSourcePath() + e, e);
		}

		return true;
	}
	
}
