/* Stand-in for the host framework: saves page settings back to their .xconf file. */
package org.openedit.page;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.openedit.OpenEditException;

public class PageSettingsManager
{
	public void saveSetting(PageSettings inSettings)
	{
		inSettings.getFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(inSettings.getFile()))
		{
			XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
			writer.write(inSettings.toDocument());
			writer.flush();
		}
		catch (Exception ex)
		{
			throw new OpenEditException("Could not save " + inSettings.getFile(), ex);
		}
	}
}
