package org.elneno.git.torrent.feed;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PackParser;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.elneno.git.torrent.SwarmClient;

/**
 * A follower of a delta-feed. It reconstructs the publisher's history from a
 * chain of torrent units (a base, then update deltas) and only ever fetches the
 * units it has not yet applied.
 *
 * Each unit's pack is fetched through the {@link SwarmClient}, then its pack
 * bytes are ingested into this follower's own repository as objects
 * (PackParser + ObjectInserter).
 */
public class FeedFollower {
    protected final Repository fieldRepo;
    protected final SwarmClient fieldSwarm;
    protected final HeadPointer fieldPointer;
    protected final String fieldName;
    /**
     * Only in memory: a new follower starts at 0 and re-fetches every unit.
     */
    protected int fieldApplied; // units already ingested (index into FeedHead.units)

    public FeedFollower(final Repository inRepo, final SwarmClient inSwarm, final HeadPointer inPointer,
            final String inName) {
        fieldRepo = inRepo;
        fieldSwarm = inSwarm;
        fieldPointer = inPointer;
        fieldName = inName;
    }

    /**
     * Pulls only the units not yet applied, in order, and advances the local tip
     * to the feed's current tip. Returns how many units were fetched this call.
     */
    public int sync() throws Exception {
        FeedHead head = fieldPointer.resolve(fieldName);
        // Nothing published yet means nothing to do, and the ref stays untouched.
        if (head == null) {
            return 0;
        }
        int fetched = 0;
        // Units are applied in list order, since each delta depends on objects from earlier ones.
        for (int i = fieldApplied; i < head.units.size(); i++) {
            ingest(head.units.get(i));
            // Advanced per unit, so a failure mid-loop resumes from the failed unit on the next
            // sync.
            fieldApplied++;
            fetched++;
        }
        ObjectId tip = ObjectId.fromString(head.tip);
        RefUpdate update = fieldRepo.updateRef("refs/heads/main");
        update.setNewObjectId(tip);
        // Forced because the tip is taken from the head record, not checked as a fast-forward of
        // the local ref.
        update.setForceUpdate(true);
        update.update();
        return fetched;
    }

    /** Fetches one unit's pack and ingests its objects into the local repo. */
    protected void ingest(final String inInfohash) throws Exception {
        try (InputStream pack = fieldSwarm.fetchPack(inInfohash)) {
            if (pack == null) {
                // A missing pack aborts sync before the ref moves, so the local tip never points
                // at absent objects.
                throw new IllegalStateException("No pack for unit " + inInfohash);
            }
            ObjectInserter inserter = fieldRepo.newObjectInserter();
            try {
                PackParser parser = inserter.newPackParser(pack);
                parser.parse(NullProgressMonitor.INSTANCE);
                // Flush makes the parsed objects visible before the ref is updated to point at
                // them.
                inserter.flush();
            } finally {
                inserter.close();
            }
        }
    }

    /** Reads a file from the tree of the local refs/heads/main commit. */
    public String readFile(final String inPath) throws Exception {
        ObjectId tip = fieldRepo.resolve("refs/heads/main");
        try (RevWalk walk = new RevWalk(fieldRepo)) {
            RevCommit commit = walk.parseCommit(tip);
            try (TreeWalk tw = TreeWalk.forPath(fieldRepo, inPath, commit.getTree())) {
                // TreeWalk.forPath returns null if the path is absent in the tip tree.
                return new String(fieldRepo.open(tw.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        }
    }
}
