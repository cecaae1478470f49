/*
 * Renders a single PDF page to a JPEG with pdftoppm and moves the result to the requested output
 * path. convert first chooses the input file. A non-PDF input falls back to the asset's original,
 * and then to customthumb.png in the asset's generated folder. It then builds the arguments with
 * createCommand and runs pdftoppm with that generated folder as working directory. Last, it finds
 * the JPEG that pdftoppm wrote there under the prefix poppler. updateStatus has nothing to poll,
 * because convert finishes the work before it returns.
 */
package org.elneno.transcoders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.convert.BaseTranscoder;
import org.entermediadb.asset.convert.ConvertInstructions;
import org.entermediadb.asset.convert.ConvertResult;
import org.openedit.Data;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.util.ExecResult;
import org.openedit.util.PathUtilities;

/**
 *
 * Converts one page of a PDF to a JPEG image with pdftoppm. No scaling.
 * 
 */
public class PopplerTranscoder extends BaseTranscoder
{
	private static final Log log = LogFactory.getLog(PopplerTranscoder.class);

	protected String fieldPathToProfile;

	@Override
	public ConvertResult convert(ConvertInstructions inStructions)
	{
		ConvertResult result = new ConvertResult();
		result.setOutput(inStructions.getOutputFile());
		MediaArchive mediaArchive = inStructions.getMediaArchive();
		Asset asset = inStructions.getAsset();

		ContentItem inOutFile = inStructions.getOutputFile();
		String outputpath = inOutFile.getAbsolutePath();
		ContentItem inputFile = inStructions.getInputFile();
		String ext = PathUtilities.extractPageType(inputFile.getPath(), true);

		// When the input is not a PDF, the asset's original is tried next; if that is not a PDF
		// either, customthumb.png from the generated folder is used, and ext keeps the original's
		// extension.
		if (!"pdf".equals(ext))
		{
			ContentItem assetitem = mediaArchive.getOriginalContent(asset);
			ext = PathUtilities.extractPageType(assetitem.getPath(), true);
			if (!"pdf".equals(ext))
			{
				assetitem = mediaArchive.getContent("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" + inStructions.getAssetSourcePath() + "/customthumb.png");
			}
			// A missing fallback file is reported as ok but not complete, so pdftoppm never runs
			// and no error is recorded.
			if (!assetitem.exists())
			{
				ConvertResult status = new ConvertResult();
				status.setComplete(false);
				status.setOk(true);
				return status;
			}
			else
			{
				inputFile = assetitem;
				// The instructions are updated as well, because createCommand reads the input path
				// from them rather than from this local variable.
				inStructions.setInputFile(assetitem);
			}
		}
		// The asset's recorded format, then its detected format, is used only when the path gave
		// no extension.
		if (asset != null)
		{
			if (ext == null)
			{
				ext = asset.getFileFormat();
			}
			if (ext == null)
			{
				ext = asset.getDetectedFileFormat();
			}
		}

		inStructions.isTransparencyMaintained(ext);

		List<String> com = createCommand(inStructions);

		long start = System.currentTimeMillis();

		// Creates the output file's directory so the final move into the output path has a place
		// to land.
		File parentdir = new File(outputpath).getParentFile();
		parentdir.mkdirs();
		long timeout = inStructions.getConversionTimeout();

		ContentItem generatedfolder = mediaArchive.getContent("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" 
			+  inStructions.getAssetSourcePath() + "/");
		// The generated folder is the working directory, so the relative prefix poppler makes
		// pdftoppm write its JPEG there.
		ExecResult execresult = getExec().runExec("pdftoppm", com, true, new File(generatedfolder.getAbsolutePath()),timeout);


		boolean ok = execresult.isRunOk();
		result.setOk(ok);

		if (ok)
		{
			result.setComplete(true);
			//Look for the generated file with the page number unpadded, then zero-padded to 2, 3 and 4 digits
			int page = inStructions.getPageNumber();
			// For page 7 the names tried in turn are poppler-7.jpg, poppler-07.jpg,
			// poppler-007.jpg and poppler-0007.jpg, and the first that exists is kept.
			Page output = mediaArchive.getPageManager().getPage("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" + inStructions.getAssetSourcePath() + "/poppler-"+page+".jpg");
			String pagevala = StringUtils.leftPad(String.valueOf(page), 2, '0');

			if (!output.exists())
			{
				log.info(output.getName() + "not present");
				output = mediaArchive.getPageManager().getPage("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" + inStructions.getAssetSourcePath() + "/poppler-"+pagevala+".jpg");
			}	
			if (!output.exists())
			{
				log.info(output.getName() + "not present");
				pagevala = StringUtils.leftPad(String.valueOf(page), 3, '0');
				output = mediaArchive.getPageManager().getPage("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" + inStructions.getAssetSourcePath() + "/poppler-"+pagevala+".jpg");				
			}
			if (!output.exists())
			{
				log.info(output.getName() + "not present");
				pagevala = StringUtils.leftPad(String.valueOf(page), 4, '0');
				output = mediaArchive.getPageManager().getPage("/WEB-INF/data/" + mediaArchive.getCatalogId() + "/generated/" + inStructions.getAssetSourcePath() + "/poppler-"+pagevala+".jpg");
			}
			if (output.exists())
			{
				//rename it
				Page target = mediaArchive.getPageManager().getPage(inStructions.getOutputPath());
				// Moving rather than copying takes the file out of the generated folder, so a
				// later run does not find this page's leftover.
				mediaArchive.getPageManager().movePage(output, target);
				log.info("Renaming" + output.getContentItem().getAbsolutePath() + " to " + target.getContentItem().getAbsolutePath());
			}
			else
			{
				// Ok and complete both stay true even when no file was found; only this log line
				// records it.
				log.info("output file not found");
			}

			log.info("Asset: " + asset.getId() + " PdfImages Convert complete in:" + (System.currentTimeMillis() - start) + " Preset:" + inStructions.getConvertPreset() + " " + inOutFile.getName());
		}
		else
		{
			// A failed run stores pdftoppm's standard error in the result.
			log.info("Could not exec: " + execresult.getStandardError());
			result.setError(execresult.getStandardError());
		}

		return result;
	}


	/**
	 * Builds only the arguments; the program name pdftoppm is passed separately to runExec.
	 */
	protected List<String> createCommand(ConvertInstructions inStructions)
	{
		List<String> com = new ArrayList();

		//pdftoppm -f 5 -l 5 -rx 300 -ry 300 -jpegopt quality=90,progressive=y -jpeg test.pdf poppler
		int page = inStructions.getPageNumber();
		// Negative page numbers become 0, and the first and last page get the same value so that
		// exactly one page is rendered.
		page = Math.max(0, page);
		
		com.add("-f");
		com.add(String.valueOf(page));

		com.add("-l");
		com.add(String.valueOf(page));

		// Renders at 300 DPI both ways with no scaling, so the image size follows the page size.
		com.add("-rx");
		com.add("300");

		com.add("-ry");
		com.add("300");

		com.add("-jpegopt");
		com.add("quality=90,progressive=y");
		
		com.add("-jpeg");

		ContentItem inputitem = inStructions.getInputFile();
		com.add(inputitem.getAbsolutePath());

		com.add("poppler"); //output file prefix

		return com;

	}

	/**
	 * Always reports complete and ok, since convert runs pdftoppm synchronously.
	 */
	public ConvertResult updateStatus(Data inTask, ConvertInstructions inStructions)
	{
		log.info("Should not need to check status on imagemagic... maybe use missinginput?" + inStructions.getAssetSourcePath() + " " + inStructions.getProperties());
		
		ConvertResult status = new ConvertResult();
		status.setComplete(true);
		status.setOk(true);
		return status;
	}

}
