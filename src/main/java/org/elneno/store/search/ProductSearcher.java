package org.elneno.store.search;

import org.elneno.store.Product;
import org.entermediadb.elasticsearch.searchers.BaseElasticSearcher;
import org.openedit.Data;

/**
 * The searcher of the store's products (search type "product"): its records are Products.
 */
public class ProductSearcher extends BaseElasticSearcher
{
	public Data createNewData()
	{
		// New records of this searcher start as empty Products.
		return new Product();
	}
}
