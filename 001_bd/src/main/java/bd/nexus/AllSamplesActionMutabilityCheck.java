/*
 * Sorts samples into overlapping state lists (imported, staged, locked, being reviewed, loading,
 * pending) plus two action lists: processed samples that may be reprocessed and unprocessed
 * samples that may be processed. Each call to verifySampleMutability clears and refills all eight
 * lists and returns this, so the any... queries describe only the latest call. The two constructor
 * flags decide whether pending and staged samples may still enter the action lists.
 */
package bd.nexus;

import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.util.ArrayList;
import java.util.List;

class AllSamplesActionMutabilityCheck {
  /**
   * Whether to include pending samples in the unprocessed samples list:
   */
  private boolean includePending;
  
  /**
   * Whether to include samples that are currently staged by somebody in the
   * unprocessed and reprocess samples lists:
   */
  private boolean includeStaged;

  /**
   * Unprocessed samples that are not loading and that pass the pending and staged filters.
   */
  List<Sample> toProcess = new ArrayList<>();
  /**
   * Processed samples that are neither under review nor locked and, unless includeStaged is set,
   * not staged.
   */
  List<Sample> reprocess = new ArrayList<>();
  List<Sample> locked = new ArrayList<>();
  List<Sample> beingReviewed = new ArrayList<>();
  List<Sample> loading = new ArrayList<>();
  List<Sample> pending = new ArrayList<>();
  List<Sample> staged = new ArrayList<>();
  List<Sample> imported = new ArrayList<>();

  AllSamplesActionMutabilityCheck(boolean includePending, boolean includeStaged) {
    this.includePending = includePending;
    this.includeStaged = includeStaged;
  }

  boolean anyLocked() {
    return !locked.isEmpty();
  }
  
  boolean anyReviewed() {
    return !beingReviewed.isEmpty();
  }
  
  boolean anyImported() {
    return !imported.isEmpty();
  }
  
  boolean anyLoading() {
    return !loading.isEmpty();
  }
  
  boolean anyPending() {
    return !pending.isEmpty();
  }
  
  boolean anyUnprocessed() {
    return !toProcess.isEmpty();
  }
  
  boolean anyStaged() {
    return !staged.isEmpty();
  }
  
  /**
   * Every category other than reprocess counts as a problem, so unprocessed samples in toProcess
   * also trigger a warning.
   */
  boolean anyProblemsForReset() {
    return anyImported() || anyLocked() || anyLoading() || anyReviewed()
      || anyPending() || anyUnprocessed() || anyStaged();
  }
  
  private void clearResults() {
    toProcess.clear();
    reprocess.clear();
    locked.clear();
    beingReviewed.clear();
    loading.clear();
    pending.clear();
    staged.clear();
    imported.clear();
  }
  
  AllSamplesActionMutabilityCheck verifySampleMutability(List<Sample> currentSamples) {
    clearResults();
    for (Sample s : currentSamples) {
      SampleTypeModel st = SampleTypeModel.getLoadedSampleType(s.sampleType());
      // External sample types go only into imported and skip every other check, so they never
      // reach reprocess or toProcess.
      if (st.isExternal()) {
        imported.add(s);
        continue;
      }
      boolean processed = s.dnaData().isProcessed();
      // A sample counts as staged when isStagedBySomebody holds a defined value.
      boolean staged = s.isStagedBySomebody().isDefined();
      if (staged) {
        this.staged.add(s);
      }
      if (processed) {
        boolean reviewed = s.isUnderReview();
        boolean locked = s.isLocked();
        if (reviewed) {
          beingReviewed.add(s);
        }
        if (locked) {
          this.locked.add(s);
        }
        // Starts true, and each &= clears it when a blocking condition holds. For example, a
        // processed sample that is locked but not reviewed lands in locked only.
        boolean shouldReprocess = true;
        shouldReprocess &= ! reviewed;
        shouldReprocess &= ! locked;
        // With includeStaged off, a staged sample stays in the staged list but is kept out of
        // reprocess.
        if (! includeStaged) {
          shouldReprocess &= ! staged;
        }
        if (shouldReprocess) {
          reprocess.add(s);
        }
      } else {
        boolean loading = s.dnaData().isLoading();
        boolean pending = s.dnaData().isPending();
        if (loading) {
          this.loading.add(s);
        }
        if (pending) {
          this.pending.add(s);
        }
        boolean shouldProcess = true;
        if (! includePending) {
          shouldProcess &= ! pending;
        }
        if (! includeStaged) {
          shouldProcess &= ! staged;
        }
        // Loading blocks processing whatever the flags say. Pending and staged block it only when
        // their flags are off.
        shouldProcess &= ! loading;
        if (shouldProcess) {
          toProcess.add(s);
        }
      }
    }
    return this;
  }
}
