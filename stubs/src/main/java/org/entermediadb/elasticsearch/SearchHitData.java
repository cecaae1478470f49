/* Stand-in for the host framework: a raw search hit, before it is loaded as its searcher's Data. */
package org.entermediadb.elasticsearch;

import org.openedit.data.BaseData;

public class SearchHitData extends BaseData
{
}
