/*
 * Holds one detected genomic call: its region and coded value, plus the breakpoint bounds, scores,
 * annotations, classification and note logs attached to it. The constructor fixes the identity
 * fields and derives minSize, maxSize, the two bound regions and the gain flag from the bounds,
 * call type and value. Notes, audit and variant-interpretation entries are kept in Notes objects,
 * and after each addition their string form is copied into callExtras, which the notes(),
 * auditLogs(), variantInterpretation() and getClassification() accessors read. The ISCN name and
 * the hemizygous check are computed lazily and cached; setParentOfOrigin clears the ISCN cache.
 * CallType maps the call kinds to stored integers and EventKind values.
 */
package bd.nexus.view.cn.drilldown;

import bd.dbentities.SampleTestType;
import bd.dbentities.SeqVarConstants;
import bd.dbentities.io.iae.gson.IAETranscript;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.dnacomputation.score.DGVSimilarityResult;
import bd.domainentities.core.Sample;
import bd.kb.domain.EventKind;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.callmodel.EvidenceScoreModel;
import bd.nexus.view.cn.drilldown.callmodel.LowProbFormatVal;
import bd.nexus.view.cn.drilldown.callmodel.MosaicCallValue;
import bd.nexus.view.cn.drilldown.filter.LinkedInheritanceFilter;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.ui.sampledrilldown.CallInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contains the information of a call, including interval data (start, end),
 * value.
 */
public class CallDetails implements Comparable<CallDetails>, EventDetails {
    /** if null, means that the min as the region itself*/
    @Nullable
    public final ChromosomeRegion minRegion;
    /**
     * Outer bound region built from maxLeft and maxRight; unlike minRegion it is never null.
     */
    public final ChromosomeRegion maxRegion;
    /**if 0 means use region.length*/
    final public int minSize;
    /**
     * Inclusive span of the outer bounds, maxRight - maxLeft + 1.
     */
    final public int maxSize;

    final public ChromosomeRegion region;
    final public int value;
    /**
     * Derived once in the constructor. SEQVAR and SV calls are never gains.
     */
    final public boolean gain;
    final public CallType callType;

    public double overlappingCNVPrcnt;
    public DGVSimilarityResult cnvSimilarity;
    public Double medianProbeValue;
    public Double bafSegmentValue;
    public Double heterFreq;
    public Double aberrantCellFraction;
    public MosaicCallValue mosaic = MosaicCallValue.UNDEFINED;
    public Double confidenceScore;
    /**
     * NaN until a p-value is assigned.
     */
    public double pvalue = Double.NaN;
    public CallInfo callExtras;
    public String preclassification;
    public int callIndex;
    public Integer probeCount;
    public Notes notes;
    public Notes audit;
    public Notes variantInterpretation;
    public String relevantGenes;
    public AcmgInterpretation acmgInterpretation;
    public String selectedTranscriptDet;
    public Classifier classifier;
    public String bpGenes;
    public boolean eventMarked;
    public Set<VcfFilterTag> acceptedVcfFilterTags;
    public List<String> unusedVcfFilterTags;
    private String iscn;
    public Sample sample;
    public EnumSet<LinkedInheritanceFilter> linkedEventInheritance = EnumSet.noneOf(LinkedInheritanceFilter.class);
    public LinkedSampleInheritance linkedSampleInheritance = LinkedSampleInheritance.UNSPECIFIED;
    private ParentOfOrigin parentOfOrigin = null;
    public IAEVariant sequenceVariant = null;
    public IAETranscript primaryTranscript = IAETranscript.EMPTY;
    /**
     * Null means not yet computed; isHemizygousEvent fills it once per instance.
     */
    private Boolean isHemizygous = null; // cached result of isHemizygousEvent()

    public Optional<ParentOfOrigin> getParentOfOrigin() {
        return Optional.ofNullable(parentOfOrigin);
    }

    /**
     * Clears the cached ISCN name because it may depend on the parent of origin; the next getISCN
     * call rebuilds it.
     */
    public void setParentOfOrigin(ParentOfOrigin parentOfOrigin) {
        this.parentOfOrigin = parentOfOrigin;
        iscn = null;
    }

    /**
     * The name is generated only on the first call after the cache is cleared, so hasProbesOnYPAR
     * affects only that generation and later arguments are ignored until setParentOfOrigin runs
     * again. SEQVAR calls use the sequence-variant naming and all other types use the array
     * naming.
     */
    public String getISCN(boolean hasProbesOnYPAR) {
        CallDetailsNomenclature callDetailsNomenclature = new CallDetailsNomenclature(hasProbesOnYPAR);
        if (iscn == null) {
            if (callType == CallType.SEQVAR) {
                iscn = callDetailsNomenclature.generateSeqIscnName(this);
            } else {
                iscn = callDetailsNomenclature.generateArrIscnName(this);
            }
        }
        return iscn;
    }

    /**
     * Turns a missing fraction into NaN so callers can use a primitive-friendly value without a
     * null check.
     */
    public Double getGuardedAberrantCellFraction() {
        if (aberrantCellFraction == null)
            return Double.NaN;

        else
            return aberrantCellFraction;
    }

    /**
     * The argument is ignored; the single notes object is created on first use.
     */
    public  Notes getOrCreateNote(@SuppressWarnings("unused") int test) {
        if(notes == null)
            notes = new Notes();
        return notes;
    }

    public  Notes getOrCreateAudit() {
        if(audit == null)
            audit = new Notes();
        return audit;
    }

    public  Notes getOrCreateVariantInterpretation() {
        if(variantInterpretation == null)
            variantInterpretation = new Notes();
        return variantInterpretation;
    }

    public  List<IAETranscript> getPrimaryTranscriptAsList() {
        // The EMPTY sentinel is compared by identity and means no primary transcript.
        if (primaryTranscript == IAETranscript.EMPTY)
            return Collections.emptyList();
        return Collections.singletonList(primaryTranscript);
    }

    public void addNote(String note) {
        addNote(NoteElement.createNoteElement(note));
    }

    @Override
    public void addVariantInterpretation(String note) {
        addVariantInterpretation(NoteElement.createVariantInterpretationElement(note));
    }

    public void addAudit(String audit) {
        addAudit(NoteElement.createAuditElement(audit));
    }

    /**
     * Writes the label to both classifier and callExtras; classifier must already be set, since
     * the constructor only creates callExtras.
     */
    public void setClassification(String label) {
        classifier.label = label;
        callExtras.classification = label;
    }

    /**
     * Unlike addAudit, this does not create the Notes object, so getOrCreateNote must have run
     * first. The string form is then copied into callExtras so notes() matches.
     */
    public void addNote(NoteElement noteElement) {
        notes.add(noteElement);
        callExtras.notes = notes.toString();
    }

    /**
     * Requires variantInterpretation to exist already, for example through
     * getOrCreateVariantInterpretation.
     */
    private void addVariantInterpretation(NoteElement noteElement) {
        variantInterpretation.add(noteElement);
        callExtras.variantInterpretation = variantInterpretation.toString();
    }

    public void addAudit(NoteElement notElement) {
        // Creates the audit log on first use, so an audit entry can be added at any time.
        getOrCreateAudit();
        audit.add(notElement);
        callExtras.auditLogs = audit.toString();
    }

    @Override
    public int compareTo(CallDetails other) {
        // Orders calls by region first; calls in the same region are ordered by the text of their
        // value name.
        int c = region.compareTo(other.region);
        if(c != 0) return c;
        return strValue().compareTo(other.strValue());
    }

    public CallDetails(Sample sample, int callIndex, ChromosomeRegion region, int value, CallType callType, int minLeft, int minRight, int maxLeft, int maxRight) {
        this.sample=sample;
        this.callIndex = callIndex;
        this.callType = callType;
        // Zero for both min bounds means the minimum extent is the region itself: minSize becomes
        // 0 and minRegion null. Otherwise the span is inclusive, so minLeft 100 and minRight 199
        // give 100.
        this.minSize = (minLeft == 0 && minRight == 0)? 0: minRight-minLeft+1;
        /** this means that the breakpoints as specified in the Region */
        this.minRegion = (minLeft == 0 && minRight == 0)? null : new ChromosomeRegion(region.getOrganism(), region.chromosome(), minLeft, minRight);
        this.maxRegion = new ChromosomeRegion(region.getOrganism(), region.chromosome(), maxLeft, maxRight);
        this.maxSize = maxRight-maxLeft+1;
        this.region = region;
        this.value = value;
        // CN and SNP values are decoded by different constant tables, each deciding whether the
        // value counts as a gain.
        this.gain = ( (callType == CallType.CN && CallConstants.treatAsGain(value))
                || (callType == CallType.SNP && SNPSegConstants.treatLikeGain(value)));
        probeInfos = new HashMap<>();
        callExtras = new CallInfo();
    }

    public CallDetails(Sample sample, int callIndex, ChromosomeRegion region, int value, CallType callType, int[] minBounds,  int[] maxBounds) {
        // Each bounds array is read as [left, right] and needs at least two entries.
        this(sample, callIndex, region, value, callType, minBounds[0], minBounds[1], maxBounds[0], maxBounds[1]);
    }


    /**
     * Probe details keyed by string; created empty in the constructor.
     */
    final HashMap<String, ProbeTrackDetails> probeInfos;

    public static class ProbeTrackDetails {
        public final int pCnt;
        public final String firstProbe;
        public final String lastProbe;
        /**
         * The private constructor limits creation to code inside CallDetails.
         */
        private ProbeTrackDetails(int cnt, String f, String l) { pCnt = cnt; firstProbe = f; lastProbe = l; }
    }

    /**
     * Each constant pairs a stored integer code with an EventKind; both lookups below scan
     * values() linearly.
     */
    public enum CallType {
        CN(0, EventKind.CNV),
        SNP(1, EventKind.ZYGOSITY),
        SEQVAR(2, EventKind.SEQVAR),
        SV(3, EventKind.SV);

        private final int callTypeInt;
        private final EventKind eventKind;

        CallType(int callTypeInt, EventKind eventKind) {
            this.callTypeInt = callTypeInt;
            this.eventKind = eventKind;
        }

        public EventKind getEventKind() {
            return eventKind;
        }

        public static CallType valueOfEventKind(EventKind eventKind) {
            CallType foundCallType = null;
            for (CallType callType : CallType.values()) {
                if (callType.eventKind == eventKind) {
                    foundCallType = callType;
                    break;
                }
            }
            // No constant matches the event kind, so the lookup fails instead of returning null.
            if (foundCallType == null) {
                throw new IllegalArgumentException("Unexpected event kind: " + eventKind);
            }
            return foundCallType;
        }

        public static CallType valueOfCallType(int callTypeInt) {
            CallType foundCallType = null;
            for (CallType callType : CallType.values()) {
                if (callType.callTypeInt == callTypeInt) {
                    foundCallType = callType;
                    break;
                }
            }
            // An unknown stored code, such as 4, raises IllegalArgumentException.
            if (foundCallType == null) {
                throw new IllegalArgumentException("Unexpected call-type: " + callTypeInt);
            }
            return foundCallType;
        }

        public int getCallTypeInt() {
            return callTypeInt;
        }
    }

    public String strValue() {
        switch (callType) {
            case CN:
                // CN value names switch to the hemizygous naming when the region and sample
                // qualify; that check is cached.
                return isHemizygousEvent()? CallConstants.getHemizygousCallValueName(value) : CallConstants.getCallValueName(value);
            case SNP:
                return SNPSegConstants.getAlleleCallValueName(value);
            case SEQVAR:
                return SeqVarConstants.getSeqVarEventOrThrow(value).name();
            // SV calls and any other type fall through to "Unknown".
            default: return "Unknown";
        }
    }

    public String createClassificationNote() {
        // For example, a call classified as "Benign" produces "<value name> Event classified as
        // Benign at <region>"; an empty classification produces the unclassified wording.
        if(getClassification().length() > 0)
            return strValue() +" Event classified as "+getClassification()+" at "+region;
        else
            return strValue() +" Event unclassified at "+region;
    }

    public String notes() {
        // These accessors read the strings copied into callExtras, not the Notes objects, and
        // return "" only when callExtras is null.
        return callExtras != null ? callExtras.notes : "";
    }

    public String variantInterpretation() {
        return callExtras != null ? callExtras.variantInterpretation : "";
    }

    public String auditLogs() {
        return callExtras != null ? callExtras.auditLogs : "";
    }

    public String getClassification() {
        return callExtras != null ? callExtras.classification : "";
    }

    @NotNull
    public Set<VcfFilterTag> getAcceptedVcfFilterTags() {
        return acceptedVcfFilterTags;
    }

    public String relevantGenes() {
        return relevantGenes;
    }

    public boolean canSubmitCallToKb(SampleTestType  testType) {
        // Only ONCOLOGY and CONSTITUTIONAL tests qualify. Qualifying calls are all CN and SEQVAR
        // calls, SNP calls with value 1, and SNP calls whose value SNPSegConstants.isUpd accepts.
        boolean isTestTypeDefined = testType == SampleTestType.ONCOLOGY || testType == SampleTestType.CONSTITUTIONAL;
        boolean isCn = callType == CallType.CN;
        boolean isAoh = callType == CallType.SNP && value == 1;
        boolean isUpd = callType == CallType.SNP && SNPSegConstants.isUpd(value);
        boolean isSeqVar = callType == CallType.SEQVAR;
        return isTestTypeDefined && (isCn || isAoh || isUpd || isSeqVar);
    }

    private boolean isHemizygousEvent() {
        // The boxed Boolean caches the check on first use, so later changes to region or sample
        // are not reflected in it.
        if(isHemizygous == null) {
            isHemizygous = HemizygousUtil.isHemizygousEvent(region, sample);
        }
        return isHemizygous;
    }

    @Override
    public LowProbFormatVal getSapScore(EvidenceScoreModel evidenceScoreModel) {
        // The SAP score comes from the model's SAP column evaluated for this call.
        return evidenceScoreModel.getSAPScoreColumn().getValueForCallDetails(this);
    }

    @Override
    @Nullable
    public IAEVariant getSequenceVariant() {
        return sequenceVariant;
    }

    @Override
    public ChromosomeRegion getRegion() {
        return region;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public CallType getCallType() {
        return callType;
    }

    @Override
    public DGVSimilarityResult getCnvSimilarity() {
        return cnvSimilarity;
    }

    @Override
    public String getPreclassification() {
        return preclassification;
    }

    @Override
    public int getCallIndex() {
        return callIndex;
    }

    @Override
    public Notes getNotes() {
        return notes;
    }

    @Override
    public Notes getAudit() {
        return audit;
    }

    @Override
    public Notes getVariantInterpretation() {
        return variantInterpretation;
    }

    @Override
    public AcmgInterpretation getAcmgInterpretation() {
        return acmgInterpretation;
    }

    @Override
    public boolean isEventMarked() {
        return eventMarked;
    }

    @Override
    public EnumSet<LinkedInheritanceFilter> getLinkedEventInheritance() {
        return linkedEventInheritance;
    }
}
