/* Stand-in for the host framework: unpacks a zip file into a folder. */
package org.openedit.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil
{
	/** Writes each entry of the zip under the folder; an entry that would land outside it is refused. */
	public void unzip(String inZipPath, String inFolder) throws IOException
	{
		Path folder = new File(inFolder).toPath().toAbsolutePath().normalize();
		try (ZipFile zip = new ZipFile(inZipPath))
		{
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();)
			{
				ZipEntry entry = entries.nextElement();
				Path target = folder.resolve(entry.getName()).normalize();
				if (!target.startsWith(folder))
				{
					throw new IOException("Zip entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory())
				{
					Files.createDirectories(target);
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry))
				{
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
