/* Stand-in for the host framework: the searcher of a catalog's assets, whose records are Assets. */
package org.entermediadb.asset.search;

import org.entermediadb.asset.Asset;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;

public class AssetSearcher extends BaseElasticSearcher
{
	public Data createNewData()
	{
		return new Asset();
	}
}
