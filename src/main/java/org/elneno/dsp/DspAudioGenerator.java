/*
 * Streams one audio clip for a beam and time range by joining stored FLAC segments with ffmpeg.
 * generate converts the request between seconds and chunk indices. It queries the dspwindow
 * records with isolator timewindow that overlap the range, sorted by start_chunk, and writes a
 * temporary ffmpeg concat playlist. The playlist names each segment file with inpoint/outpoint
 * trims. ffmpeg then encodes the joined audio in the format named by the request path's extension
 * and writes it straight into the response stream. Segment files are found under the catalog's dsp
 * folder as <beam>/timewindow_<beam>_<start>_<end>.flac.
 */
package org.elneno.dsp;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.entermediadb.asset.MediaArchive;
import org.entermediadb.asset.modules.MediaArchiveModule;
import org.openedit.Data;
import org.openedit.ModuleManager;
import org.openedit.OpenEditException;
import org.openedit.WebPageRequest;
import org.openedit.data.Searcher;
import org.openedit.generators.BaseGenerator;
import org.openedit.generators.Output;
import org.openedit.hittracker.HitTracker;
import org.openedit.hittracker.SearchQuery;
import org.openedit.page.Page;
import org.openedit.util.Exec;
import org.openedit.util.ExecResult;
import org.openedit.util.PathUtilities;

public class DspAudioGenerator extends BaseGenerator
{
    private static final Log log = LogFactory.getLog(DspAudioGenerator.class);
    protected ModuleManager fieldModuleManager;
    /**
     * sampleRate and chunkSize together give the length of one chunk in seconds, which is used for
     * every chunk/second conversion below.
     */
    protected int sampleRate = 48000;
    protected int chunkSize = 4096;

    public ModuleManager getModuleManager()
    {
        return this.fieldModuleManager;
    }

    public void setModuleManager(final ModuleManager inModuleManager) {
        this.fieldModuleManager = inModuleManager;
    }

    @Override
    public boolean canGenerate(final WebPageRequest inReq) {
        final String mime = inReq.getPage().getMimeType();
        return mime != null && mime.startsWith("audio/");
    }

    @Override
    public void generate(final WebPageRequest inReq, final Page inPage, final Output inOut) throws OpenEditException {
        final MediaArchiveModule archiveModule = (MediaArchiveModule)this.getModuleManager().getBean("MediaArchiveModule");
        final MediaArchive archive = archiveModule.getMediaArchive(inReq);
        final String ext = PathUtilities.extractPageType(inReq.getPath());
        final String beam = inReq.findValue("beam");

        double reqStartSeconds = 0.0;
        double reqEndSeconds = 0.0;
        long queryStartChunk = 0L;
        long queryEndChunk = 0L;
        // With the defaults, 4096 / 48000 is about 0.085333 seconds per chunk.
        final double secondsPerChunk = (double)this.chunkSize / this.sampleRate;
        final String startS = inReq.findValue("start_s");
        // Seconds mode widens the range outward to whole chunks, for example start_s=1.0 gives
        // floor(11.72)=11 and end_s=2.0 gives ceil(23.44)=24; end_s is required whenever start_s
        // is given.
        if (startS != null) {
            reqStartSeconds = Double.parseDouble(startS);
            reqEndSeconds = Double.parseDouble(inReq.findValue("end_s"));
            queryStartChunk = (long)Math.floor(reqStartSeconds / secondsPerChunk);
            queryEndChunk = (long)Math.ceil(reqEndSeconds / secondsPerChunk);
        }
        else {
            // Chunk mode treats end_chunk as inclusive, so start_chunk=10 and end_chunk=20 give
            // 0.8533 s to 21 × 0.085333 = 1.792 s.
            queryStartChunk = Long.parseLong(inReq.findValue("start_chunk"));
            queryEndChunk = Long.parseLong(inReq.findValue("end_chunk"));
            reqStartSeconds = queryStartChunk * secondsPerChunk;
            reqEndSeconds = (queryEndChunk + 1L) * secondsPerChunk;
        }
        if (reqEndSeconds < reqStartSeconds) {
            throw new OpenEditException("End time is before start time");
        }
        final Searcher dsp = archive.getSearcher("dspwindow");
        final SearchQuery q = dsp.query().exact("beam_id", beam).exact("isolator", "timewindow").getQuery();
        // The strict bounds with +1 and -1 make the overlap test inclusive: start_chunk <=
        // queryEndChunk and end_chunk >= queryStartChunk.
        q.addLessThan(dsp.getDetail("start_chunk"), queryEndChunk + 1L);
        q.addGreaterThan(dsp.getDetail("end_chunk"), queryStartChunk - 1L);
        q.addSortBy("start_chunk");
        final HitTracker windows = dsp.search(q);
        if (windows.isEmpty()) {
            throw new OpenEditException("No windows overlap request");
        }
        File playlist = null;
        try {
            // dspRootDir is made canonical so the isInside prefix check compares two resolved
            // paths.
            final String dspRoot = "/WEB-INF/data/" + archive.getCatalogId() + "/dsp";
            final File dspRootDir = new File(archive.getPageManager().getPage(dspRoot).getContentItem().getAbsolutePath()).getCanonicalFile();
            playlist = File.createTempFile("ffmpeg_concat_", ".txt");
            try (final BufferedWriter writer = new BufferedWriter(new FileWriter(playlist))) {
                for (final Object o : windows) {
                    final Data row = (Data)o;
                    final long fileStartChunk = Long.parseLong(row.get("start_chunk"));
                    final long fileEndChunk = Long.parseLong(row.get("end_chunk"));
                    final double fileStartSeconds = fileStartChunk * secondsPerChunk;
                    final double fileEndSeconds = (fileEndChunk + 1L) * secondsPerChunk;
                    final double intersectStart = Math.max(reqStartSeconds, fileStartSeconds);
                    final double intersectEnd = Math.min(reqEndSeconds, fileEndSeconds);
                    // A window the chunk query matched may still share no time with the seconds
                    // range after rounding; it is left out rather than written as an empty trim.
                    if (intersectEnd <= intersectStart) {
                        continue;
                    }
                    final String beamId = row.get("beam_id");
                    final String filename = "timewindow_" + beamId + "_" + fileStartChunk + "_" + fileEndChunk + ".flac";
                    final String relPath = dspRoot + "/" + beamId + "/" + filename;
                    final Page audioPage = archive.getPageManager().getPage(relPath);
                    if (audioPage == null || !audioPage.exists()) {
                        DspAudioGenerator.log.error("Missing audio segment: " + relPath);
                    }
                    else if (!this.isInside(dspRootDir, new File(audioPage.getContentItem().getAbsolutePath()))) {
                        DspAudioGenerator.log.error("Audio segment outside data folder: " + relPath);
                    }
                    else {
                        // The trim points are relative to the segment's own start; a file covering
                        // chunks 20..40 (1.7067 s onward) and a request of 1.0 to 2.0 s give
                        // inpoint 0 and outpoint about 0.2933.
                        final double inpoint = intersectStart - fileStartSeconds;
                        final double outpoint = inpoint + (intersectEnd - intersectStart);
                        final String audioFilePath = audioPage.getContentItem().getAbsolutePath();
                        // Each single quote in the path is closed, escaped and reopened, so the
                        // concat demuxer reads the path literally inside its quotes.
                        writer.write("file '" + audioFilePath.replace("'", "'\\''") + "'");
                        writer.newLine();
                        // A null Locale applies no localization, so the number is always written
                        // with a '.' decimal point whatever the server's default locale.
                        writer.write(String.format((Locale)null, "inpoint %.4f", inpoint));
                        writer.newLine();
                        writer.write(String.format((Locale)null, "outpoint %.4f", outpoint));
                        writer.newLine();
                    }
                }
            }
            final Exec exec = (Exec)archive.getBean("exec");
            final List<String> args = new ArrayList<String>();
            args.add("-hide_banner");
            args.add("-loglevel");
            args.add("error");
            args.add("-f");
            args.add("concat");
            // -safe 0 lets the concat demuxer accept the absolute paths written in the playlist.
            args.add("-safe");
            args.add("0");
            args.add("-i");
            args.add(playlist.getAbsolutePath());
            args.add("-f");
            args.add(ext);
            // pipe:1 sends ffmpeg's encoded output to its standard output, which runExecStream
            // copies into the buffered response stream.
            args.add("pipe:1");
            final OutputStream raw = inOut.getStream();
            final BufferedOutputStream out = new BufferedOutputStream(raw, 65536);
            DspAudioGenerator.log.info("Running ffmpeg concat with playlist: " + playlist.getAbsolutePath());
            final ExecResult result = exec.runExecStream("ffmpeg", args, out, -1L);
            // A failed run is reported with ffmpeg's standard error; with -loglevel error it holds
            // only error messages.
            if (!result.isRunOk()) {
                throw new OpenEditException("ffmpeg failed: " + result.getStandardError());
            }
            out.flush();
        }
        catch (IOException e) {
            throw new OpenEditException(e);
        }
        finally {
            // The playlist is deleted whether ffmpeg succeeded, failed or the playlist could not
            // be written.
            if (playlist != null && playlist.exists()) {
                playlist.delete();
            }
        }
    }

    private boolean isInside(final File inBaseDir, final File inFile) throws IOException {
        // Resolves the candidate file canonically and tests path-component containment under the
        // already canonical base directory.
        return inFile.getCanonicalFile().toPath().startsWith(inBaseDir.toPath());
    }
}
