/*
 * Stand-in for the host framework: a counter kept in a properties file, as "<labelName>=<last count>".
 * Each increment reads the file, adds one and writes it back, so counts go on across restarts.
 */
package org.openedit.util;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import org.openedit.OpenEditException;

public class IntCounter
{
	protected String fieldLabelName = "count";
	protected File fieldCounterFile;

	public String getLabelName()
	{
		return fieldLabelName;
	}

	public void setLabelName(String inLabelName)
	{
		fieldLabelName = inLabelName;
	}

	public File getCounterFile()
	{
		return fieldCounterFile;
	}

	public void setCounterFile(File inCounterFile)
	{
		fieldCounterFile = inCounterFile;
	}

	/** Adds one to the stored count (0 when there is none yet), saves it and returns it. */
	public int incrementCount()
	{
		synchronized (IntCounter.class)
		{
			Properties props = new Properties();
			if (fieldCounterFile.exists())
			{
				try (Reader in = new FileReader(fieldCounterFile))
				{
					props.load(in);
				}
				catch (IOException ex)
				{
					throw new OpenEditException("Could not read counter " + fieldCounterFile, ex);
				}
			}
			String current = props.getProperty(getLabelName());
			int count = current == null || current.trim().isEmpty() ? 0 : Integer.parseInt(current.trim());
			count++;
			props.setProperty(getLabelName(), String.valueOf(count));
			if (fieldCounterFile.getParentFile() != null)
			{
				fieldCounterFile.getParentFile().mkdirs();
			}
			try (Writer out = new FileWriter(fieldCounterFile))
			{
				props.store(out, null);
			}
			catch (IOException ex)
			{
				throw new OpenEditException("Could not save counter " + fieldCounterFile, ex);
			}
			return count;
		}
	}
}
