package org.elneno.git.torrent.feed;

import java.io.File;

import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.elneno.git.torrent.SwarmClient;
import org.elneno.git.torrent.TorrentPublish;

/**
 * Publishes a delta-feed. After each new commit, {@link #publishUnit()} packs the
 * objects added since the last unit (a delta — or the base at the first call),
 * seeds it, appends its info-hash to the feed, and points the
 * {@link HeadPointer} at the new head.
 *
 * Each call writes unit {@code name-uN} and {@code name-uN.torrent} under the unit root.
 */
public class FeedPublisher {
    protected final Repository fieldRepo;
    protected final SwarmClient fieldSwarm;
    protected final HeadPointer fieldPointer;
    protected final File fieldUnitRoot;
    protected final String fieldName;
    protected final FeedHead fieldHead = new FeedHead();
    protected ObjectId fieldLastTip; // null until the first (base) unit is published

    public FeedPublisher(final Repository inRepo, final SwarmClient inSwarm, final HeadPointer inPointer,
            final File inUnitRoot, final String inName) {
        fieldRepo = inRepo;
        fieldSwarm = inSwarm;
        fieldPointer = inPointer;
        fieldUnitRoot = inUnitRoot;
        fieldName = inName;
        fieldHead.name = inName;
    }

    /**
     * Packs the current tip as a unit (base if first, else a delta over the
     * previous tip), seeds it, appends it to the feed, and moves the head pointer.
     *
     * @return the new unit's info-hash.
     */
    public String publishUnit() throws Exception {
        // HEAD is read before packing, so the recorded tip is the commit this unit was built for.
        ObjectId tip = fieldRepo.resolve("HEAD");
        int n = fieldHead.units.size();
        // The unit index is the current chain length: the first call writes name-u0, then name-u1,
        // and so on.
        File unitDir = new File(fieldUnitRoot, fieldName + "-u" + n);
        // A null fieldLastTip means no earlier unit, so this pack is the base.
        TorrentPublish.publishDelta(fieldRepo, fieldLastTip, unitDir);
        String infohash = fieldSwarm.seed(unitDir, new File(fieldUnitRoot, fieldName + "-u" + n + ".torrent"));
        // seq equals the new unit's index, so after the first unit it is 0.
        fieldHead.seq = n;
        fieldHead.tip = tip.name();
        fieldHead.units.add(infohash);
        // The pointer is published only after seeding, so followers never see a unit that is not
        // yet available.
        fieldPointer.publish(fieldName, fieldHead);
        // Updated last, so a failure earlier leaves the next call building a delta from the same
        // base.
        fieldLastTip = tip;
        return infohash;
    }

    public FeedHead getHead() {
        return fieldHead;
    }
}
