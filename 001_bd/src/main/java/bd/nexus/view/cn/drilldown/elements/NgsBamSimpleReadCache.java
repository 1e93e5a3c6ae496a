/*
 * Simple-read cache for NGS BAM data whose file input, chromosome mapping and selection state all
 * come from a local file selector. The base cache calls createWorkerQuery, createSimpleRead and
 * emptyReads to fetch reads and turn SAM records into NgsBamSimpleRead values.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;

public class NgsBamSimpleReadCache extends BAMSimpleReadCache<NgsBamSimpleRead> {
    
    /**
     * One shared zero-length array is returned for every empty result, so no new array is made per
     * query.
     */
    private static final NgsBamSimpleRead[] EMPTY_READS = new NgsBamSimpleRead[0];
    
    private final BAMLocalFileSelector localFileSelector;
    
    public NgsBamSimpleReadCache(
        UiCramRefManager cramRefManager,
        BAMLocalFileSelector localFileSelector
    ) {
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
    BAMSimpleReadCache<NgsBamSimpleRead>.WorkerQuery createWorkerQuery(int refIndex, int start, int end) {
        // The selector is asked twice, so the header input and the full input reach the worker as
        // two separate SamInputResource objects.
        SamInputResource samHeaderInput = localFileSelector.getBamInput();
        SamInputResource samFullInput = localFileSelector.getBamInput();
        return new WorkerQuery(refIndex, start, end, cramRefManager, samHeaderInput, samFullInput);
    }

    @Override
    NgsBamSimpleRead createSimpleRead(SAMRecord samRecord) {
        return new NgsBamSimpleRead(samRecord);
    }

    @Override
    NgsBamSimpleRead[] emptyReads() {
        return EMPTY_READS;
    }
}
