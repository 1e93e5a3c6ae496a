/*
 * Holds the copy-number, SNP and sequence-variation call genomes loaded for one sample, any of
 * which may be absent. Values are set through ProfileSampleDataBuilder, which starts with all
 * three null and lets callers set only what was loaded. The getters wrap each value in an
 * Optional, so a missing call set shows as empty rather than null.
 */
package bd.nexus.view.profileview.loading;

import java.util.Optional;

import legacy.bd.cgh.ValuedGenome;

public class ProfileSampleData {
    private final ValuedGenome<Integer> cnCalls;
    private final ValuedGenome<Integer> snpCalls;
    private ValuedGenome<Integer> seqvarCalls;

    public Optional<ValuedGenome<Integer>> getCnCalls() {
        return Optional.ofNullable(cnCalls);
    }

    public Optional<ValuedGenome<Integer>> getSnpCalls() {
        return Optional.ofNullable(snpCalls);
    }

    public Optional<ValuedGenome<Integer>> getSeqVarCalls() {
        return Optional.ofNullable(seqvarCalls);
    }

    /**
     * Null arguments are allowed and mean there is no data of that kind.
     */
    ProfileSampleData(ValuedGenome<Integer> cnCalls, ValuedGenome<Integer> snpCalls, ValuedGenome<Integer> seqvarCalls) {
        this.cnCalls = cnCalls;
        this.snpCalls = snpCalls;
        this.seqvarCalls = seqvarCalls;
    }

    public static ProfileSampleDataBuilder builder() {
        return new ProfileSampleDataBuilder();
    }

    public static class ProfileSampleDataBuilder {
        private ValuedGenome<Integer> cnCalls;
        private ValuedGenome<Integer> snpCalls;
        private ValuedGenome<Integer> seqvarCalls;

        ProfileSampleDataBuilder() {
        }

        public ProfileSampleDataBuilder cnCalls(ValuedGenome<Integer> cnCalls) {
            this.cnCalls = cnCalls;
            return this;
        }

        public ProfileSampleDataBuilder snpCalls(ValuedGenome<Integer> snpCalls) {
            this.snpCalls = snpCalls;
            return this;
        }

        public ProfileSampleDataBuilder seqvarCalls(ValuedGenome<Integer> seqvarCalls) {
            this.seqvarCalls = seqvarCalls;
            return this;
        }

        /**
         * Parts never set stay null and come back empty from the getters; build can be called more
         * than once and each call uses the builder's current values.
         */
        public ProfileSampleData build() {
            return new ProfileSampleData(cnCalls, snpCalls, seqvarCalls);
        }

        @Override
        public String toString() {
            return "ProfileSampleData.ProfileSampleDataBuilder(cnCalls=" + this.cnCalls + ", snpCalls=" + this.snpCalls + ", seqvarCalls=" + this.seqvarCalls + ")";
        }
    }
}
