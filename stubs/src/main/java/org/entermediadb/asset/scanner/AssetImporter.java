/*
 * Stand-in for the host framework: makes the asset record for an original file already placed under
 * /WEB-INF/data/<catalogid>/originals/. The asset's sourcepath is the file's path below that folder;
 * it gets the file's name as name and primaryfile, its extension (lower case) as fileformat, its size
 * and modification date, and, when new, the date added and the owner.
 */
package org.entermediadb.asset.scanner;

import java.util.Date;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.OpenEditException;
import org.openedit.page.Page;
import org.openedit.users.User;
import org.openedit.util.PathUtilities;

public class AssetImporter
{
	/** The asset of the page, made or updated and saved; an existing asset with that sourcepath is reused. */
	public Asset createAssetFromPage(MediaArchive inArchive, boolean inFolderBased, User inUser, Page inPage, String inAssetId)
	{
		String originals = "/WEB-INF/data/" + inArchive.getCatalogId() + "/originals/";
		String path = inPage.getPath();
		if (!path.startsWith(originals))
		{
			throw new OpenEditException(path + " is not under " + originals);
		}
		if (!inPage.exists())
		{
			throw new OpenEditException("No file at " + path);
		}
		String sourcepath = path.substring(originals.length());
		Asset asset = inArchive.getAssetBySourcePath(sourcepath);
		if (asset == null)
		{
			asset = inArchive.createAsset(sourcepath);
			asset.setId(inAssetId);
			asset.setValue("assetaddeddate", new Date());
			if (inUser != null)
			{
				asset.setValue("owner", inUser.getId());
			}
		}
		asset.setName(inPage.getName());
		asset.setPrimaryFile(inPage.getName());
		String type = PathUtilities.extractPageType(inPage.getName());
		asset.setValue("fileformat", type == null ? null : type.toLowerCase());
		asset.setValue("filesize", inPage.length());
		asset.setValue("assetmodificationdate", new Date(inPage.getContentItem().getLastModified()));
		inArchive.saveAsset(asset);
		return asset;
	}

	protected AssetUtilities fieldAssetUtilities;

	public AssetUtilities getAssetUtilities()
	{
		if (fieldAssetUtilities == null)
		{
			fieldAssetUtilities = new AssetUtilities();
		}
		return fieldAssetUtilities;
	}

	public void setAssetUtilities(AssetUtilities inUtilities)
	{
		fieldAssetUtilities = inUtilities;
	}
}
