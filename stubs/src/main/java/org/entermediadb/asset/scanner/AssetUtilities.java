/* Stand-in for the host framework: helpers of the asset importer; here, its metadata reader. */
package org.entermediadb.asset.scanner;

import org.entermediadb.asset.MediaArchive;
import org.openedit.WebPageRequest;

public class AssetUtilities
{
	protected MetaDataReader fieldMetaDataReader;

	public MetaDataReader getMetaDataReader()
	{
		if (fieldMetaDataReader == null)
		{
			fieldMetaDataReader = new MetaDataReader();
		}
		return fieldMetaDataReader;
	}

	public void setMetaDataReader(MetaDataReader inReader)
	{
		fieldMetaDataReader = inReader;
	}

	/** Where an upload's asset goes: users/<user>/<file name>. */
	public String createSourcePath(WebPageRequest inReq, MediaArchive inArchive, String inFileName)
	{
		String name = inFileName.replace('\\', '/');
		return "users/" + inReq.getUserName() + "/" + name.substring(name.lastIndexOf('/') + 1);
	}
}
