/* Stand-in for the host framework: the searcher of view definitions. */
package org.entermediadb.elasticsearch.searchers;

public class ElasticViewSearcher extends BaseElasticSearcher
{
}
