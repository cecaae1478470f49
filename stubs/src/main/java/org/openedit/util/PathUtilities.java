/* Stand-in for the host framework: takes file names, page names and extensions out of paths. */
package org.openedit.util;

public class PathUtilities
{
	/** The last segment of the path: "/a/b.html" gives "b.html". */
	public static String extractFileName(String inPath)
	{
		if (inPath == null)
		{
			return null;
		}
		String path = inPath.replace('\\', '/');
		if (path.endsWith("/") && path.length() > 1)
		{
			path = path.substring(0, path.length() - 1);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The file name without its extension: "/a/b.html" gives "b". */
	public static String extractPageName(String inPath)
	{
		String name = extractFileName(inPath);
		if (name == null)
		{
			return null;
		}
		int dot = name.lastIndexOf('.');
		return dot == -1 ? name : name.substring(0, dot);
	}

	/** The extension of the file name, without the dot: "/a/b.html" gives "html"; null when it has none. */
	public static String extractPageType(String inPath)
	{
		String name = extractFileName(inPath);
		if (name == null)
		{
			return null;
		}
		int dot = name.lastIndexOf('.');
		return dot == -1 || dot == name.length() - 1 ? null : name.substring(dot + 1);
	}

	/** The path without the file's extension: "/a/b.html" gives "/a/b". */
	public static String extractPagePath(String inPath)
	{
		String type = extractPageType(inPath);
		return type == null ? inPath : inPath.substring(0, inPath.length() - type.length() - 1);
	}

	/** The extension, lower-cased when inLowerCase: "/a/B.PDF" gives "pdf". */
	public static String extractPageType(String inPath, boolean inLowerCase)
	{
		String type = extractPageType(inPath);
		return type != null && inLowerCase ? type.toLowerCase() : type;
	}
}
