/*
 * Keeps the similar-cases query settings in a preference tree and reads and writes them there, and
 * keeps two value snapshots built from them: SimilarityParams for what the query matches, and
 * PresentationParams for how results are limited and sorted. When the tree fires its
 * previous-cases preference event, prefListener rebuilds both snapshots and compares each by value
 * with the stored one. It replaces any that differ and then calls every registered Listener once,
 * with flags saying which part changed. The setters only write into the tree, so the stored
 * snapshots stay as they were until that event runs.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.query.QueryClient;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.DoubleFilterValue;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.LongFilterValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SimilarCasesOptions {
    /**
     * The sample types configured for the build.
     */
    private List<SampleTypeModel> sampleTypes;

    /**
     * Holds the live values: every getter reads the tree at call time, so only the two snapshots
     * lag behind an edit.
     */
    private PrefTree prefTree;
    /**
     * Called in the order they were added; a listener added twice is called twice, and
     * removeListener removes one entry at a time.
     */
    private List<Listener> queryChangeListeners;

    /**
     * Last snapshot handed out by getSimilarityParams; the listener compares new snapshots against
     * it to decide whether anything changed.
     */
    private SimilarityParams similarityParams;
    private PresentationParams presentationParams;

    /**
     * Runs on each previous-cases preference event: it builds fresh snapshots from the tree's
     * current values and stores only those that differ from the old ones.
     */
    private PrefTree.PreferencesListener prefListener = () -> {
        SimilarityParams updatedQueryParams = new SimilarityParams(this);
        // Compared by value through equals, so an event that leaves every setting as it was causes
        // no store and no notification.
        boolean queryChanged = isSimilarityParamsDifferent(updatedQueryParams);
        if (queryChanged) {
            updateSimilarityParams(updatedQueryParams);
        }
        PresentationParams updatedPresentationParams = new PresentationParams(this);
        boolean presentationChanged = isPresentationParamsDifferent(updatedPresentationParams);
        if (presentationChanged) {
            updatePresentationParams(updatedPresentationParams);
        }
        // One notification per event, even when both parts changed; when neither changed,
        // listeners are not called at all.
        if (queryChanged || presentationChanged) {
            notifyQueryParamsListeners(queryChanged, presentationChanged);
        }
    };



    /**
     * The order matters: prefTree must be set before the snapshots are built, since their
     * constructors read through it. Both snapshots must exist before prefListener is registered,
     * since the listener calls equals on the stored ones.
     */
    public SimilarCasesOptions(String build, PrefTree prefTree) {
        this.prefTree = prefTree;
        sampleTypes = sortedSampleTypesForBuild(build);
        queryChangeListeners = new ArrayList<>();
        updateSimilarityParams(new SimilarityParams(this));
        updatePresentationParams(new PresentationParams(this));
        prefTree.addPreviousCasesQueryPreferencesListener(prefListener);
    }

    /**
     * Sorts the list returned for the build in place, by label and ignoring case, so labels
     * "beta", "Alpha", "gamma" come out as Alpha, beta, gamma.
     */
    private List<SampleTypeModel> sortedSampleTypesForBuild(String build) {
        List<SampleTypeModel> sts = SampleTypeModel.getLoadedSampleTypesByBuild(build);
        Collections.sort(sts, new Comparator<SampleTypeModel>() {
            @Override
            public int compare(SampleTypeModel o1, SampleTypeModel o2) {
                return String.CASE_INSENSITIVE_ORDER.compare(o1.getLabel(), o2.getLabel());
            }
        });
        return sts;
    }

    /**
     * Returns a copy of the sample types configured for the build.
     */
    List<SampleTypeModel> getAllSampleTypes() {
        return new ArrayList<>(sampleTypes);
    }

    public List<SampleTypeModel> getSelectedSampleTypes() {
        // Read from the tree on each call; an empty result means no sample type is selected, which
        // getEffectiveSelectedSampleTypes treats as all of them.
        return prefTree.getCurrentSampleTypesInQuery();
    }

    public void setSelectedSampleTypes(List<SampleTypeModel> updatedSts) {
        // Only writes to the tree; the stored SimilarityParams picks up the new selection only
        // when prefListener next runs.
        prefTree.setSampleTypes(updatedSts);
    }

    /**
     * Check the selected sampled types list. If it's empty, then return
     * all of the sample types.  Otherwise, return the selected subset.
     *
     * Note that this is the list of sample types that
     * should actually be used in the query.
     */
    public List<SampleTypeModel> getEffectiveSelectedSampleTypes() {
        List<SampleTypeModel> selected = getSelectedSampleTypes();
        if (selected.isEmpty()) {
            return getAllSampleTypes();
        }
        return selected;
    }

    /**
     * Labels follow the order of the effective list; with nothing selected, that is the
     * case-insensitive label order of all sample types for the build.
     */
    public List<String> getEffectiveSampleTypeLabels() {
        List<SampleTypeModel> effective = getEffectiveSelectedSampleTypes();
        List<String> result = new ArrayList<>();
        for (SampleTypeModel stm : effective) {
            result.add(stm.getLabel());
        }
        return result;
    }

    /**
     * Counts every sample type loaded for the build, not the current selection.
     */
    public int totalCount() {
        return sampleTypes.size();
    }

    /**
     * Return whether the minimum similarity score is enabled or not.
     */
    public boolean isMinimumSimilarityScoreEnabled() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.isEnabled();
    }

    /**
     * Get the current value of the minimum similarity score.
     */
    public double getMinimumSimilarityScore() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getValue();
    }

    public double getMinimumSimilarityScoreUpperBound() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getUpperBound();
    }

    public double getMinimumSimilarityScoreLowerBound() {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        return scorePref.getLowerBound();
    }

    public void setMinimumSimilarityScoreEnabled(boolean enabled) {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        scorePref.setEnabled(enabled);
    }

    /**
     * Passes the score to the tree preference as given; this method does no check against the
     * lower and upper bounds.
     */
    public void setMinimumSimilarity(double score) {
        DoubleFilterValue scorePref = prefTree.getSimilarityScorePrefFilterValue();
        scorePref.setValue(score);
    }

    public void setResultLimitEnabled(boolean enabled) {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        resultLimitPref.setEnabled(enabled);
    }

    public boolean isResultLimitEnabled() {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        return resultLimitPref.isEnabled();
    }

    public void setResultLimitCount(long count) {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        resultLimitPref.setValue(count);
    }

    public long getResultLimitCount() {
        LongFilterValue resultLimitPref = prefTree.getResultLimitCountPrefValue();
        // Returned as a long here; PresentationParams narrows it to an int.
        return resultLimitPref.getValue();
    }

    public void setSortKey(SortKey sortKey) {
        EventFilterPreferenceValue<SortKey> resultSortKey = prefTree.getSortKeyPrefValue();
        resultSortKey.setValue(sortKey);
    }

    public SortKey getSortKey() {
        EventFilterPreferenceValue<SortKey> resultSortKey = prefTree.getSortKeyPrefValue();
        return resultSortKey.getValue();
    }

    /**
     * Each constant carries the matching value of the query client's Scala enumeration, which is
     * reached through its MODULE$ singleton, so the Java choice can go straight to the client.
     */
    public static enum SortKey {
        SIMILARITY (QueryClient.SortKey$.MODULE$.SIMILARITY()),
        PROCESSED_DATE (QueryClient.SortKey$.MODULE$.PROCESSED_DATE());

        /**
         * The value to pass to the query client for this sort order.
         */
        public final scala.Enumeration.Value scalaSortKey;
        private SortKey(scala.Enumeration.Value scalaSortKey) {
            this.scalaSortKey = scalaSortKey;
        }
    };

    
    /**
     * COMBINED_CN is the only value that makes SimilarityParams.cnAgnostic true.
     */
    public static enum CNQueryMode {
        SAME_EVENT,
        COMBINED_CN
    }

    public CNQueryMode getCNQueryModePref() {
        // The tree preference is untyped, so this cast throws ClassCastException if a value of
        // another type has been stored there.
        return (CNQueryMode) prefTree.getCnQueryModePrefValue().getValue();
    }

    public void setCnQueryModPref(CNQueryMode value) {
        prefTree.getCnQueryModePrefValue().setValue(value);
    }

    /**
     * MATCH_CANCER_TYPE is the only value that makes SimilarityParams.kbMatchCancer true.
     */
    public static enum KbQueryMode {
        MATCH_CANCER_TYPE,
        ALL_KB_MATCHES
    }

    public KbQueryMode getKBQueryModePref() {
        return (KbQueryMode) prefTree.getKbQueryModePrefValue().getValue();
    }

    public void setKbQueryModPref(KbQueryMode value) {
        prefTree.getKbQueryModePrefValue().setValue(value);
    }

    /**
     * Return whether the breakend minimum similarity score is enabled or not.
     */
    public boolean isBreakendMinimumSimilarityScoreEnabled() {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        return scorePref.isEnabled();
    }

    void setBreakendMinimumSimilarityScoreEnabled(boolean enabled) {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        scorePref.setEnabled(enabled);
    }

    double getBreakendMinimumSimilarityScore() {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        return scorePref.getValue();
    }

    double getBreakendMinimumSimilarityScoreUpperBound() {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        return scorePref.getUpperBound();
    }

    double getBreakendMinimumSimilarityScoreLowerBound() {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        return scorePref.getLowerBound();
    }

    void setBreakendMinimumSimilarity(double score) {
        DoubleFilterValue scorePref = prefTree.getBreakendSimilarityScorePrefFilterValue();
        scorePref.setValue(score);
    }
    
      /**
       * Unlike the two scores, the expansion length has no enabled flag here, so SimilarityParams
       * always copies its current value.
       */
      void setBreakendExpansionLength(double length) {
        DoubleFilterValue lengthPref = prefTree.getBreakendExpansionLengthPrefFilterValue();
        lengthPref.setValue(length);
    }

    double getBreakendExpansionLength() {
        DoubleFilterValue lengthPref = prefTree.getBreakendExpansionLengthPrefFilterValue();
        return lengthPref.getValue();
    }

    double getBreakendExpansionLengthUpperBound() {
        DoubleFilterValue lengthPref = prefTree.getBreakendExpansionLengthPrefFilterValue();
        return lengthPref.getUpperBound();
    }

    double getBreakendExpansionLengthLowerBound() {
        DoubleFilterValue lengthPref = prefTree.getBreakendExpansionLengthPrefFilterValue();
        return lengthPref.getLowerBound();
    }


    /**
     * Copied unchanged into SimilarityParams, where it takes part in equality like any other
     * field.
     */
    public static enum FusionScoreCombiner {
        MINIMUM,
        AVERAGE,
        MAXIMUM
    }

    FusionScoreCombiner getFusionScoreCombiner() {
        return (FusionScoreCombiner) prefTree.getFusionScoreCombinerPrefValue().getValue();
    }

    void setFusionScoreCombiner(FusionScoreCombiner value) {
        prefTree.getFusionScoreCombinerPrefValue().setValue(value);
    }



    public static interface Listener {
        /**
         * Called when the query params change.
         *
         * @param queryChanged true if the query changed. False if there were no changes or no changes to the query. (e.g. only presentation changed)
         * @param presentationChanged true if the presentation changed. False if there were no changes or only the query changed.
         */
        void previousCasesQueryChanged(boolean queryChanged, boolean presentationChanged);
    }

    public void addListener(Listener l) {
        queryChangeListeners.add(l);
    }

    public void removeListener(Listener l) {
        queryChangeListeners.remove(l);
    }

    /**
     * Asks the tree to fire the previous-cases event that prefListener is registered for; this is
     * the path that refreshes the snapshots after setters have been called.
     */
    public void notifyChanged() {
        prefTree.firePreviousCasesQueryPreferencesChanged();
    }

    /**
     * The list is walked with its fail-fast iterator, so a listener must not add or remove
     * listeners from inside the callback.
     */
    private void notifyQueryParamsListeners(boolean queryChanged, boolean presentationChanged) {
        for (Listener l : queryChangeListeners) {
            l.previousCasesQueryChanged(queryChanged, presentationChanged);
        }
    }

    /**
     * Immutable snapshot of the settings that decide which cases match. A disabled threshold is
     * stored as null rather than as its value, so switching a threshold on or off counts as a
     * change even when the number stays the same.
     */
    public final static class SimilarityParams {
        public final String[] sampleTypeNames;
        public final boolean cnAgnostic;
        public final boolean kbMatchCancer;
        public final Double minimumSimilarityScore;
        private final Double breakendMinimumSimilarityScore;
        private final Double breakendExpansionLength;
        private final FusionScoreCombiner fusionScoreCombiner;


        private SimilarityParams(SimilarCasesOptions queryOptions) {
            // Each mode becomes a boolean flag, so any value other than COMBINED_CN gives false
            // here.
            cnAgnostic = queryOptions.getCNQueryModePref() == SimilarCasesOptions.CNQueryMode.COMBINED_CN;
            kbMatchCancer = queryOptions.getKBQueryModePref() == KbQueryMode.MATCH_CANCER_TYPE;
            // Uses the effective list, so an empty selection becomes every sample type label in
            // sorted order.
            sampleTypeNames = queryOptions.getEffectiveSampleTypeLabels().toArray(new String[0]);
            // Example: enabled with 0.8 gives 0.8; disabled gives null whatever value the tree
            // still holds.
            minimumSimilarityScore = queryOptions.isMinimumSimilarityScoreEnabled() ? queryOptions.getMinimumSimilarityScore() : null;
            breakendMinimumSimilarityScore = queryOptions.isBreakendMinimumSimilarityScoreEnabled() ? queryOptions.getBreakendMinimumSimilarityScore() : null;
            // Autoboxed from a double, so this field is never null when built by this constructor.
            breakendExpansionLength = queryOptions.getBreakendExpansionLength();
            fusionScoreCombiner = queryOptions.getFusionScoreCombiner();
        }

        public String[] getSampleTypeNames() {
            return sampleTypeNames;
        }

        public boolean isCnAgnostic() {
            return cnAgnostic;
        }

        public boolean isKbMatchCancer() {
            return kbMatchCancer;
        }

        public Double getMinimumSimilarityScore() {
            return minimumSimilarityScore;
        }

        public Double getBreakendMinimumSimilarityScore() {
            return breakendMinimumSimilarityScore;
        }

        public Double getBreakendExpansionLength() {
            return breakendExpansionLength;
        }

        public FusionScoreCombiner getFusionScoreCombiner() {
            return fusionScoreCombiner;
        }

        /**
         * Compares every field that the constructor sets. The label arrays are compared by
         * content, and their order counts: ["A","B"] and ["B","A"] are not equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this)
                return true;
            if (!(o instanceof SimilarityParams))
                return false;
            final SimilarityParams other = (SimilarityParams) o;
            if (this.isCnAgnostic() != other.isCnAgnostic())
                return false;
            if (this.isKbMatchCancer() != other.isKbMatchCancer())
                return false;
            final Object this$minimumSimilarityScore = this.getMinimumSimilarityScore();
            final Object other$minimumSimilarityScore = other.getMinimumSimilarityScore();
            if (this$minimumSimilarityScore == null ? other$minimumSimilarityScore != null : !this$minimumSimilarityScore.equals(other$minimumSimilarityScore))
                return false;
            final Object this$breakendMinimumSimilarityScore = this.getBreakendMinimumSimilarityScore();
            final Object other$breakendMinimumSimilarityScore = other.getBreakendMinimumSimilarityScore();
            if (this$breakendMinimumSimilarityScore == null ? other$breakendMinimumSimilarityScore != null : !this$breakendMinimumSimilarityScore.equals(other$breakendMinimumSimilarityScore))
                return false;
            final Object this$breakendExpansionLength = this.getBreakendExpansionLength();
            final Object other$breakendExpansionLength = other.getBreakendExpansionLength();
            if (this$breakendExpansionLength == null ? other$breakendExpansionLength != null : !this$breakendExpansionLength.equals(other$breakendExpansionLength))
                return false;
            if (!Arrays.deepEquals(this.getSampleTypeNames(), other.getSampleTypeNames()))
                return false;
            final Object this$fusionScoreCombiner = this.getFusionScoreCombiner();
            final Object other$fusionScoreCombiner = other.getFusionScoreCombiner();
            if (this$fusionScoreCombiner == null ? other$fusionScoreCombiner != null : !this$fusionScoreCombiner.equals(other$fusionScoreCombiner))
                return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Combines the same fields that equals compares, so equal snapshots get equal hashes.
            // It uses 79 and 97 for true and false, and 43 for a null field.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isCnAgnostic() ? 79 : 97);
            result = result * PRIME + (this.isKbMatchCancer() ? 79 : 97);
            final Object $minimumSimilarityScore = this.getMinimumSimilarityScore();
            result = result * PRIME + ($minimumSimilarityScore == null ? 43 : $minimumSimilarityScore.hashCode());
            final Object $breakendMinimumSimilarityScore = this.getBreakendMinimumSimilarityScore();
            result = result * PRIME + ($breakendMinimumSimilarityScore == null ? 43 : $breakendMinimumSimilarityScore.hashCode());
            final Object $breakendExpansionLength = this.getBreakendExpansionLength();
            result = result * PRIME + ($breakendExpansionLength == null ? 43 : $breakendExpansionLength.hashCode());
            result = result * PRIME + Arrays.deepHashCode(this.getSampleTypeNames());
            final Object $fusionScoreCombiner = this.getFusionScoreCombiner();
            result = result * PRIME + ($fusionScoreCombiner == null ? 43 : $fusionScoreCombiner.hashCode());
            return result;
        }

        @Override
        public String toString() {
            return "SimilarCasesOptions.SimilarityParams(sampleTypeNames=" + Arrays.deepToString(this.getSampleTypeNames()) + ", cnAgnostic=" + this.isCnAgnostic() + ", kbMatchCancer=" + this.isKbMatchCancer() + ", minimumSimilarityScore=" + this.getMinimumSimilarityScore() + ", breakendMinimumSimilarityScore=" + this.getBreakendMinimumSimilarityScore() + ", breakendExpansionLength=" + this.getBreakendExpansionLength() + ", fusionScoreCombiner=" + this.getFusionScoreCombiner() + ")";
        }
    }

    /**
     * Snapshot of the settings that change only how results are shown, kept apart so listeners can
     * tell a display change from a query change.
     */
    public static class PresentationParams {
        public final Integer resultLimit;
        public final SortKey sortKey;

        private PresentationParams(SimilarCasesOptions queryOptions) {
            // A disabled limit becomes null. The cast keeps only the low 32 bits of the long, so
            // 3000000000 becomes -1294967296.
            resultLimit = queryOptions.isResultLimitEnabled() ? (int)queryOptions.getResultLimitCount() : null;
            sortKey = queryOptions.getSortKey();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass rather than instanceof, so an instance of a subclass never equals a plain
            // PresentationParams.
            if (o == null || getClass() != o.getClass()) return false;
            PresentationParams that = (PresentationParams) o;
            return Objects.equals(resultLimit, that.resultLimit) &&
                    Objects.equals(sortKey, that.sortKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(resultLimit, sortKey);
        }
    }

    /**
     * Needs the stored snapshot to be non-null, which the constructor makes sure of before the
     * listener can run.
     */
    private boolean isSimilarityParamsDifferent(SimilarityParams params) {
        return !similarityParams.equals(params);
    }

    private boolean isPresentationParamsDifferent(PresentationParams params) {
        return !presentationParams.equals(params);
    }

    private void updateSimilarityParams(SimilarityParams params) {
        similarityParams = params;
    }

    private void updatePresentationParams(PresentationParams params) {
        presentationParams = params;
    }

    public SimilarityParams getSimilarityParams() {
        return similarityParams;
    }

    public PresentationParams getPresentationParams() {
        return presentationParams;
    }
    
}
