/*
 * Stand-in for the host framework: replaces an asset's original. The new file is copied into the folder
 * originals/<sourcepath>/ under its own name, which becomes the asset's primary file and file format.
 */
package org.entermediadb.asset;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.repository.ContentItem;
import org.openedit.util.PathUtilities;

public class AssetManager
{
	protected MediaArchive fieldMediaArchive;

	public AssetManager(MediaArchive inArchive)
	{
		fieldMediaArchive = inArchive;
	}

	public void replaceOriginal(Asset inAsset, List inFiles)
	{
		for (Object one : inFiles)
		{
			ContentItem item = (ContentItem) one;
			String path = fieldMediaArchive.getOriginalsPath() + inAsset.getSourcePath() + "/" + item.getName();
			Page target = fieldMediaArchive.getPageManager().getPage(path);
			try (InputStream in = item.getInputStream(); OutputStream out = fieldMediaArchive.getPageManager().saveToStream(target))
			{
				IOUtils.copy(in, out);
			}
			catch (IOException ex)
			{
				throw new OpenEditException("Could not replace the original of " + inAsset.getSourcePath(), ex);
			}
			inAsset.setPrimaryFile(item.getName());
			String type = PathUtilities.extractPageType(item.getName());
			inAsset.setValue("fileformat", type == null ? null : type.toLowerCase());
		}
	}
}
