/*
 * Stand-in for the host framework: reads an original file's size and date onto its asset, then hands the
 * file to each of its metadata extractors in order.
 */
package org.entermediadb.asset.scanner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.repository.ContentItem;

public class MetaDataReader
{
	protected List<MetadataExtractor> fieldMetadataExtractors = new ArrayList<MetadataExtractor>();

	public List<MetadataExtractor> getMetadataExtractors()
	{
		return fieldMetadataExtractors;
	}

	public void setMetadataExtractors(List<MetadataExtractor> inExtractors)
	{
		fieldMetadataExtractors = inExtractors;
	}

	public void updateAsset(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		inAsset.setValue("filesize", inFile.getLength());
		inAsset.setValue("assetmodificationdate", new Date(inFile.getLastModified()));
		for (MetadataExtractor extractor : getMetadataExtractors())
		{
			extractor.extractData(inArchive, inFile, inAsset);
		}
	}
}
