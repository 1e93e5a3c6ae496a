/*
 * Read cache for OGM BAM data stored in a data store. The reads come in as detailed OGM reads,
 * even though the class builds on the simple-read cache. Each worker query opens its own streams
 * on the stored BAM path, with the index taken from bytes held in memory. A chromosome mapping
 * array turns the program's chromosome indices into BAM reference indices.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.platform.DataStoreSeekableStream;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.seekablestream.ByteArraySeekableStream;

public class OgmBamDetailedReadCache extends BAMSimpleReadCache<OgmBamDetailedRead> {

    private static final OgmBamDetailedRead[] EMPTY_READS = new OgmBamDetailedRead[0];

    private final DataStore dnaDataStore;
    private final int[] chromMappingNexusToBam;
    private final Path bamDbPath;
    private final byte[] bamIndexBytes;

    public OgmBamDetailedReadCache(
            UiCramRefManager cramRefManager,
            DataStore dnaDataStore,
            int[] chromMappingNexusToBam,
            Path bamDbPath,
            byte[] bamIndexBytes
    ) {
        super(cramRefManager);
        this.dnaDataStore = dnaDataStore;
        this.chromMappingNexusToBam = chromMappingNexusToBam;
        this.bamDbPath = bamDbPath;
        this.bamIndexBytes = bamIndexBytes;
    }

    @Override
    int getBamFileChromIndex(int nxChromIndex) {
        // With no mapping array, every chromosome reports -1 (no BAM data). Otherwise the index
        // must lie inside the array.
        return chromMappingNexusToBam == null ? -1 : chromMappingNexusToBam[nxChromIndex];
    }

    @Override
    BAMSimpleReadCache<OgmBamDetailedRead>.WorkerQuery createWorkerQuery(int refIndex, int start, int end) {
        // Every query opens two new streams and two index readers over the same bytes, so the
        // header input and the full input each keep their own read position.
        DataStoreSeekableStream bamHeaderStream = new DataStoreSeekableStream(dnaDataStore, bamDbPath);
        DataStoreSeekableStream bamFullStream = new DataStoreSeekableStream(dnaDataStore, bamDbPath);
        SamInputResource samHeaderInput = SamInputResource.of(bamHeaderStream).index(new ByteArraySeekableStream(bamIndexBytes));
        SamInputResource samFullInput = SamInputResource.of(bamFullStream).index(new ByteArraySeekableStream(bamIndexBytes));
        return new WorkerQuery(refIndex, start, end, cramRefManager, samHeaderInput, samFullInput);
    }

    @Override
    OgmBamDetailedRead createSimpleRead(SAMRecord samRecord) {
        return OgmBamDetailedRead.create(samRecord);
    }

    @Override
    OgmBamDetailedRead[] emptyReads() {
        return EMPTY_READS;
    }
}
