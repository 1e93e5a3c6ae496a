/*
 * Loads the OGM BAM data that a drill-down track needs for one sample, as a background task that
 * can be cancelled. call() opens the sample's depth stream under the object's lock unless
 * onCancelled has already run. It then resolves the single BAM file name and the single BAM index
 * file name, reads the whole index into memory, reads the BAM header to map organism chromosomes
 * onto BAM reference sequences, and bins the parsed read-depth genome. onCancelled and call share
 * the data stream and the cancelled flag by synchronizing on this. A cancel before the stream
 * opens makes call return null, and a later cancel closes the stream while loading runs.
 */
package bd.nexus.view.cn.drilldown.dataloading;

import bd.dbentities.core.Path;
import bd.dbentities.io.ivg.IvgDataStream;
import bd.domainentities.core.DNASampleData;
import bd.nexus.io.indexed.GenomeIvgParser;
import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.platform.DataStoreSeekableStream;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBins;
import bd.nexus.view.cn.drilldown.elements.BAMEntireDepthBinsConverter;
import bd.nexus.view.cn.drilldown.elements.OgmBamInfoForTracks;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.util.CompletionException;

class LoadOgmBamInfoForTracksCallable extends
		AbstractLoadSampleEventsCallable<OgmBamInfoForTracks> {

	// Guarded by `this`
	private IvgDataStream data = null;
	// Guarded by `this`
	private boolean cancelled;

	LoadOgmBamInfoForTracksCallable(String sampleName, DNASampleData dnaData, OrganismInfo organism) {
		super(sampleName, "ogm bam tracks", dnaData, organism);
	}

	@Override
	public boolean isDataMissing() {
		// Data counts as missing only when there is no sample data or no file with the OGM BAM
		// extension. A count of two or more still passes here and is rejected later by
		// getOgmFileName.
		return dnaData == null
				|| dnaData.fileCount(DNASampleData.OGM_BAM_FILE_EXTENSION()) == 0;
	}

	@Override
	public OgmBamInfoForTracks call() throws Exception {
		final String dnaDataKey = DNASampleData.DNA_DATA_PATH();
		final String fileKey = "file";
		// This lock pairs with onCancelled. If the cancel came first, data stays null and the
		// method skips straight to returning null without opening anything.
		synchronized (this) {
			if (!cancelled)
				data = dnaData.ogmDepthStream();
		}
		// If ogmDepthStream itself returned null, the method also ends by returning null, just as
		// after a cancel.
		if (data != null) {
			logger().fine("Starting OGM_BAM_TRACKS loading from " + Thread.currentThread());
			try {
				ChromosomeInfo[] chromosomes = organism.chromosomes();
				// Collate data and load the track
				final String bamFilename = getOgmFileName(DNASampleData.OGM_BAM_FILE_EXTENSION());
				final String bamIndexFilename = getOgmFileName(DNASampleData.OGM_BAM_INDEX_FILE_EXTENSION());
				// The data-store path joins the DNA data key, the literal "file" and the BAM name
				// with colons, giving the form key:file:name.
				String bamDbPathStr = String.join(":", dnaDataKey, fileKey, bamFilename);
				Path bamDbPath = Path.toPath(bamDbPathStr);
				byte[] bamIndexBytes;
				// The index is copied fully into a byte array so that try-with-resources can close
				// its stream here. The result carries these bytes, not a stream.
				try (InputStream in = dnaData.streamFile(bamIndexFilename).toStreamable().inputStream()) {
					bamIndexBytes = readAllBytes(in);
				}
				// Only the BAM header is read at this stage. The BAM itself is passed on by its
				// path.
				int[] chromMappingNexusToBam = readChromMappingNexusToBam(chromosomes, bamDbPath);
				ValuedGenome<Integer> readDepthVG = GenomeIvgParser.readIntValuedGenome(organism, data);
				BAMEntireDepthBinsConverter bamDepthBinsConverter = new BAMEntireDepthBinsConverter(chromosomes);
				BAMEntireDepthBins bamEntireDepthBins = bamDepthBinsConverter.convert(readDepthVG);
				logLoad(readDepthVG.size());
				return new OgmBamInfoForTracks(bamDbPath, bamIndexBytes, chromMappingNexusToBam, bamEntireDepthBins);
			} catch (IOException ioe) {
				throw new CompletionException(
						"Failed to load ogm bam tracks of sample " + sampleName + "\n" + "Caused by: " + ioe.getMessage());
			}
		}
		// Cancelled
		return null;
	}

	private String getOgmFileName(String fileExtension) {
		// Exactly one matching file is required: zero or several matches throw, so the Optional
		// below is read only when the count is one.
		final int nMatchingFiles = dnaData.fileCount(fileExtension);
		if (nMatchingFiles != 1) {
			final String msg = "Expected a single " + fileExtension + ".ogm.bam file but found " + nMatchingFiles + " files.";
			throw new CompletionException(msg);
		}

		return dnaData.getFileNameWithExtension(fileExtension).get();
	}

	@Override
	public void onCancelled() {
		synchronized (this) {
			// Once the stream is open, closing it is how an in-progress load is stopped. Before
			// that, setting the flag stops call from opening it.
			if (data != null) {
				logger().fine("Stopping OGM_BAM_TRACKS loading from " + Thread.currentThread());
				data.close();
			} else {
				logger().fine("Preventing OGM_BAM_TRACKS loading");
				cancelled = true;
			}
		}
	}

	private byte[] readAllBytes(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Reads in 1 MiB chunks until read returns -1. Each chunk is appended with its actual
		// length nRead, because a read may fill only part of the buffer.
		byte []data = new byte[1024 * 1024];
		for (int nRead; (nRead = in.read(data, 0, data.length)) != -1;) {
			buffer.write(data, 0, nRead);
		}
		return buffer.toByteArray();
	}

	private int[] readChromMappingNexusToBam(ChromosomeInfo[] chromosomes, Path bamDbPath) throws Exception {
		DataStoreSeekableStream bamStream = new DataStoreSeekableStream(dnaData.dataStore(), bamDbPath);
		SamInputResource bamInput = SamInputResource.of(bamStream);
		// SILENT is the default stringency passed to BamIterativeSupplier, which reads the setting
		// from a system property.
		ValidationStringency stringency = BamIterativeSupplier.getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);
		SamReaderFactory readerFactory = SamReaderFactory.makeDefault().validationStringency(stringency);
		try (SamReader reader = readerFactory.open(bamInput)) {
			SAMFileHeader header = reader.getFileHeader();
			SAMSequenceDictionary refSeqs = header.getSequenceDictionary();
			return BamIterativeSupplier.calcChromMappingNexusToBam(chromosomes, refSeqs);
		} catch (SAMException e) {
			String msg = "Unable to read OGM BAM (" + bamDbPath + ") header: " + e.getMessage();
			throw new CompletionException(msg);
		}
	}
}
