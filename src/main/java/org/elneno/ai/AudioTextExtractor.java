/*
 * Transcribes the speech in audio and video assets and stores the text on the asset. extractData
 * skips other render types and missing files. It then runs the external whisper command with a
 * fixed model and English language, which writes a plain-text transcript into a new directory
 * under /tmp. It reads that file back and saves it as the asset property "whisper-transcript". The
 * Exec given to setExec must be set before extractData runs. Every failure is logged and returns
 * false; true comes only after a non-empty transcript is saved.
 */
package org.elneno.ai;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.Asset;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.scanner.MetadataExtractor;
import org.openedit.repository.ContentItem;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;

public class AudioTextExtractor extends MetadataExtractor
{
	private static final Log log = LogFactory.getLog(AudioTextExtractor.class);

	protected Exec fieldExec;

	public boolean extractData(MediaArchive inArchive, ContentItem inFile, Asset inAsset)
	{
		try
		{
			String mediatype = inArchive.getMediaRenderType(inAsset.getDetectedFileFormat());

			if (!"audio".equals(mediatype) && !"video".equals(mediatype))
			{
				return false;
			}

			File source = new File(inFile.getAbsolutePath());

			if (!source.exists())
			{
				log.warn("File missing for transcription: " + inFile.getAbsolutePath());
				return false;
			}

			// The output directory is named from the current epoch milliseconds, so separate runs
			// normally write to separate directories.
			String uniqueName = "whisper_" + Instant.now().toEpochMilli();
			Path outDir = Paths.get("/tmp", uniqueName);
			Files.createDirectories(outDir);

			List<String> args = new ArrayList<>();
			args.add(source.getAbsolutePath());
			args.add("--model");
			args.add("tiny");
			args.add("--language");
			args.add("en");
			args.add("--output_dir");
			args.add(outDir.toString());
			args.add("--output_format");
			args.add("txt");

			ExecResult result = getExec().runExec("whisper", args, true);

			if (!result.isRunOk())
			{
				log.error("Whisper execution failed: " + result.getStandardError());
				return false;
			}

			// The transcript is looked up under the input's name with only its last extension
			// replaced by .txt, e.g. clip.final.mp4 gives clip.final.txt.
			String baseName = source.getName().replaceAll("\\.[^.]+$", "");
			Path transcriptPath = outDir.resolve(baseName + ".txt");

			if (!Files.exists(transcriptPath))
			{
				log.warn("Transcript file not found: " + transcriptPath);
				return false;
			}

			String transcript = Files.readString(transcriptPath).trim();

			if (transcript.isEmpty())
			{
				log.warn("Transcript is empty for asset: " + inAsset.getSourcePath());
				return false;
			}

			inAsset.setProperty("whisper-transcript", transcript);
			inArchive.saveAsset(inAsset);
			log.info("Stored transcript for asset: " + inAsset.getSourcePath());
			return true;
		}
		catch (Exception e)
		{
			log.error("Error extracting audio text for " + inAsset.getSourcePath(), e);
		}

		return false;
	}

	public Exec getExec()
	{
		return fieldExec;
	}

	public void setExec(Exec inExec)
	{
		fieldExec = inExec;
	}
}
