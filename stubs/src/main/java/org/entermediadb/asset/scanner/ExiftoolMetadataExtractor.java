/* Stand-in for the host framework: the host's exiftool extractor; the project only names it for a logger. */
package org.entermediadb.asset.scanner;

/**
 * Here the extractor is empty and reads nothing, unlike the host's extractor, which runs exiftool.
 */
public class ExiftoolMetadataExtractor extends MetadataExtractor
{
}
