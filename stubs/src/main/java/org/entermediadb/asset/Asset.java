/* Stand-in for the host framework: a file kept by a catalog, as a record; its original is under WEB-INF/data/<catalogid>/originals/<sourcepath>. */
package org.entermediadb.asset;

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
}
