/*
 * Decides whether a sample's BAM file can be read locally, with the state starting as MAYBE.
 * isLocalBamFileSelecting starts one background verification and collects listeners. A failed
 * check prompts for a new path and verifies again, until a check succeeds (YES) or the user
 * cancels (NO). The other accessors throw while the state is MAYBE. When a path other than the
 * stored one is verified, it is saved to the sample's database record in the background.
 */
package bd.nexus.view.cn.drilldown.elements;

import bd.common.util.CleanCallable;
import bd.domainentities.core.BAMData;
import bd.domainentities.core.DbURI;
import bd.domainentities.core.Sample;
import bd.nexus.platform.ClientURI;
import bd.nexus.platform.NgsDataProvider;
import bd.nexus.platform.PlatformURIMapper;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.uiutil.BdProgresslessWorker;

import htsjdk.samtools.SamInputResource;
import htsjdk.samtools.SamReader;

import java.awt.Window;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.util.CompletionException;

import org.apache.commons.io.FilenameUtils;

import scala.Option;

public class BAMLocalFileSelector {
    private final JComponent popupParent;
    private final ChromosomeInfo[] chromosomes;
    private final Sample sample;
    private final SampleReviewPrivilegesState privState;
    private final ClientURI originalBamUri;

    private Availability bamFileAvailability = Availability.MAYBE;
    private ClientURI bamUri;
    /**
     * This maps a chromosome index here to the index in the BAM file, and is set only after a
     * successful verification.
     */
    private int[] chromMappingNexusToBam = null;
    private SamReader.Type samReaderType = null;

    /**
     * The list is non-null only while a verification is running, and it also serves as the
     * in-progress flag.
     */
    private ArrayList<CacheListener> onBamSelectionListeners = null;

    private final NgsDataProvider ngsDataProvider;

    private enum Availability { NO, YES, MAYBE }

    public BAMLocalFileSelector(JComponent popupParent, ChromosomeInfo[] chromosomes, Sample sample, NgsDataProvider ngsDataProvider) {
        this(popupParent, chromosomes, sample, ngsDataProvider, null);
    }

    public BAMLocalFileSelector(JComponent popupParent, ChromosomeInfo[] chromosomes, Sample sample, NgsDataProvider ngsDataProvider, SampleReviewPrivilegesState privState) {
        this.popupParent = popupParent;
        this.chromosomes = chromosomes;
        this.sample = sample;
        this.privState = privState;
        this.ngsDataProvider = ngsDataProvider;

        Option<DbURI> optBamDbURI = sample.dnaData().bamData().fileDbURI();
        if (optBamDbURI.isDefined()) {
            DbURI bamDbURI = optBamDbURI.get();
            originalBamUri = PlatformURIMapper.clientUri(bamDbURI);
        } else {
            // A sample with listed file names but no stored BAM URI starts with a null URI, so any
            // path verified later counts as changed and gets saved.
            if (sample.dnaData().listFilenames().length > 0) {
                originalBamUri = null;
            } else {
                throw new CompletionException("BAM file URI is missing from server data.");
            }
        }
        bamUri = originalBamUri;
    }

    boolean isLocalBamFileSelecting(CacheListener cacheListener) {
        // Only the first call while MAYBE starts a worker, and later calls during verification
        // just register their listener.
        if (bamFileAvailability == Availability.MAYBE && onBamSelectionListeners == null) {
            onBamSelectionListeners = new ArrayList<>();
            new BamFileVerifierWorker().start();
        }
        if (onBamSelectionListeners != null && !onBamSelectionListeners.contains(cacheListener)) {
            onBamSelectionListeners.add(cacheListener);
        }
        // True tells the caller to wait for onQueryFinished, and false means the state has already
        // settled.
        return onBamSelectionListeners != null;
    }

    private class BamFileVerifierWorker extends BdProgresslessWorker<BamFileVerifier.Result> {
        @Override
        protected BamFileVerifier.Result build() {
            return new BamFileVerifier().verifyAndCalcChromMapping(chromosomes, bamUri, ngsDataProvider);
        }

        @Override
        protected void use(BamFileVerifier.Result result) {
            processVerificationResult(result);

            if (bamFileAvailability == Availability.MAYBE) {
                // user has corrected the bam URI
                new BamFileVerifierWorker().start(); // run verification again based on corrected bam URI
            } else {
                notifyAndClearWaitingSelectionListeners(true);
            }
        }

        @Override
        protected void failed(RuntimeException rte) {
            // On failure the state stays MAYBE and the listener list is cleared, so the next
            // isLocalBamFileSelecting call starts a fresh verification.
            notifyAndClearWaitingSelectionListeners(false);
        }
    }

    private void processVerificationResult(BamFileVerifier.Result result) {
        // A null reason means the file was verified, so its chromosome mapping and reader type are
        // kept.
        if (result.getReasonUnavailable() == null) {
            chromMappingNexusToBam = result.getChromMappingToBam();
            samReaderType = result.getSamReaderType();

            if (!bamUri.equals(originalBamUri)) {
                new UpdateBAMPathInDatabase().start();
            }
            bamFileAvailability = Availability.YES;
        } else {
            // no local BAM file; prompt for different path to local BAM file
            bamUri = BAMFileChooser.chooseBAMFile((Window)popupParent.getTopLevelAncestor(), result.getReasonUnavailable(), bamUri);
            if (bamUri == null) {
                bamFileAvailability = Availability.NO;
            }
        }
    }

    private void notifyAndClearWaitingSelectionListeners(boolean wasSuccessful) {
        for (CacheListener listener : onBamSelectionListeners) {
            listener.onQueryFinished(wasSuccessful);
        }
        // Resetting to null marks that no verification is pending.
        onBamSelectionListeners = null;
    }

    boolean isLocalBamFileAvailable() {
        if (bamFileAvailability == Availability.MAYBE) {
            throw new IllegalStateException("isLocalBamFileAvailable() must be called after isLocalBamFileSelecting()");
        }
        return bamFileAvailability == Availability.YES;
    }

    boolean isSupportedForCoverage() {
        if (bamFileAvailability == Availability.MAYBE) {
            throw new IllegalStateException("isSupportedForCoverage() must be called after isLocalBamFileSelecting()");
        }
        // CRAM input is excluded from coverage even when the file is available.
        return bamFileAvailability == Availability.YES && samReaderType != SamReader.Type.CRAM_TYPE;
    }

    public SamInputResource getBamInput() {
        if (bamFileAvailability == Availability.MAYBE) {
            throw new IllegalStateException("getBamInput() must be called after isLocalBamFileSelecting()");
        }
        return bamFileAvailability == Availability.YES ? ngsDataProvider.createSamInputResource(bamUri) : null;
    }

    String getBamDescription() {
        if (bamFileAvailability == Availability.MAYBE) {
            throw new IllegalStateException("getBamDescription() must be called after isLocalBamFileSelecting()");
        }
        // This is only the last path segment of the URI text, for example "s.bam".
        return bamFileAvailability == Availability.YES ? FilenameUtils.getName(bamUri.uri().toString()) : null;
    }

    int getBamFileChromIndex(int nexusChromIndex) {
        if (bamFileAvailability == Availability.MAYBE) {
            throw new IllegalStateException("getBamFileChromIndex() must be called after isLocalBamFileSelecting()");
        }
        // When the file is unavailable, the result is -1 instead of a lookup in the mapping.
        return bamFileAvailability == Availability.YES ? chromMappingNexusToBam[nexusChromIndex] : -1;
    }

    private class UpdateBAMPathInDatabase extends BdProgresslessWorker<Boolean> {
        @Override
        protected Boolean build() {
            CleanCallable<Boolean> updater = new CleanCallable<Boolean>() {
                public Boolean cleanCall() {
                    DbURI bamDbURI = PlatformURIMapper.dbUri(bamUri);
                    BAMData bamData = sample.dnaData().bamData();
                    // This is the Scala setter for fileDbURI, given the verified URI wrapped in an
                    // Option.
                    bamData.fileDbURI_$eq(Option.apply(bamDbURI));
                    bamData.saveBamFileURI();
                    return true;
                }
            };
            // A staged sample is updated directly, and any other sample is updated inside a sample
            // transaction.
            if (sample.isStaged()) {
                return updater.call();
            } else {
                return Sample.transactSampleWithThrowRuntime(sample, updater);
            }
        }

        @Override
        protected void use(Boolean result) {
            if (result) {
                if (privState != null) {
                    // Recording the new sample version keeps the privilege state in step with the
                    // save just made.
                    privState.updateVersion(sample.getVersion());
                }
                JOptionPane.showMessageDialog(popupParent, "Updated BAM file path in database.");
            }
        }

        @Override
        protected void failed(RuntimeException ret) {
            // The failure is reported as a CompletionException, while bamUri keeps the chosen file
            // for this selector.
            throw new CompletionException("Failed to update BAM file path in the database.\n" + ret.getMessage() +
                    "\nSelected BAM file will be used temporarily until the sample tab is open.");
        }
    }
}
