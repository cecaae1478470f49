package org.elneno;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/** A copy of webapp/ in a new folder, so a test's data stays out of the project. */
public class TestWebapp
{
	public static Path copy(Path inInto) throws IOException
	{
		Path from = Path.of("webapp");
		Path to = inInto.resolve("webapp");
		try (Stream<Path> files = Files.walk(from))
		{
			for (Path file : (Iterable<Path>) files::iterator)
			{
				// Resolving by string lets the copy go to a different file system provider than
				// the source.
				Path target = to.resolve(from.relativize(file).toString());
				// Files.walk gives a folder before its contents, so each folder exists before its
				// files are copied.
				if (Files.isDirectory(file))
				{
					Files.createDirectories(target);
				}
				else
				{
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return to;
	}
}
