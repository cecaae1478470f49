/* Stand-in for the host framework: a file kept by a catalog, as a record; its original is under WEB-INF/data/<catalogid>/originals/<sourcepath>. */
package org.entermediadb.asset;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.openedit.data.BaseData;

public class Asset extends BaseData
{
	/** The name of the original file, inside the sourcepath folder when the sourcepath is a folder. */
	public String getPrimaryFile()
	{
		return get("primaryfile");
	}

	public void setPrimaryFile(String inName)
	{
		setValue("primaryfile", inName);
	}

	/** The file format found for the original: its "fileformat". */
	public String getDetectedFileFormat()
	{
		return get("fileformat");
	}

	/** The asset is filed in the category: its id joins the values of "category". */
	public void addCategory(Category inCategory)
	{
		if (inCategory == null)
		{
			return;
		}
		Collection<String> ids = getValues("category");
		List<String> all = ids == null ? new ArrayList<String>() : new ArrayList<String>(ids);
		if (!all.contains(inCategory.getId()))
		{
			all.add(inCategory.getId());
		}
		setValue("category", all);
	}

	public void clearCategories()
	{
		setValue("category", null);
	}

	/** The asset's file format: its "fileformat". */
	public String getFileFormat()
	{
		return get("fileformat");
	}
}
