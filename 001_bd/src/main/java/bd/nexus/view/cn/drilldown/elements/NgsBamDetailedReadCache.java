/*
 * Read cache for detailed short reads that takes its BAM input, local-file status and chromosome
 * mapping from the local file selector. It builds each read, mismatches included, from a SAMRecord
 * and the reference sub-sequence.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;

public class NgsBamDetailedReadCache extends BAMDetailedReadCache<NgsBamDetailedRead> {
    private static final NgsBamDetailedRead[] EMPTY_READS = new NgsBamDetailedRead[0];

    private final BAMLocalFileSelector localFileSelector;

    public NgsBamDetailedReadCache(UiCramRefManager cramRefManager, BAMLocalFileSelector localFileSelector) {
        super(cramRefManager);
        this.localFileSelector = localFileSelector;
    }

    boolean isLocalBamFileSelecting(HardRepaintCacheListener hardRepaintCacheListener) {
        return localFileSelector.isLocalBamFileSelecting(hardRepaintCacheListener);
    }

    boolean isLocalBamFileAvailable() {
        return localFileSelector.isLocalBamFileAvailable();
    }

    @Override
    int getBamFileChromIndex(int nxChromIndex) {
        return localFileSelector.getBamFileChromIndex(nxChromIndex);
    }

    @Override
    WorkerQuery createWorkerQuery(int refIndex, int start, byte[] refSubSeq) {
        // getBamInput is called twice, so the query gets one result as its header input and
        // another as its full input.
        SamInputResource samHeaderInput = localFileSelector.getBamInput();
        SamInputResource samFullInput = localFileSelector.getBamInput();
        return new WorkerQuery(refIndex, start, refSubSeq, cramRefManager, samHeaderInput, samFullInput);
    }

    @Override
    NgsBamDetailedRead[] emptyReads() {
        return EMPTY_READS;
    }

    @Override
    NgsBamDetailedRead createDetailedRead(SAMRecord samRecord, int start, byte[] refSubSeq) {
        return NgsBamDetailedRead.create(samRecord, start, refSubSeq);
    }
}
