/* Stand-in for the host framework: the declared fields of a search type. */
package org.openedit.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertyDetails implements Iterable<PropertyDetail>
{
	protected Map<String, PropertyDetail> fieldDetails = new LinkedHashMap<String, PropertyDetail>();

	public PropertyDetail getDetail(String inId)
	{
		return fieldDetails.get(inId);
	}

	public void addDetail(PropertyDetail inDetail)
	{
		fieldDetails.put(inDetail.getId(), inDetail);
	}

	public boolean isEmpty()
	{
		return fieldDetails.isEmpty();
	}

	public Iterator<PropertyDetail> iterator()
	{
		return new ArrayList<PropertyDetail>(fieldDetails.values()).iterator();
	}
}
