/* Stand-in for the host framework: helpers of the asset importer; here, its metadata reader. */
package org.entermediadb.asset.scanner;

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
}
