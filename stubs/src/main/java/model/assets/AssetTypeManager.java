/*
 * Stand-in for the host's script class model.assets.AssetTypeManager: gives assets their "assettype" from
 * the kind of their file format (image, video, audio, document or default), in the media archive of the
 * request it was given (page value "mediaarchive").
 */
package model.assets;

import java.util.List;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.WebPageRequest;

public class AssetTypeManager
{
	protected WebPageRequest fieldContext;

	public void setContext(WebPageRequest inReq)
	{
		fieldContext = inReq;
	}

	/** Sets the type of each asset that has none; saves them when asked. */
	public void setAssetTypes(List<Asset> inAssets, boolean inSave)
	{
		MediaArchive archive = (MediaArchive) fieldContext.getPageValue("mediaarchive");
		for (Asset asset : inAssets)
		{
			if (asset.get("assettype") == null)
			{
				asset.setValue("assettype", archive.getMediaRenderType(asset.get("fileformat")));
			}
			if (inSave)
			{
				archive.saveAsset(asset);
			}
		}
	}
}
