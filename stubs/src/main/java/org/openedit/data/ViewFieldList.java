/* Stand-in for the host framework: the fields shown in one view of a search type. */
package org.openedit.data;

import java.util.ArrayList;

public class ViewFieldList extends ArrayList<PropertyDetail>
{
}
