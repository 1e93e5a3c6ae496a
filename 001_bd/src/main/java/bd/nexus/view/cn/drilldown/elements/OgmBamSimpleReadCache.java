/*
 * Loads OGM simple reads from a BAM file held in a DataStore, with its index supplied from
 * in-memory bytes. The base cache calls createWorkerQuery for a reference range and
 * createSimpleRead for each record, and uses emptyReads when there is nothing to return.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.dbentities.core.DataStore;
import bd.dbentities.core.Path;
import bd.nexus.platform.DataStoreSeekableStream;
import bd.nexus.view.cn.drilldown.cram.UiCramRefManager;

import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.seekablestream.ByteArraySeekableStream;

public class OgmBamSimpleReadCache extends BAMSimpleReadCache<OgmBamSimpleRead>
{
	private static final OgmBamSimpleRead[] EMPTY_READS = {};

	private final DataStore dnaDataStore;

	private final int[] chromMappingNexusToBam;

	private final Path bamDbPath;

	private final byte[] bamIndexBytes;

	public OgmBamSimpleReadCache(UiCramRefManager cramRefManager, DataStore dnaDataStore,
		int[] chromMappingNexusToBam, Path bamDbPath, byte[] bamIndexBytes)
	{
		super(cramRefManager);
		this.dnaDataStore = dnaDataStore;
		this.chromMappingNexusToBam = chromMappingNexusToBam;
		this.bamDbPath = bamDbPath;
		this.bamIndexBytes = bamIndexBytes;
	}

	@Override
	int getBamFileChromIndex(int nxChromIndex)
	{
		// Without a mapping every chromosome yields -1, which the painters treat as having no BAM
		// data.
		return chromMappingNexusToBam == null ? -1 : chromMappingNexusToBam[nxChromIndex];
	}
	
	@Override
	BAMSimpleReadCache<OgmBamSimpleRead>.WorkerQuery createWorkerQuery(int refIndex, int start, int end)
	{
		// Header and record reads each get their own stream and their own index stream over the
		// same bytes, so neither reader moves the other's read position.
		DataStoreSeekableStream bamHeaderStream = new DataStoreSeekableStream(dnaDataStore, bamDbPath);
		DataStoreSeekableStream bamFullStream = new DataStoreSeekableStream(dnaDataStore, bamDbPath);
		
		SamInputResource samHeaderInput = SamInputResource.of(bamHeaderStream)
			.index(new ByteArraySeekableStream(bamIndexBytes));
		SamInputResource samFullInput = SamInputResource.of(bamFullStream)
			.index(new ByteArraySeekableStream(bamIndexBytes));

		return new BAMSimpleReadCache.WorkerQuery(refIndex, start, end, cramRefManager, samHeaderInput, samFullInput);
	}

	@Override
	OgmBamSimpleRead createSimpleRead(SAMRecord samRecord)
	{
		return new OgmBamSimpleRead(samRecord);
	}

	@Override
	OgmBamSimpleRead[] emptyReads()
	{
		// A single shared zero-length array is returned rather than a new one on each call.
		return EMPTY_READS;
	}
}
