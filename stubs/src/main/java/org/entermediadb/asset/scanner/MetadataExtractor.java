/* Stand-in for the host framework: reads metadata from an asset's original file onto the asset. */
package org.entermediadb.asset.scanner;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.repository.ContentItem;

public class MetadataExtractor
{
	/** True when this extractor read the file; the base reads nothing. */
	public boolean extractData(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		return false;
	}
}
