/* Stand-in for the host framework: a category kept by an ElasticCategorySearcher. */
package org.entermediadb.elasticsearch.categories;

import org.entermediadb.asset.Category;

public class ElasticCategory extends Category
{
}
