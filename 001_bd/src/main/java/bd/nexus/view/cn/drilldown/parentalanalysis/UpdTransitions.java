package bd.nexus.view.cn.drilldown.parentalanalysis;

class UpdTransitions {
    /**
     * Expected number of UPD segment changes per chromosome, used to scale segment-switch rates by
     * probe count.
     */
    static final double UPD_SEGMENTS_PER_CHROMOSOME = 10.0;
    private static final double UPD_SEGMENT_RELATIVE_LEN = 0.1; // proportion of chromosome per segment event
    private static final double SINGLE_EVENT_SIG_THRESH = 1.0e-5;
    /**
     * Tiny weight makes a single-probe UPD event extremely unlikely.
     */
    private static final double AFFECTED_PROP_LONE_EVENT = 1.0e-20;
    private static final double AFFECTED_PROP_SEGMENTED = 0.5;
    private static final double AFFECTED_PROP_WHOLE = 0.5;
    /**
     * Cross-parent and same-parent segment shares sum to 1, so segment switches almost always stay
     * with one parent.
     */
    private static final double SEG_PROP_CROSS_PARENT = 0.001;
    private static final double SEG_PROP_SAME_PARENT = 0.999;
    private final UpdState[] updStates;
    private final double chromProbeCount;
    private final int nAffectedUpdStates;
    private final double chromPropUnaffected;
    private final double chromPropWhole;
    private final double chromPropCrossParent;
    private final double chromPropSameParent;
    private final double chromPropLoneEvent;

    /**
     * Derive transition rate estimates based on significance of spotted UPDs.
     *
     * @param updStates      Possible states of UPD. The {@link UpdState#NORMAL} state must be included.
     * @param sigThresh      significance threshold of apparent UPD
     * @param chromProbeCount number of probes in the chromosome
     */
    UpdTransitions(final UpdState[] updStates, final double sigThresh, final double chromProbeCount) {
        this.updStates = updStates;
        this.chromProbeCount = chromProbeCount;
        // Assumes updStates holds NORMAL exactly once; every other state counts as affected.
        this.nAffectedUpdStates = updStates.length - 1;

        final ParentCounts parentCountsForAll = countParentTransitionsForAllUpdStates();

        final double chromPropAffected = getAffectedProportion(sigThresh);
        this.chromPropUnaffected = 1.0 - chromPropAffected;
        // Half of the affected proportion goes to whole-chromosome UPD, split equally across
        // affected states.
        this.chromPropWhole = chromPropAffected * AFFECTED_PROP_WHOLE / this.nAffectedUpdStates;
        // The other half goes to segmented UPD, split by parent type and divided per ordered state
        // pair; a zero same or cross count yields a division by zero.
        this.chromPropSameParent = chromPropAffected * AFFECTED_PROP_SEGMENTED * SEG_PROP_SAME_PARENT / parentCountsForAll.same;
        this.chromPropCrossParent = chromPropAffected * AFFECTED_PROP_SEGMENTED * SEG_PROP_CROSS_PARENT / parentCountsForAll.cross;
        this.chromPropLoneEvent = chromPropAffected * AFFECTED_PROP_LONE_EVENT / this.nAffectedUpdStates;
    }

    /**
     * Specify absolute probabilities of UPD in a single chromosome.
     *
     * @param updStates                  possible states of UPD. The {@link UpdState#NORMAL} state must be included.
     * @param chromPropUnaffected        proportion of single chromosomes free of UPD
     * @param chromPropAnyUpdWhole       proportion of single chromosomes with whole-chromosome UPD
     * @param chromPropAnyUpdSameParent  proportion of single chromosomes with UPD segments switching between states of the same parent
     * @param chromPropAnyUpdCrossParent proportion of single chromosomes with UPD segments switching between states of different parents
     * @param chromPropAnyUpdLoneEvent   proportion of single chromosomes with UPD in only one probe
     * @param chromProbeCount            number of probes in the chromosome
     */
    UpdTransitions(final UpdState[] updStates,
                   final double chromPropUnaffected,
                   final double chromPropAnyUpdWhole,
                   final double chromPropAnyUpdSameParent,
                   final double chromPropAnyUpdCrossParent,
                   final double chromPropAnyUpdLoneEvent,
                   final double chromProbeCount) {
        this.updStates = updStates;
        this.chromProbeCount = chromProbeCount;

        // Counts depend only on updStates, which is already set above.
        final ParentCounts parentCountsForAll = countParentTransitionsForAllUpdStates();

        this.nAffectedUpdStates = updStates.length - 1;
        this.chromPropUnaffected = chromPropUnaffected;
        this.chromPropWhole = chromPropAnyUpdWhole / nAffectedUpdStates;
        this.chromPropSameParent = chromPropAnyUpdSameParent / parentCountsForAll.same;
        this.chromPropCrossParent = chromPropAnyUpdCrossParent / parentCountsForAll.cross;
        this.chromPropLoneEvent = chromPropAnyUpdLoneEvent / nAffectedUpdStates;
    }

    static double getAffectedProportion(final double sigThresh) {
        // Doubles per tenfold rise of sigThresh above 1e-5: at 1e-5 the result is 1, at 1e-6 it is
        // 0.5, at 1e-7 0.25.
        final double affectedProp = Math.pow(2.0, Math.log10(sigThresh / SINGLE_EVENT_SIG_THRESH));
        // cap the proportion at one half
        return Math.min(AFFECTED_PROP_WHOLE, affectedProp);
    }

    private static class ParentCounts {
        private final int same;
        private final int cross;

        public ParentCounts(final int same, final int cross) {
            this.same = same;
            this.cross = cross;
        }
    }

    /**
     * Row i holds probabilities of moving from updStates[i] to each state, in the same order as
     * updStates.
     */
    double[][] createTransitions() {
        final double[][] trans = new double[updStates.length][updStates.length];
        for (int i = 0; i < updStates.length; ++i) {
            final UpdState fromState = updStates[i];
            for (int j = 0; j < updStates.length; ++j) {
                final UpdState toState = updStates[j];
                trans[i][j] = fromState == UpdState.NORMAL ? calculateTransitionFromNormal(toState) :
                        calculateTransitionFromNonNormal(fromState, toState);
            }
        }

        return trans;
    }

    /**
     * Count transitions in non-NORMAL entries in {@link #updStates}
     * that result from the same parent UPD or from a different parent UPD.
     *
     * @return parent counts
     */
    private ParentCounts countParentTransitionsForAllUpdStates() {
        int same = 0;
        int cross = 0;

        // Counts ordered pairs, so each unordered pair is counted twice.
        for (final UpdState stateA : this.updStates)
            for (final UpdState stateB : this.updStates)
                if (stateA != stateB && stateA != UpdState.NORMAL && stateB != UpdState.NORMAL)
                    if (UpdState.fromSameParent(stateA, stateB))
                        ++same;
                    else
                        ++cross;

        return new ParentCounts(same, cross);
    }

    private ParentCounts countParentTransitionsForFromState(final UpdState fromState) {
        int same = 0;
        int cross = 0;

        for (final UpdState stateA : this.updStates)
            if (stateA != fromState && stateA != UpdState.NORMAL)
                if (UpdState.fromSameParent(fromState, stateA))
                    ++same;
                else
                    ++cross;

        return new ParentCounts(same, cross);
    }

    /**
     * Calculate transition probabilities from the normal state based on {@link #chromPropUnaffected}
     * and {@link #chromPropLoneEvent}.
     *
     * @param toState toState, which may be normal
     * @return transition probability
     */
    private double calculateTransitionFromNormal(final UpdState toState) {
        // Given that the current probe is in the normal state, calculate the probability of staying normal for the
        // next probe and therefore the probability of UPD for the next probe.
        final double transPropNormToAny = this.chromPropUnaffected + this.nAffectedUpdStates * this.chromPropLoneEvent * 0.9;
        final double transPropNormToUpd = this.chromPropLoneEvent / this.chromProbeCount;
        final double transProbNormToUpd = transPropNormToUpd / transPropNormToAny;
        // Staying normal takes the remainder so each row sums to 1.
        final double transProbNormToNorm = 1.0 - this.nAffectedUpdStates * transProbNormToUpd;
        return toState == UpdState.NORMAL ? transProbNormToNorm : transProbNormToUpd;
    }

    /**
     * Transition probability from a non-NORMAL state.
     *
     * @param fromState    from state, which must not be NORMAL
     * @param toState      to state, which may be NORMAL
     * @return transition probability
     */
    private double calculateTransitionFromNonNormal(final UpdState fromState, final UpdState toState) {
        final ParentCounts parentCountsForFrom = countParentTransitionsForFromState(fromState);

        // Given that the current probe is one type of UPD, calculate the probability of staying in that type for the
        // next probe and therefore the probability of switching.
        final double transPropUpdToAny = this.chromPropWhole + parentCountsForFrom.same * this.chromPropSameParent + parentCountsForFrom.cross * this.chromPropCrossParent + this.chromPropLoneEvent * 0.1;
        final double transPropUpdToNorm = this.chromPropLoneEvent / this.chromProbeCount;
        final double transPropUpdToSameParent = this.chromPropSameParent * UPD_SEGMENTS_PER_CHROMOSOME / this.chromProbeCount;
        final double transPropUpdToCrossParent = this.chromPropCrossParent * UPD_SEGMENTS_PER_CHROMOSOME / this.chromProbeCount;

        final double transProbUpdToNorm = transPropUpdToNorm / transPropUpdToAny;
        final double transProbUpdToSameParent = transPropUpdToSameParent / transPropUpdToAny;
        final double transProbUpdToCrossParent = transPropUpdToCrossParent / transPropUpdToAny;
        // Self transition takes what remains after all exits, so the row sums to 1 when the other
        // rates are small enough.
        final double transProbUpdToSelf =
                1.0 - transProbUpdToNorm - parentCountsForFrom.same * transProbUpdToSameParent - parentCountsForFrom.cross * transProbUpdToCrossParent;

        // select transition from UPD to toState
        final double transProbResult;
        if (fromState == toState)
            transProbResult = transProbUpdToSelf;
        else if (toState == UpdState.NORMAL)
            transProbResult = transProbUpdToNorm;
        else if (UpdState.fromSameParent(fromState, toState))
            transProbResult = transProbUpdToSameParent;
        else
            transProbResult = transProbUpdToCrossParent;

        return transProbResult;
    }
}
