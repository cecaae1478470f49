/*
 * Stand-in for the host framework: the settings of one conversion of an asset, by name, with the asset, its
 * archive, the preset (a record whose values name the conversion) and the input and output files.
 */
package org.entermediadb.asset.convert;

import java.util.HashMap;
import java.util.Map;

import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.openedit.Data;
import org.openedit.repository.ContentItem;

public class ConvertInstructions
{
	protected Map<String, String> fieldProperties = new HashMap<String, String>();

	public Map<String, String> getProperties()
	{
		return fieldProperties;
	}

	public void setProperty(String inKey, String inValue)
	{
		if (inValue == null)
		{
			fieldProperties.remove(inKey);
		}
		else
		{
			fieldProperties.put(inKey, inValue);
		}
	}

	protected MediaArchive fieldMediaArchive;
	protected Asset fieldAsset;
	protected Data fieldConvertPreset;
	protected ContentItem fieldInputFile;
	protected String fieldOutputPath;

	public MediaArchive getMediaArchive()
	{
		return fieldMediaArchive;
	}

	public void setMediaArchive(MediaArchive inMediaArchive)
	{
		fieldMediaArchive = inMediaArchive;
	}

	public Asset getAsset()
	{
		return fieldAsset;
	}

	public void setAsset(Asset inAsset)
	{
		fieldAsset = inAsset;
	}

	public String getAssetSourcePath()
	{
		return getAsset() == null ? null : getAsset().getSourcePath();
	}

	public Data getConvertPreset()
	{
		return fieldConvertPreset;
	}

	public void setConvertPreset(Data inPreset)
	{
		fieldConvertPreset = inPreset;
	}

	/** The file set as input, else the asset's original. */
	public ContentItem getInputFile()
	{
		if (fieldInputFile == null && getAsset() != null)
		{
			return getMediaArchive().getOriginalContent(getAsset());
		}
		return fieldInputFile;
	}

	public void setInputFile(ContentItem inFile)
	{
		fieldInputFile = inFile;
	}

	/** The web app path the conversion writes. */
	public String getOutputPath()
	{
		return fieldOutputPath;
	}

	public void setOutputPath(String inPath)
	{
		fieldOutputPath = inPath;
	}

	public ContentItem getOutputFile()
	{
		return getMediaArchive().getContent(getOutputPath());
	}

	/** The page to convert ("pagenum"), 1 when none is set. */
	public int getPageNumber()
	{
		String page = getProperties().get("pagenum");
		return page == null ? 1 : Integer.parseInt(page);
	}

	/** The longest a conversion may run, in ms ("timeout"); -1 for no limit. */
	public long getConversionTimeout()
	{
		String timeout = getProperties().get("timeout");
		return timeout == null ? -1 : Long.parseLong(timeout);
	}

	/** True when an input of the type may be transparent and the output is a PNG, which keeps it. */
	public boolean isTransparencyMaintained(String inType)
	{
		return ("png".equals(inType) || "gif".equals(inType)) && getOutputPath() != null && getOutputPath().endsWith(".png");
	}
}
