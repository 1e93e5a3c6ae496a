/*
 * Opens a BAM/CRAM input once to decide whether it can be shown. If it can, the method maps the
 * known chromosomes onto the file's reference sequences and records the reader type. Each failure
 * it catches, together with a missing index, becomes a reason string. The Result therefore holds
 * either a reason or the mapping and type, never both.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.nexus.operations.bam.BamIterativeSupplier;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.NgsDataProvider;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.util.RuntimeIOException;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import legacy.bd.cgh.model.ChromosomeInfo;
import lombok.Value;

class BamFileVerifier {
    @Value
    public static class Result {
            // reasonUnavailable == null if file can be used.
        private final String reasonUnavailable;
            // chromosome mapping NexusIndex --> BamIndex; null if reasonUnavailable != null
        private final int[] chromMappingToBam;
            // samReaderType; null if reasonUnavailable != null
        private final SamReader.Type samReaderType;
    }

    /**
     * Errors of the kinds caught below are returned as the reason instead of being thrown, so the
     * caller only has to test getReasonUnavailable for null.
     */
    Result verifyAndCalcChromMapping(
        ChromosomeInfo[] chromosomes, ClientURI bamUri, NgsDataProvider ngsDataProvider
    ) {
        String reasonUnavailable = null;
        int[] chromMappingNexusToBam = null;
        SamReader.Type samReaderType = null;

        ValidationStringency stringency =
            BamIterativeSupplier.getValidationStringencyFromSystemProperty(ValidationStringency.SILENT);

        SamInputResource bamInput = ngsDataProvider.createSamInputResource(bamUri);
        try (SamReader reader = SamReaderFactory.makeDefault().validationStringency(stringency).open(bamInput)) {
            if (!reader.hasIndex()) {
                reasonUnavailable = "The current BAM file is not paired with an index file (.bam.bai)";
            } else {
                SAMFileHeader header = reader.getFileHeader();
                SAMSequenceDictionary refSeqs = header.getSequenceDictionary();
                // The mapping comes from the file's sequence dictionary, matched against the given
                // chromosomes.
                chromMappingNexusToBam = BamIterativeSupplier.calcChromMappingNexusToBam(chromosomes, refSeqs);
                samReaderType = reader.type();
            }
        } catch (RuntimeIOException rioe) {
            Throwable cause = rioe.getCause();
            // The user sees the message of the wrapped cause rather than of the wrapper.
            reasonUnavailable = cause.getMessage();
        } catch (SAMException e) {
            reasonUnavailable =
                "The HTSJDK library couldn't parse the BAM file with " + stringency + " validation";
            // The HTSJDK message is logged at SEVERE only when it exists; the user text then
            // points to the log.
            String msg = e.getMessage();
            if (msg == null) {
                reasonUnavailable += ".";
            } else {
                reasonUnavailable += " (see log file for details).";
                Logger logger = Logger.getLogger(getClass().getPackage().getName());
                logger.log(Level.SEVERE, "BAM file message from HTSJDK: " + msg);
            }
            // The hint about the system property is added only under STRICT validation.
            if (stringency == ValidationStringency.STRICT) {
                reasonUnavailable += "\nNote that \"bam.validation.stringency\" can be set as a system property.";
            }
        } catch (IOException ioe) {
            reasonUnavailable = "The current BAM file could not be read (" + ioe.getMessage() + ").";
        }

        // Closing the reader can throw after the mapping and type were already set; clearing them
        // here keeps the rule that a Result with a reason carries nothing else.
        if (reasonUnavailable != null) {
            chromMappingNexusToBam = null;
            samReaderType = null;
        }
        
        return new Result(reasonUnavailable, chromMappingNexusToBam, samReaderType);
    }
}
