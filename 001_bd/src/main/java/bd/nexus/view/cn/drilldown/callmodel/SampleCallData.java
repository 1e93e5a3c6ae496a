/*
 * Keeps three views of one sample's calls in step: the per-type ValuedGenome tracks shared with
 * the loaded sample genomes, the CallDetails rows in allDetails, and the SV event rows that follow
 * them. Single-value edits set a field on a detail, write it into the matching track through
 * setTrackValue and add an audit entry. Call edits build a list of Entry objects for one type and
 * chromosome; rewrite writes them into the calls and every aligned track, then rebuilds or keeps
 * the details and reports the touched rows. A CN edit is followed by updateOverlappingAOH.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.collections.genome.GenomeData;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.domainentities.core.Sample;
import bd.nexus.VcfFilterTag;
import bd.nexus.acmg.AcmgInterpretation;
import bd.nexus.view.cn.drilldown.AberrantCellFractionCalculatorAdapter;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.CallDetailsBuilder;
import bd.nexus.view.cn.drilldown.Classifier;
import bd.nexus.view.cn.drilldown.EventDetails;
import bd.nexus.view.cn.drilldown.NoteElement;
import bd.nexus.view.cn.drilldown.Notes;
import bd.nexus.view.cn.drilldown.SamplePlotData.GenomeValues;
import bd.nexus.view.cn.drilldown.dataloading.SampleVGs;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarTranscriptDetailCellRenderer;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.nexus.view.sv.callmodel.SvSampleCallData;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.SNPSegConstants;
import legacy.bd.cgh.model.ValuedRegionLists.MutableValuedRegionList;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.util.Pair;

/**
 * The calls of one sample under review and everything recorded about each of them: the copy
 * number (CN) and zygosity (SNP) calls with their per-call tracks (classifications, notes, audit
 * logs, marks, fractions ...), the sequence variant events and the structural variant (SV) events.
 * <p>
 * The rows are the call details sorted by region, followed by the SV events. Edits change the
 * per-call genomes in place (they are the sample's loaded genomes, which are saved from there) and
 * report the rows they touched as a {@link Change}.
 */
public class SampleCallData {

    /**
     * The rows an edit touched: added and modified rows are row indexes after the edit, removed
     * rows are row indexes before it, with the details that were removed.
     */
    public static class Change {
        /**
         * Returned by updateOverlappingAOH when nothing was synced, so with() hands back the
         * original change. Its collections are the immutable empty ones and must not be changed.
         */
        public static final Change EMPTY_CHANGE = new Change(Collections.emptySet(), Collections.emptySet(),
                Collections.emptyMap(), false);

        public final Set<Integer> added;
        public final Set<Integer> modified;
        /**
         * rewrite and removeDetails fill this as a TreeMap, so the rows iterate in ascending
         * order.
         */
        public final Map<Integer, CallDetails> removed;
        /** True when a modified call moved to another row, so row indexes of other rows changed too. */
        public final boolean moved;

        /**
         * The given collections are kept as they are, not copied.
         */
        Change(Set<Integer> added, Set<Integer> modified, Map<Integer, CallDetails> removed, boolean moved) {
            this.added = added;
            this.modified = modified;
            this.removed = removed;
            this.moved = moved;
        }

        public static Change addedIndex(int index) {
            return new Change(Collections.singleton(index), Collections.emptySet(), Collections.emptyMap(), false);
        }

        /**
         * Copies into a TreeSet, so duplicates collapse and rows iterate ascending; rows [5, 2, 5]
         * give {2, 5}.
         */
        public static Change addedIndexes(Collection<Integer> indexes) {
            return new Change(new TreeSet<>(indexes), Collections.emptySet(), Collections.emptyMap(), false);
        }

        public static Change modifiedIndex(int index) {
            return new Change(Collections.emptySet(), Collections.singleton(index), Collections.emptyMap(), false);
        }

        public static Change modifiedIndexes(Collection<Integer> indexes) {
            return new Change(Collections.emptySet(), new TreeSet<>(indexes), Collections.emptyMap(), false);
        }

        /**
         * The moved flag is not looked at.
         */
        public boolean isEmpty() {
            return added.isEmpty() && modified.isEmpty() && removed.isEmpty();
        }

        /**
         * This change followed by a change that did not move rows (it only modified rows in
         * place).
         */
        Change with(Change inPlace) {
            // An empty in-place change returns this same object.
            if (inPlace.isEmpty()) {
                return this;
            }
            // A row this change added is not listed as modified as well: added {3} with
            // inPlace.modified {3, 7} gives modified {7}. Added, removed and moved stay as they
            // were, since the in-place change moved no row.
            Set<Integer> mod = new TreeSet<>(modified);
            for (Integer m : inPlace.modified) {
                if (!added.contains(m)) {
                    mod.add(m);
                }
            }
            return new Change(added, mod, removed, moved);
        }

        @Override
        public String toString() {
            // Only the row numbers of removed details are printed, not the details.
            return "Change(added=" + added + ", modified=" + modified + ", removed=" + removed.keySet() + ")";
        }
    }

    protected final Sample sample;
    protected final OrganismInfo organism;
    private final String dataType;
    /**
     * Used for probe counts, copy numbers and aberrant cell fractions; hasValues treats null or
     * zero probes as no values.
     */
    private final GenomeValues cnValues;
    private final GenomeValues snpValues;
    /**
     * Only handed to the details builder and the fraction calculator.
     */
    private final ValuedGenome<Double> snpSegments;
    /**
     * Null gives no SV rows at all.
     */
    private final SvSampleCallData svCallData;

    // copy number calls and their tracks, one value per call
    protected ValuedGenome<Integer> calls;
    /**
     * Every track that is recorded holds, per chromosome, one value per call in the same order as
     * calls; rewrite and insertVG compare list sizes to tell which tracks are kept aligned.
     */
    protected ValuedGenome<Double> aberrantCellFractions;
    protected ValuedGenome<Integer> mosaicCalls;
    /**
     * A CN-only track: Field.CONFIDENCE names no SNP track.
     */
    protected ValuedGenome<Double> confidenceScores;
    protected ValuedGenome<Notes> notes;
    protected ValuedGenome<Notes> variantInterp;
    protected ValuedGenome<Notes> cnAuditLogs;
    protected ValuedGenome<Boolean> cnMarkedEvents;
    protected ValuedGenome<Classifier> classifications;
    protected ValuedGenome<String> preclassifications;
    /**
     * CN only, like cnVcfFilterTags and confidenceScores.
     */
    protected ValuedGenome<AcmgInterpretation> acmgScoreValues;
    protected ValuedGenome<String> relevantGenes;
    protected ValuedGenome<String> cnVcfFilterTags;

    // zygosity calls and their tracks
    protected ValuedGenome<Integer> snpCalls;
    /**
     * The SNP tracks have no ACMG, VCF filter tag or confidence counterpart.
     */
    protected ValuedGenome<Double> snpAberrantCellFractions;
    protected ValuedGenome<Integer> snpMosaicCalls;
    protected ValuedGenome<Notes> snpNotes;
    protected ValuedGenome<Notes> snpVariantInterp;
    protected ValuedGenome<Notes> snpAuditLogs;
    protected ValuedGenome<Boolean> snpMarkedEvents;
    protected ValuedGenome<Classifier> snpClassifications;
    protected ValuedGenome<String> snpPreclassifications;
    protected ValuedGenome<String> snpRelevantGenes;

    // sequence variants
    protected ValuedGenome<Integer> seqVarEvents;
    /**
     * May be null; addSeqVarEvent then places a new variant after its marker.
     */
    protected List<ValuedRegion<IAEVariant>> seqVarList;
    /**
     * Set to GenomeData.empty() when the sample has no extension data.
     */
    protected GenomeData seqVarNotesAndClassifications;

    /** The call details in row order. */
    protected final List<CallDetails> allDetails;

    /**
     * Made with the same track objects as this class, so details that rewrite builds read the
     * values just written.
     */
    private final CallDetailsBuilder builder;
    /**
     * Created lazily by fractionCalculator() on first need.
     */
    private AberrantCellFractionCalculatorAdapter fractionCalculator;
    /**
     * Only stored and returned here; it is set from outside.
     */
    private boolean hasProbesOnYPar;

    /**
     * @param dataType the sample type's data type (decides how aberrant cell fractions of edited
     *                 calls are computed)
     * @param cnValues the CN probe values, null when not loaded
     * @param snpValues the SNP probe values, null when not loaded
     * @param snpSegments the BAF segments, null when there are none
     * @param svCallData the SV events, null for none
     */
    public SampleCallData(Sample sample, OrganismInfo organism, String dataType, SampleVGs vgs,
                          GenomeValues cnValues, GenomeValues snpValues, Map<String, String> zygosityThresholds,
                          boolean hasCnSegments, ValuedGenome<Double> snpSegments, SvSampleCallData svCallData) {
        this.sample = sample;
        this.organism = organism;
        this.dataType = dataType;
        this.cnValues = cnValues;
        this.snpValues = snpValues;
        this.snpSegments = snpSegments;
        this.svCallData = svCallData;

        // Must come before the builder is made: the builder gets the track fields, which are null
        // until initVGs sets them.
        initVGs(vgs);

        builder = new CallDetailsBuilder(sample, organism, cnValues, seqVarList, seqVarNotesAndClassifications,
                calls, snpValues, snpCalls, hasCnSegments, snpSegments, aberrantCellFractions, mosaicCalls,
                confidenceScores, classifications, notes, variantInterp, relevantGenes, cnAuditLogs, cnMarkedEvents,
                cnVcfFilterTags, preclassifications, acmgScoreValues, snpAberrantCellFractions, snpMosaicCalls,
                snpClassifications, snpNotes, snpVariantInterp, snpRelevantGenes, snpAuditLogs, snpMarkedEvents,
                snpPreclassifications, zygosityThresholds);
        builder.updateCallPValues();
        // Edits add, remove and reorder entries in this list, so it is a list of its own.
        allDetails = new ArrayList<>(builder.buildRegionDetails());
        for (CallDetails cd : allDetails) {
            // Probe counts are set here and in rewrite, not by the builder; only CN and SNP calls
            // with probe values get one.
            setProbeCount(cd);
        }
    }

    /**
     * Takes the genomes this data works on from the loaded sample genomes (the same objects, so
     * edits show in them).
     */
    protected void initVGs(SampleVGs vgs) {
        calls = vgs.getCalls();
        aberrantCellFractions = vgs.getAberrantCellFractions();
        mosaicCalls = vgs.getMosaics();
        confidenceScores = vgs.getConfidenceScores();
        notes = vgs.getNotes();
        variantInterp = vgs.getVariantInterpretation();
        cnAuditLogs = vgs.getAuditLogs();
        cnMarkedEvents = vgs.getMarkedEvents();
        classifications = vgs.getClassifications();
        preclassifications = vgs.getPreclassifications();
        acmgScoreValues = vgs.getAcmgScoringValues();
        relevantGenes = vgs.getRelevantGenes();
        cnVcfFilterTags = vgs.getCnVcfFilterTags();

        snpCalls = vgs.getSnpCalls();
        snpAberrantCellFractions = vgs.getSnpAberrantCellFractions();
        snpMosaicCalls = vgs.getSnpMosaics();
        snpNotes = vgs.getSnpNotes();
        snpVariantInterp = vgs.getSnpVariantInterpretation();
        snpAuditLogs = vgs.getSnpAuditLogs();
        snpMarkedEvents = vgs.getSnpMarkedEvents();
        snpClassifications = vgs.getSnpClassifications();
        snpPreclassifications = vgs.getSnpPreclassifications();
        snpRelevantGenes = vgs.getSnpRelevantGenes();

        seqVarEvents = vgs.getSeqVarVG();
        seqVarList = vgs.getSeqVarList();
        // Keeps the field non-null for the builder when the sample has no extension data.
        seqVarNotesAndClassifications = vgs.hasSeqVarExtensionData() ? vgs.getSeqVarNotesAndClassifications()
                : GenomeData.empty();
    }

    // =========================================================== rows

    /** Number of rows: call details and SV events. */
    public int getCount() {
        // With 10 call details and 3 SV events there are 13 rows; rows 10 to 12 are the SV events.
        return allDetails.size() + svEvents().size();
    }

    /** Number of call detail rows (they come before the SV event rows). */
    public int getDetailCount() {
        return allDetails.size();
    }

    /**
     * The details of a row. An SV event row gives details of type SV at the event's first region,
     * so callers that read every row's type can pass over it.
     */
    public CallDetails getDetail(int row) {
        // The call index is the event's position among the SV events (row 11 with 10 details gives
        // 1). A new object is built on every call, so it is never one of allDetails and changes to
        // it are not kept.
        if (isSvEvent(row)) {
            return new CallDetails(sample, row - allDetails.size(), getSvEvent(row).getRegions().get(0), 0,
                    CallDetails.CallType.SV, 0, 0, 0, 0);
        }
        return allDetails.get(row);
    }

    public boolean isSvEvent(int row) {
        // Has no upper bound; getSvEvent fails from the list for a row past the last event.
        return row >= allDetails.size();
    }

    public SvEventDetails getSvEvent(int row) {
        return svEvents().get(row - allDetails.size());
    }

    public EventDetails getEventDetail(int row) {
        return isSvEvent(row) ? getSvEvent(row) : getDetail(row);
    }

    public List<SvEventDetails> getAllSv() {
        return svEvents();
    }

    private List<SvEventDetails> svEvents() {
        // Without SV data the row count is just the number of details.
        return svCallData == null ? Collections.emptyList() : svCallData.getSvEvents();
    }

    /** The details of the calls of one type, in row order. */
    public List<CallDetails> getDetailForType(CallDetails.CallType callType) {
        return allDetails.stream().filter(d -> d.callType == callType).collect(Collectors.toList());
    }

    /** The row of the call of that type with the call's region and value; -1 if there is none. */
    public int getRow(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        // Linear scan in row order; the first call with the same type, value and equal region
        // wins.
        for (int i = 0; i < allDetails.size(); i++) {
            CallDetails d = allDetails.get(i);
            if (d.callType == callType && d.value == call.getValue() && d.region.equals(call.getRegion())) {
                return i;
            }
        }
        return -1;
    }

    /** The row and details of the call of that type with exactly that region. */
    public Optional<Map.Entry<Integer, CallDetails>> findCallByRegion(CallDetails.CallType callType, ChromosomeRegion reg) {
        // Needs an equal region, not just an overlapping one.
        for (int i = 0; i < allDetails.size(); i++) {
            CallDetails d = allDetails.get(i);
            if (d.callType == callType && d.region.equals(reg)) {
                return Optional.of(new AbstractMap.SimpleImmutableEntry<>(i, d));
            }
        }
        return Optional.empty();
    }

    public Optional<Pair<Integer, SvEventDetails>> findSvCallById(UUID svEventId) {
        List<SvEventDetails> sv = svEvents();
        for (int i = 0; i < sv.size(); i++) {
            if (sv.get(i).getUid().equals(svEventId)) {
                // The row is the detail count plus the event's index: with 10 details the third SV
                // event is row 12.
                return Optional.of(new Pair<>(allDetails.size() + i, sv.get(i)));
            }
        }
        return Optional.empty();
    }

    public boolean hasProbesOnYPar() {
        return hasProbesOnYPar;
    }

    public void setHasProbesOnYPar(boolean hasProbesOnYPar) {
        this.hasProbesOnYPar = hasProbesOnYPar;
    }

    public ValuedGenome<Integer> getCnCalls() {
        return calls;
    }

    public ValuedGenome<Integer> getSnpCalls() {
        return snpCalls;
    }

    public ValuedGenome<Integer> getSeqVarEvents() {
        return seqVarEvents;
    }

    public ValuedGenome<Notes> getNotesVG() {
        return notes;
    }

    public ValuedGenome<Notes> getSnpNotesVG() {
        return snpNotes;
    }

    public ValuedGenome<Notes> getCnAuditLogs() {
        return cnAuditLogs;
    }

    public ValuedGenome<Notes> getSnpAuditLogs() {
        return snpAuditLogs;
    }

    /**
     * The estimated copy number of a CN call (from the median of its probes); null for other
     * calls and without probe values.
     */
    public Double getCopyNumber(CallDetails details) {
        // The fraction calculator is created on the first call that gets past these checks.
        if (details.callType != CallDetails.CallType.CN || details.medianProbeValue == null || !hasValues(cnValues)) {
            return null;
        }
        return fractionCalculator().getCopyNumber(details);
    }

    // =========================================================== edits of single values

    /** Brings the shown texts of a row's notes, audit log and interpretation up to date after an edit. */
    public void notesChanged(int row) {
        CallDetails cd = getDetail(row);
        // Runs first so the tracks hold the notes objects the details now have, before the shown
        // texts are made from them.
        syncNotes(cd);
        // A call without notes or audit log shows an empty text.
        cd.callExtras.notes = cd.notes == null ? "" : cd.notes.toString();
        cd.callExtras.auditLogs = cd.audit == null ? "" : cd.audit.toString();
    }

    public void variantInterpretationChanged(int row) {
        CallDetails cd = getDetail(row);
        syncNotes(cd);
        cd.callExtras.variantInterpretation = cd.variantInterpretation == null ? "" : cd.variantInterpretation.toString();
    }

    /** Puts notes objects a call got after loading (created on first edit) into the call's tracks. */
    private void syncNotes(CallDetails cd) {
        // Other call types have no tracks; for them only the shown texts change.
        if (cd.callType == CallDetails.CallType.CN || cd.callType == CallDetails.CallType.SNP) {
            if (cd.notes != null) {
                setTrackValue(Field.NOTES, cd, cd.notes);
            }
            if (cd.audit != null) {
                setTrackValue(Field.AUDIT, cd, cd.audit);
            }
            if (cd.variantInterpretation != null) {
                setTrackValue(Field.VARIANT_INTERP, cd, cd.variantInterpretation);
            }
        }
    }

    /** Keeps the audit log track of a call in step with its details after an audit entry was added. */
    protected void updateAudits(CallDetails cd) {
        // Called after an audit entry is added, and from rewrite, so a newly created audit log
        // reaches the track.
        if (cd.audit != null) {
            setTrackValue(Field.AUDIT, cd, cd.audit);
        }
    }

    private void audit(CallDetails cd, String message) {
        cd.addAudit(message);
        updateAudits(cd);
    }

    public Change modifyMarkedEvent(int row, boolean mark) {
        // An SV event is marked on the event object itself, with no audit entry.
        if (isSvEvent(row)) {
            getSvEvent(row).setMarked(mark);
        } else {
            CallDetails cd = getDetail(row);
            // Setting the mark it already has adds no audit entry, but the row is still reported
            // as modified.
            if (cd.eventMarked != mark) {
                cd.eventMarked = mark;
                setTrackValue(Field.MARKED, cd, mark);
                audit(cd, String.format("%s event at %s %s", cd.strValue(), cd.region, mark ? "selected" : "unselected"));
            }
        }
        return Change.modifiedIndex(row);
    }

    public Change modifyMarkedEvents(List<Integer> rows, boolean mark) {
        for (int row : rows) {
            // The single-row changes are not merged; the rows are reported together below.
            modifyMarkedEvent(row, mark);
        }
        return Change.modifiedIndexes(rows);
    }

    public Change modifyClassification(int row, String value) {
        if (isSvEvent(row)) {
            SvEventDetails sv = getSvEvent(row);
            sv.setClassification(value);
            // An empty value is recorded as unclassified in the event's audit log.
            sv.getAudit().add(NoteElement.createAuditElement(value.isEmpty()
                    ? "Event unclassified" : "Event classified as " + value));
        } else {
            CallDetails cd = getDetail(row);
            classify(cd, value);
            // The audit note is made after classify, so it shows the new classification.
            audit(cd, cd.createClassificationNote());
        }
        return Change.modifiedIndex(row);
    }

    /** Sets a classification made by a classification rule, with the rule's explanation in the audit log. */
    public Change modifyDtClassification(int row, String value, String explanation) {
        // No SV check: this works on call detail rows. With explanation E the audit reads the
        // classification note, then " by automatic classification: E"; a null or empty E leaves
        // out the colon part.
        CallDetails cd = getDetail(row);
        classify(cd, value);
        String note = cd.createClassificationNote() + " by automatic classification";
        if (explanation != null && !explanation.isEmpty()) {
            note += ": " + explanation;
        }
        audit(cd, note);
        return Change.modifiedIndex(row);
    }

    private void classify(CallDetails cd, String value) {
        // On first classification a Classifier for the call's value is made and put in the track,
        // so the track holds the same object as the details.
        if (cd.classifier == null) {
            cd.classifier = new Classifier(cd.value);
            setTrackValue(Field.CLASSIFICATION, cd, cd.classifier);
        }
        cd.setClassification(value);
    }

    public Change modifyAcmg(int row, AcmgInterpretation interpretation) {
        CallDetails cd = getDetail(row);
        cd.acmgInterpretation = interpretation;
        // Only CN calls have an ACMG track; for SNP calls setTrackValue finds none and only the
        // details change.
        setTrackValue(Field.ACMG, cd, interpretation);
        double score = interpretation.getTotalScore();
        // A NaN total score leaves the score out of the audit text.
        audit(cd, String.format("ACMG interpretation of %s event at %s changed%s", cd.strValue(), cd.region,
                Double.isNaN(score) ? "" : " (total score " + score + ")"));
        return Change.modifiedIndex(row);
    }

    public Change modifyRelevantGenes(int row, String genes) {
        CallDetails cd = getDetail(row);
        cd.relevantGenes = genes;
        // A null gene list is stored in the track as an empty string; the details keep null.
        setTrackValue(Field.RELEVANT_GENES, cd, genes == null ? "" : genes);
        audit(cd, String.format("Relevant genes of %s event at %s set to: %s", cd.strValue(), cd.region, genes));
        return Change.modifiedIndex(row);
    }

    public Change modifyAberrantCellFraction(int row, Double fraction) {
        CallDetails cd = getDetail(row);
        Double old = cd.aberrantCellFraction;
        cd.aberrantCellFraction = fraction;
        // No fraction is stored in the track as NaN and written as "none" in the audit text.
        setTrackValue(Field.ABERRANT, cd, fraction == null ? Double.NaN : fraction);
        audit(cd, String.format("Aberrant cell fraction of %s event at %s changed from %s to %s", cd.strValue(),
                cd.region, old == null ? "none" : old, fraction == null ? "none" : fraction));
        return Change.modifiedIndex(row);
    }

    public Change modifyMosaic(int row, MosaicCallValue mosaic) {
        CallDetails cd = getDetail(row);
        setMosaic(cd, mosaic);
        Change change = Change.modifiedIndex(row);
        // After a CN call's mosaic state changes, the AOH call of the same region takes it over
        // and its row joins the modified rows.
        if (cd.callType == CallDetails.CallType.CN) {
            change = change.with(updateOverlappingAOH(cd.region));
        }
        return change;
    }

    private void setMosaic(CallDetails cd, MosaicCallValue mosaic) {
        // Only a real change writes the track and the audit; the new value must not be null, since
        // toDbInt is called on it.
        if (cd.mosaic != mosaic) {
            cd.mosaic = mosaic;
            // The mosaic track holds the database integer, not the enum.
            setTrackValue(Field.MOSAIC, cd, mosaic.toDbInt());
            audit(cd, String.format("%s event at %s marked as %s", cd.strValue(), cd.region, mosaic.getNoteLabel()));
        }
    }

    /**
     * Keeps the mosaic state of an AOH call in step with the CN call of the same region: the AOH
     * call of exactly that region takes the CN call's mosaic state.
     */
    protected Change updateOverlappingAOH(ChromosomeRegion reg) {
        Optional<Map.Entry<Integer, CallDetails>> cn = findCallByRegion(CallDetails.CallType.CN, reg);
        Optional<Map.Entry<Integer, CallDetails>> aoh = findCallByRegion(CallDetails.CallType.SNP, reg);
        // Nothing happens unless both calls exist with exactly this region, the SNP call's value
        // is AOH and the states differ.
        if (cn.isPresent() && aoh.isPresent() && aoh.get().getValue().value == SNPSegConstants.AOH
                && aoh.get().getValue().mosaic != cn.get().getValue().mosaic) {
            setMosaic(aoh.get().getValue(), cn.get().getValue().mosaic);
            return Change.modifiedIndex(aoh.get().getKey());
        }
        // Returned when there is nothing to sync, so with() leaves the caller's change as it is.
        return Change.EMPTY_CHANGE;
    }

    // =========================================================== edits of calls

    public Change modifyCallValue(int row, int newValue) {
        CallDetails cd = getDetail(row);
        // The same region with a new value: the entry keeps the old call's track values and,
        // having an audit, gets new details.
        Entry e = Entry.changed(cd, cd.region, newValue);
        e.audits.add(String.format("%s call at %s changed to %s", cd.strValue(), cd.region, valueName(cd.callType, newValue)));
        // Not sorted: the region is unchanged, so the entries already are in call index order and
        // the row stays where it was.
        Change change = rewrite(cd.callType, cd.region.chromosome(), entriesReplacing(cd, e), false);
        return afterCallChange(cd.callType, cd.region, change);
    }

    public Change modifyCallValueAndMosaic(int row, int newValue, MosaicCallValue mosaic) {
        CallDetails cd = getDetail(row);
        Entry e = Entry.changed(cd, cd.region, newValue);
        // The override wins over the copied mosaic value in valueFor.
        e.overrides.put(Field.MOSAIC, mosaic.toDbInt());
        e.audits.add(String.format("%s call at %s changed to %s (%s)", cd.strValue(), cd.region,
                valueName(cd.callType, newValue), mosaic.getNoteLabel()));
        Change change = rewrite(cd.callType, cd.region.chromosome(), entriesReplacing(cd, e), false);
        return afterCallChange(cd.callType, cd.region, change);
    }

    /** Resizes a call; other calls of its type in the new region are trimmed or removed. */
    public Change modifyCallRegion(int row, double newStart, double newEnd) {
        CallDetails cd = getDetail(row);
        // The new region may run into other calls of the type; place trims them.
        ChromosomeRegion newRegion = new ChromosomeRegion(organism, cd.region.chromosome(), newStart, newEnd);
        Entry e = Entry.changed(cd, newRegion, cd.value);
        e.audits.add(String.format("%s call region changed from %s to %s", cd.strValue(), cd.region, newRegion));
        // A minimum of 0 keeps every leftover piece of a trimmed call however few probes it has.
        Change change = place(cd.callType, e, 0, "while resizing region of " + cd.strValue() + " call at " + cd.region);
        return afterCallChange(cd.callType, newRegion, change);
    }

    /** Adds a call; calls of its type in the call's region are trimmed or removed. */
    public Change addNewCall(CallDetails.CallType callType, ValuedRegion<Integer> call) {
        // The how text ends up in the audit entry, as in "... call added at <region> manually".
        return addNewCall(callType, call, 0, "manually");
    }

    /**
     * Adds a call; calls of its type in the call's region are trimmed or removed, and pieces of
     * them left with fewer than minProbeCount probes are removed too.
     */
    public Change addNewCall(CallDetails.CallType callType, ValuedRegion<Integer> call, int minProbeCount, String how) {
        // A call with no details behind it: its tracks get a computed aberrant fraction when there
        // are probe values, else defaults.
        Entry e = Entry.added(call.getRegion(), call.getValue());
        e.audits.add(String.format("%s call added at %s %s", valueName(callType, call.getValue()), call.getRegion(), how));
        Change change = place(callType, e, minProbeCount, "while adding " + valueName(callType, call.getValue())
                + " call at " + call.getRegion());
        return afterCallChange(callType, call.getRegion(), change);
    }

    /** Puts back a call that had been deleted, with what was recorded about it. */
    public Change restoreCallFromDetail(CallDetails det) {
        Entry e = Entry.added(det.region, det.value);
        // Every track takes the deleted details' recorded values, so valueFor does not compute a
        // new aberrant fraction for it.
        e.valuesFrom = det;
        e.audits.add(String.format("%s call at %s restored", det.strValue(), det.region));
        Change change = place(det.callType, e, 0, "while restoring " + det.strValue() + " call at " + det.region);
        return afterCallChange(det.callType, det.region, change);
    }

    /** Removes the parts of the calls of that type inside the region. */
    public Change deleteRegion(CallDetails.CallType callType, ChromosomeRegion reg) {
        List<Entry> entries = new ArrayList<>();
        // Calls outside the region are kept unchanged; calls inside it are dropped and calls
        // across its edges are cut back.
        for (CallDetails d : detailsOf(callType, reg.chromosome())) {
            displace(d, reg, 0, entries, "while removing region " + reg);
        }
        return rewrite(callType, reg.chromosome(), entries, true);
    }

    /** Removes the calls of those rows (rows of SV and sequence variant events are left alone). */
    public Change removeDetails(int... rows) {
        Map<CallDetails.CallType, Map<Integer, Set<CallDetails>>> byTypeAndChromosome = new EnumMap<>(CallDetails.CallType.class);
        for (int row : rows) {
            // Rows of SV events are past the details and are passed over.
            if (row < allDetails.size()) {
                CallDetails d = allDetails.get(row);
                if (d.callType == CallDetails.CallType.CN || d.callType == CallDetails.CallType.SNP) {
                    // Identity sets, so two details with equal contents are told apart.
                    byTypeAndChromosome.computeIfAbsent(d.callType, t -> new TreeMap<>())
                            .computeIfAbsent(d.region.chromosome(), c -> Collections.newSetFromMap(new IdentityHashMap<>()))
                            .add(d);
                }
            }
        }
        // Taken once before any rewrite, so the removed rows are numbered as before the whole
        // removal even though each rewrite shifts rows.
        Map<CallDetails, Integer> rowsBefore = rowsOf();
        Map<Integer, CallDetails> removed = new TreeMap<>();
        for (Map.Entry<CallDetails.CallType, Map<Integer, Set<CallDetails>>> t : byTypeAndChromosome.entrySet()) {
            for (Map.Entry<Integer, Set<CallDetails>> c : t.getValue().entrySet()) {
                List<Entry> entries = new ArrayList<>();
                for (CallDetails d : detailsOf(t.getKey(), c.getKey())) {
                    if (!c.getValue().contains(d)) {
                        // Only calls being kept get an entry; a call with no entry is removed by
                        // rewrite.
                        entries.add(Entry.kept(d));
                    }
                }
                // Kept calls keep their detail objects, so only the removed ones matter here.
                for (CallDetails d : rewrite(t.getKey(), c.getKey(), entries, false).removed.values()) {
                    removed.put(rowsBefore.get(d), d);
                }
            }
        }
        // Nothing is reported as added or modified, though kept details got new call indexes.
        return new Change(Collections.emptySet(), Collections.emptySet(), removed, false);
    }

    /**
     * Adds the event of a sequence variant the user added. The variant is already in the sample's
     * variant list (after markerVariant, the variant before it, or first when that is null).
     */
    public Change addSeqVarEvent(IAEVariant markerVariant, Sample sample, ChromosomeRegion callRegion, int callValue,
                                 IAEVariant variant) {
        int chr = callRegion.chromosome();
        int callIndex = 0;
        // Counts the variants of the same chromosome before the new one: for [chr1 a, chr2 b, chr1
        // c, chr1 new] the new variant gets call index 2. A variant missing from the list gets the
        // count of all its chromosome's variants.
        if (seqVarList != null) {
            for (ValuedRegion<IAEVariant> vr : seqVarList) {
                if (vr.getValue() == variant) {
                    break;
                }
                if (vr.chromosome() == chr) {
                    callIndex++;
                }
            }
        } else if (markerVariant != null) {
            for (CallDetails d : detailsOf(CallDetails.CallType.SEQVAR, chr)) {
                if (d.sequenceVariant == markerVariant) {
                    // Without the list the new event goes right after its marker; a null or
                    // unmatched marker leaves index 0.
                    callIndex = d.callIndex + 1;
                }
            }
        }
        for (CallDetails d : detailsOf(CallDetails.CallType.SEQVAR, chr)) {
            // Makes room: the events at or after the new index move up by one, so indexes stay
            // 0..n within the chromosome.
            if (d.callIndex >= callIndex) {
                d.callIndex++;
            }
        }
        // Built directly rather than by the builder, with empty texts and nothing recorded; no CN
        // or SNP track is written.
        CallDetails cd = new CallDetails(sample, callIndex, callRegion, callValue, CallDetails.CallType.SEQVAR, 0, 0, 0, 0);
        cd.sequenceVariant = variant;
        cd.callExtras.classification = "";
        cd.callExtras.notes = "";
        cd.getOrCreateNote(callValue);
        cd.callExtras.variantInterpretation = "";
        cd.getOrCreateVariantInterpretation();
        cd.preclassification = "";
        cd.eventMarked = false;
        cd.relevantGenes = "";
        cd.primaryTranscript = SeqVarTranscriptDetailCellRenderer.getTranscriptToDisplay(cd, organism);
        cd.addAudit(String.format("%s event added at %s", cd.strValue(), callRegion));

        if (seqVarEvents != null) {
            MutableValuedRegionList<Integer> events = seqVarEvents.mutable(chr);
            int at = 0;
            // Goes after every event whose region compares less or equal, so it follows events of
            // an equal region.
            while (at < events.size() && events.get(at).getRegion().compareTo(callRegion) <= 0) {
                at++;
            }
            events.add(at, ValuedRegions.create(callRegion, callValue));
        }
        // The new row is where insertSorted put the details.
        return Change.addedIndex(insertSorted(cd));
    }

    /**
     * Inserts a call of a track that is kept aligned with its calls, together with everything
     * recorded about it, at callIndex of its chromosome.
     */
    protected void insertVG(CallDetails.CallType callType, int callIndex, ValuedRegion<Integer> call,
                            Notes callNotes, Notes callVariantInterp, Notes audit, boolean eventMarked,
                            MosaicCallValue mosaic, Classifier classifier, String preclassification,
                            AcmgInterpretation acmg, String genes, String vcfFilterTags) {
        int chr = call.chromosome();
        // Throws for types other than CN and SNP, or when the sample has no calls of the type.
        MutableValuedRegionList<Integer> callList = callsOf(callType).mutable(chr);
        // The call count before the insert; a track of another length is not aligned with the
        // calls and is left alone.
        int size = callList.size();
        ChromosomeRegion region = call.getRegion();
        Map<Field, Object> values = new EnumMap<>(Field.class);
        values.put(Field.NOTES, callNotes == null ? new Notes() : callNotes);
        values.put(Field.VARIANT_INTERP, callVariantInterp == null ? new Notes() : callVariantInterp);
        values.put(Field.AUDIT, audit == null ? new Notes() : audit);
        values.put(Field.MARKED, eventMarked);
        values.put(Field.MOSAIC, (mosaic == null ? MosaicCallValue.UNDEFINED : mosaic).toDbInt());
        values.put(Field.CLASSIFICATION, classifier == null ? new Classifier(call.getValue()) : classifier);
        values.put(Field.PRECLASSIFICATION, preclassification == null ? "" : preclassification);
        values.put(Field.ACMG, acmg == null ? AcmgInterpretation.createEmpty() : acmg);
        values.put(Field.RELEVANT_GENES, genes == null ? "" : genes);
        values.put(Field.VCF_TAGS, vcfFilterTags == null ? "" : vcfFilterTags);
        // New calls start with no aberrant fraction and no confidence.
        values.put(Field.ABERRANT, Double.NaN);
        values.put(Field.CONFIDENCE, Double.NaN);
        for (Field f : Field.values()) {
            // Null for tracks the type does not have, such as ACMG for SNP calls.
            ValuedGenome<Object> g = f.genomeOf(this, callType);
            if (g != null) {
                MutableValuedRegionList<Object> list = g.mutable(chr);
                if (list.size() == size) {
                    list.add(callIndex, ValuedRegions.create(region, values.get(f)));
                }
            }
        }
        // The call is inserted after the tracks, since the loop compares each track's length with
        // the call count from before the insert.
        callList.add(callIndex, ValuedRegions.create(region, call.getValue()));
    }

    // =========================================================== the work

    /** One call of a chromosome as it is to be after an edit. */
    private static final class Entry {
        final ChromosomeRegion region;
        final int value;
        /** The details whose stored values the entry keeps; null for a new call. */
        final CallDetails old;
        /** True: the entry is old, changed; false with old set: a new call copying old's values (a split piece). */
        final boolean replacesOld;
        /** Details whose recorded values a new call takes (a restored call). */
        CallDetails valuesFrom;
        /**
         * Values that win over every other source in valueFor.
         */
        final Map<Field, Object> overrides = new EnumMap<>(Field.class);
        /**
         * Added to the new details in rewrite; an entry with audits is never kept, so it always
         * gets new details.
         */
        final List<String> audits = new ArrayList<>();

        private Entry(ChromosomeRegion region, int value, CallDetails old, boolean replacesOld) {
            this.region = region;
            this.value = value;
            this.old = old;
            this.replacesOld = replacesOld;
        }

        static Entry kept(CallDetails d) {
            // Same region and value as d, no audits: isKept is true and rewrite reuses d.
            return new Entry(d.region, d.value, d, true);
        }

        static Entry changed(CallDetails d, ChromosomeRegion region, int value) {
            // Takes d's place: the tracks give it d's old values as they are, and it replaces d in
            // the reported rows.
            return new Entry(region, value, d, true);
        }

        static Entry piece(CallDetails d, ChromosomeRegion region) {
            // A second piece of a split call: it is reported as added and its tracks get copies of
            // d's values, so the pieces do not share notes, classifier or ACMG objects.
            return new Entry(region, d.value, d, false);
        }

        static Entry added(ChromosomeRegion region, int value) {
            return new Entry(region, value, null, false);
        }

        /** An unchanged call: its details stay as they are. */
        boolean isKept() {
            // A changed entry with d's own region and value and no audits counts as kept too; any
            // difference gives new details.
            return old != null && replacesOld && region.equals(old.region) && value == old.value
                    && overrides.isEmpty() && audits.isEmpty();
        }
    }

    private List<Entry> entriesReplacing(CallDetails cd, Entry replacement) {
        List<Entry> entries = new ArrayList<>();
        for (CallDetails d : detailsOf(cd.callType, cd.region.chromosome())) {
            // Compared by identity; the other calls get kept entries in call index order.
            entries.add(d == cd ? replacement : Entry.kept(d));
        }
        return entries;
    }

    /**
     * Puts the call of entry e into its chromosome: the other calls of the type in its region are
     * trimmed, split or removed.
     */
    private Change place(CallDetails.CallType callType, Entry e, int minProbeCount, String how) {
        List<Entry> entries = new ArrayList<>();
        for (CallDetails d : detailsOf(callType, e.region.chromosome())) {
            // A resized call is skipped, so it is not trimmed against its own new region.
            if (d != e.old) {
                displace(d, e.region, minProbeCount, entries, how);
            }
        }
        // Appended last; rewrite sorts with sort set to true.
        entries.add(e);
        return rewrite(callType, e.region.chromosome(), entries, true);
    }

    /** The entries the call d leaves when the region reg is taken from it. */
    private void displace(CallDetails d, ChromosomeRegion reg, int minProbeCount, List<Entry> entries, String how) {
        ChromosomeRegion r = d.region;
        if (!r.overlaps(reg)) {
            entries.add(Entry.kept(d));
            return;
        }
        // Regions have inclusive ends: a call 100-500 with 200-300 taken becomes a left part
        // 100-199 that keeps the call and a right part 301-500 as a new piece. A call inside the
        // region leaves no entry and is removed.
        boolean leftRemains = r.start() < reg.start();
        boolean rightRemains = r.end() > reg.end();
        boolean first = true;
        if (leftRemains) {
            ChromosomeRegion left = new ChromosomeRegion(organism, r.chromosome(), r.start(), reg.start() - 1);
            // Without probe values probeCount gives Integer.MAX_VALUE, so every piece is kept.
            if (probeCount(d.callType, left) >= minProbeCount) {
                Entry e = Entry.changed(d, left, d.value);
                e.audits.add(String.format("%s call region changed from %s to %s %s", d.strValue(), r, left, how));
                entries.add(e);
                first = false;
            }
        }
        if (rightRemains) {
            ChromosomeRegion right = new ChromosomeRegion(organism, r.chromosome(), reg.end() + 1, r.end());
            if (probeCount(d.callType, right) >= minProbeCount) {
                // When the left part was dropped or absent, the right part takes over the old call
                // itself instead of being a new piece.
                Entry e = first ? Entry.changed(d, right, d.value) : Entry.piece(d, right);
                e.audits.add(String.format("%s call region changed from %s to %s %s", d.strValue(), r, right, how));
                entries.add(e);
            }
        }
    }

    /** Number of probes of the call type's probe values with their midpoint in the region (max when unknown). */
    private int probeCount(CallDetails.CallType callType, ChromosomeRegion region) {
        // SNP calls count SNP probes when there are any, else CN probes, as setProbeCount does.
        GenomeValues values = callType == CallDetails.CallType.SNP && hasValues(snpValues) ? snpValues : cnValues;
        return hasValues(values) ? values.withMidpointInside(region) : Integer.MAX_VALUE;
    }

    private static boolean hasValues(GenomeValues values) {
        // A null set of values and an empty one are both treated as no values.
        return values != null && values.cnt() > 0;
    }

    private void setProbeCount(CallDetails cd) {
        if (cd.callType == CallDetails.CallType.CN || cd.callType == CallDetails.CallType.SNP) {
            GenomeValues values = cd.callType == CallDetails.CallType.SNP && hasValues(snpValues) ? snpValues : cnValues;
            if (hasValues(values)) {
                // Without probe values the count is left as the details had it.
                cd.probeCount = values.withMidpointInside(cd.region);
            }
        }
    }

    /**
     * Writes the calls of one chromosome and type as the entries say, with their tracks, and
     * updates the rows. New and changed calls get new details (built from the written tracks);
     * kept calls keep theirs.
     *
     * @param sort whether the calls are put in region order (else they keep the entries' order)
     */
    private Change rewrite(CallDetails.CallType callType, int chr, List<Entry> entries, boolean sort) {
        // Row numbers and call indexes from before the edit; valueFor and the Change need them.
        Map<CallDetails, Integer> rowsBefore = rowsOf();
        List<CallDetails> before = detailsOf(callType, chr);
        if (sort) {
            entries.sort((a, b) -> {
                // Region order, then the smaller value first for equal regions.
                int c = a.region.compareTo(b.region);
                return c != 0 ? c : Integer.compare(a.value, b.value);
            });
        }
        MutableValuedRegionList<Integer> callList = callsOf(callType).mutable(chr);
        // Taken before the call list is cleared; tracks of another length are not written.
        int oldSize = callList.size();

        for (Field f : Field.values()) {
            ValuedGenome<Object> g = f.genomeOf(this, callType);
            if (g == null) {
                continue;
            }
            MutableValuedRegionList<Object> list = g.mutable(chr);
            if (list.size() != oldSize) {
                continue; // a track not kept with the calls (none recorded)
            }
            // Indexed by the old call index, which valueFor reads through e.old.callIndex; details
            // must still have their old indexes here.
            List<Object> oldValues = list.extractValuesAsList();
            list.clear();
            for (Entry e : entries) {
                list.add(ValuedRegions.create(e.region, valueFor(f, callType, e, oldValues)));
            }
        }
        callList.clear();
        // The calls get the entries' regions and values in the same order as the tracks, so the
        // lists stay aligned.
        for (Entry e : entries) {
            callList.add(ValuedRegions.create(e.region, e.value));
        }

        // the details
        Set<CallDetails> beforeSet = Collections.newSetFromMap(new IdentityHashMap<>());
        beforeSet.addAll(before);
        Map<CallDetails, CallDetails> replacements = new IdentityHashMap<>();
        Set<CallDetails> newDetails = Collections.newSetFromMap(new IdentityHashMap<>());
        List<CallDetails> after = new ArrayList<>(entries.size());
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            CallDetails d;
            if (e.isKept()) {
                // A kept call keeps its details object; only its index in the chromosome changes.
                d = e.old;
                d.callIndex = i;
            } else {
                // Built after the tracks were written, so the new details read the new values at
                // index i.
                d = builder.createDetails(callType, i, e.region);
                builder.updateCnvOverlap(d);
                setProbeCount(d);
                for (String audit : e.audits) {
                    d.addAudit(audit);
                }
                // Writes the audit log with the entry's audits back into the track.
                updateAudits(d);
                if (e.old != null && e.replacesOld) {
                    // A changed call replaces its old details; pieces and added calls count as
                    // new.
                    replacements.put(e.old, d);
                } else {
                    newDetails.add(d);
                }
            }
            after.add(d);
        }
        Set<CallDetails> afterSet = Collections.newSetFromMap(new IdentityHashMap<>());
        afterSet.addAll(after);

        // Every detail of the type and chromosome goes; the kept ones are put back below.
        allDetails.removeIf(beforeSet::contains);
        for (CallDetails d : after) {
            if (sort) {
                // insertSorted puts each one at its place by CallDetails order, after the details
                // that compare equal.
                insertSorted(d);
            } else {
                allDetails.add(d);
            }
        }
        // Without sorting, every entry must be kept or a changed one: a new detail would have no
        // row from before and the sort below would fail unboxing null.
        if (!sort) {
            // removals only: the rows keep their order; a changed call takes the row of the call it replaces
            replacements.forEach((old, d) -> rowsBefore.put(d, rowsBefore.get(old)));
            // Every detail gets back its old row, so rows of other types and chromosomes stay
            // where they were.
            allDetails.sort(Comparator.comparingInt((CallDetails d) -> rowsBefore.get(d)));
        }

        Map<CallDetails, Integer> rowsAfter = rowsOf();
        Map<Integer, CallDetails> removed = new TreeMap<>();
        Set<Integer> added = new TreeSet<>();
        Set<Integer> modified = new TreeSet<>();
        boolean moved = false;
        for (CallDetails d : before) {
            if (!afterSet.contains(d)) {
                CallDetails replacement = replacements.get(d);
                if (replacement == null) {
                    removed.put(rowsBefore.get(d), d);
                } else if (rowsAfter.containsKey(replacement)) {
                    int row = rowsAfter.get(replacement);
                    modified.add(row);
                    // A call that moved from row 4 to row 6 gives modified {6} and moved true.
                    moved |= row != rowsBefore.get(d);
                }
            }
        }
        for (CallDetails d : newDetails) {
            // A new detail gets a row in every case here; the check only guards the lookup.
            if (rowsAfter.containsKey(d)) {
                added.add(rowsAfter.get(d));
            }
        }
        return new Change(added, modified, removed, moved);
    }

    /** The value a track gets for an entry. */
    private Object valueFor(Field f, CallDetails.CallType callType, Entry e, List<Object> oldValues) {
        // Sources in order: overrides, then the restored details' values, then a new aberrant
        // fraction for a call that is not kept, then the old call's value, then the field's
        // default.
        if (e.overrides.containsKey(f)) {
            return e.overrides.get(f);
        }
        if (e.valuesFrom != null) {
            return f.fromDetails(e.valuesFrom);
        }
        if (f == Field.ABERRANT && !e.isKept()) {
            Double fraction = computeFraction(callType, e.region, e.value);
            // A null fraction falls through to the old call's value or the default.
            if (fraction != null) {
                return fraction;
            }
        }
        // Guards against an old index past the track, which would otherwise throw.
        if (e.old != null && e.old.callIndex < oldValues.size()) {
            Object v = oldValues.get(e.old.callIndex);
            // The call that continues the old one takes the value itself; a split piece takes a
            // copy.
            return e.replacesOld ? v : f.copy(v);
        }
        return f.defaultFor(e.value);
    }

    /** The aberrant cell fraction of a new or changed call; null without probe values. */
    private Double computeFraction(CallDetails.CallType callType, ChromosomeRegion region, int value) {
        // SNP fractions are computed only when there are CN probe values too; without a data type
        // nothing is computed.
        if (!hasValues(cnValues) || dataType == null) {
            return null;
        }
        AberrantCellFractionCalculatorAdapter calc = fractionCalculator();
        if (callType == CallDetails.CallType.CN) {
            String chr = region.chromName();
            // CN fractions use the probe midpoints and values of the call's chromosome.
            return calc.calculateCNEventFraction(region, value, calc.extractProbeMidpointsInt(chr),
                    calc.extractProbeValuesDouble(chr));
        }
        return calc.calculateSnpEventFraction(region, value);
    }

    private AberrantCellFractionCalculatorAdapter fractionCalculator() {
        // Made once and reused; it gets the CN calls genome and the probe values given to this
        // object.
        if (fractionCalculator == null) {
            fractionCalculator = AberrantCellFractionCalculatorAdapter.createInstance(sample, organism, cnValues,
                    snpValues, snpSegments, calls, dataType);
        }
        return fractionCalculator;
    }

    /** After a CN or SNP call changed: keeps an AOH call of the same region in step. */
    private Change afterCallChange(CallDetails.CallType callType, ChromosomeRegion region, Change change) {
        // Only CN changes are synced with the AOH call of the same region.
        if (callType == CallDetails.CallType.CN) {
            return change.with(updateOverlappingAOH(region));
        }
        return change;
    }

    private int insertSorted(CallDetails cd) {
        // A detail that compares greater than none goes at the end.
        int at = allDetails.size();
        for (int i = 0; i < allDetails.size(); i++) {
            // The first detail that compares greater marks the place, so equal details keep the
            // order they came in. SV events are not in allDetails, so they stay after all details.
            if (allDetails.get(i).compareTo(cd) > 0) {
                at = i;
                break;
            }
        }
        allDetails.add(at, cd);
        return at;
    }

    private Map<CallDetails, Integer> rowsOf() {
        // By identity, so details with equal contents each keep their own row.
        Map<CallDetails, Integer> rows = new IdentityHashMap<>();
        for (int i = 0; i < allDetails.size(); i++) {
            rows.put(allDetails.get(i), i);
        }
        return rows;
    }

    /** The details of the calls of a type on a chromosome, in call index order. */
    private List<CallDetails> detailsOf(CallDetails.CallType callType, int chr) {
        // Call index order is the order of the calls in the call list, which rewrite and valueFor
        // rely on.
        return allDetails.stream()
                .filter(d -> d.callType == callType && d.region.chromosome() == chr)
                .sorted(Comparator.comparingInt(d -> d.callIndex))
                .collect(Collectors.toList());
    }

    private ValuedGenome<Integer> callsOf(CallDetails.CallType callType) {
        ValuedGenome<Integer> g;
        switch (callType) {
            case CN:
                g = calls;
                break;
            case SNP:
                g = snpCalls;
                break;
            default:
                // Only CN and SNP calls are stored as call genomes; sequence variant and SV events
                // are not edited here.
                throw new IllegalArgumentException("No calls of type " + callType);
        }
        if (g == null) {
            throw new IllegalStateException("The sample has no " + callType + " calls");
        }
        return g;
    }

    /** Sets a call's value in one of its tracks (when the track is kept for the call's type). */
    private void setTrackValue(Field f, CallDetails cd, Object value) {
        // Other call types have no tracks; the value only changes on their details.
        if (cd.callType != CallDetails.CallType.CN && cd.callType != CallDetails.CallType.SNP) {
            return;
        }
        ValuedGenome<Object> g = f.genomeOf(this, cd.callType);
        if (g != null) {
            MutableValuedRegionList<Object> list = g.mutable(cd.region.chromosome());
            // A track shorter than the index is not aligned with the calls and is left alone.
            if (cd.callIndex < list.size()) {
                ValuedRegion<Object> old = list.get(cd.callIndex);
                // Compared by identity: writing the very object the track already holds changes
                // nothing.
                if (old.getValue() != value) {
                    // The new entry keeps the track's own region for the call.
                    list.set(cd.callIndex, ValuedRegions.create(old.getRegion(), value));
                }
            }
        }
    }

    private static String valueName(CallDetails.CallType callType, int value) {
        return callType == CallDetails.CallType.SNP ? SNPSegConstants.getAlleleCallValueName(value)
                : CallConstants.getCallValueName(value);
    }

    /** The tracks recorded for each CN or SNP call. */
    private enum Field {
        CLASSIFICATION {
            // CN calls use the CN track, every other type the SNP track.
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.classifications : d.snpClassifications;
            }

            Object fromDetails(CallDetails cd) {
                // A new Classifier for the restored call's value with the details' classification
                // as label; null becomes an empty label.
                Classifier c = new Classifier(cd.value);
                c.label = cd.getClassification() == null ? "" : cd.getClassification();
                return c;
            }

            Object defaultFor(int value) {
                return new Classifier(value);
            }

            Object copy(Object v) {
                // Copies the call value and the label into a new Classifier, so the pieces of a
                // split call are classified apart.
                Classifier c = new Classifier(((Classifier) v).call);
                c.label = ((Classifier) v).label;
                return c;
            }
        },
        PRECLASSIFICATION {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.preclassifications : d.snpPreclassifications;
            }

            Object fromDetails(CallDetails cd) {
                // Uses the empty-string default and shares string values between pieces.
                return cd.preclassification == null ? "" : cd.preclassification;
            }
        },
        NOTES {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.notes : d.snpNotes;
            }

            Object fromDetails(CallDetails cd) {
                return cd.notes == null ? new Notes() : cd.notes;
            }

            Object defaultFor(int value) {
                return new Notes();
            }

            Object copy(Object v) {
                return copyNotes(v);
            }
        },
        VARIANT_INTERP {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.variantInterp : d.snpVariantInterp;
            }

            Object fromDetails(CallDetails cd) {
                return cd.variantInterpretation == null ? new Notes() : cd.variantInterpretation;
            }

            Object defaultFor(int value) {
                return new Notes();
            }

            Object copy(Object v) {
                return copyNotes(v);
            }
        },
        AUDIT {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.cnAuditLogs : d.snpAuditLogs;
            }

            Object fromDetails(CallDetails cd) {
                return cd.audit == null ? new Notes() : cd.audit;
            }

            Object defaultFor(int value) {
                return new Notes();
            }

            Object copy(Object v) {
                return copyNotes(v);
            }
        },
        RELEVANT_GENES {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.relevantGenes : d.snpRelevantGenes;
            }

            Object fromDetails(CallDetails cd) {
                return cd.relevantGenes == null ? "" : cd.relevantGenes;
            }
        },
        MARKED {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.cnMarkedEvents : d.snpMarkedEvents;
            }

            Object fromDetails(CallDetails cd) {
                // Unmarked is the default.
                return cd.eventMarked;
            }

            Object defaultFor(int value) {
                return false;
            }
        },
        ACMG {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                // Null for SNP calls: they have no ACMG track, so every loop skips this field for
                // them.
                return t == CallDetails.CallType.CN ? d.acmgScoreValues : null;
            }

            Object fromDetails(CallDetails cd) {
                return cd.acmgInterpretation == null ? AcmgInterpretation.createEmpty() : cd.acmgInterpretation;
            }

            Object defaultFor(int value) {
                return AcmgInterpretation.createEmpty();
            }

            Object copy(Object v) {
                // A split piece gets its own ACMG interpretation.
                return ((AcmgInterpretation) v).copy();
            }
        },
        VCF_TAGS {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                // Null for SNP calls; the default for new calls is an empty string.
                return t == CallDetails.CallType.CN ? d.cnVcfFilterTags : null;
            }

            Object fromDetails(CallDetails cd) {
                // Accepted tags are written together with the unused ones; without accepted tags
                // the value is empty.
                return cd.acceptedVcfFilterTags == null ? ""
                        : VcfFilterTag.serializeSetWithAddition(cd.acceptedVcfFilterTags,
                        cd.unusedVcfFilterTags == null ? Collections.emptyList() : cd.unusedVcfFilterTags);
            }
        },
        ABERRANT {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.aberrantCellFractions : d.snpAberrantCellFractions;
            }

            Object fromDetails(CallDetails cd) {
                return cd.aberrantCellFraction == null ? Double.NaN : cd.aberrantCellFraction;
            }

            // NaN means no fraction is recorded.
            Object defaultFor(int value) {
                return Double.NaN;
            }
        },
        MOSAIC {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                return t == CallDetails.CallType.CN ? d.mosaicCalls : d.snpMosaicCalls;
            }

            Object fromDetails(CallDetails cd) {
                // Stored as the database integer; no state is stored as UNDEFINED.
                return (cd.mosaic == null ? MosaicCallValue.UNDEFINED : cd.mosaic).toDbInt();
            }

            Object defaultFor(int value) {
                return MosaicCallValue.UNDEFINED.toDbInt();
            }
        },
        CONFIDENCE {
            ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t) {
                // Null for SNP calls, which have no confidence track.
                return t == CallDetails.CallType.CN ? d.confidenceScores : null;
            }

            Object fromDetails(CallDetails cd) {
                return cd.confidenceScore == null ? Double.NaN : cd.confidenceScore;
            }

            Object defaultFor(int value) {
                return Double.NaN;
            }
        };

        /**
         * Null means the call type has no such track; rewrite, insertVG and setTrackValue then
         * skip the field.
         */
        abstract ValuedGenome<?> genome(SampleCallData d, CallDetails.CallType t);

        @SuppressWarnings("unchecked")
        <T> ValuedGenome<T> genomeOf(SampleCallData d, CallDetails.CallType t) {
            // The cast is unchecked: a caller must ask for the element type the field's track
            // really holds.
            return (ValuedGenome<T>) genome(d, t);
        }

        abstract Object fromDetails(CallDetails cd);

        Object defaultFor(int value) {
            // The default of the string tracks: preclassification, relevant genes and VCF filter
            // tags.
            return "";
        }

        /** A value of another call taken over by a new call (kept apart from the original). */
        Object copy(Object v) {
            // Fields whose values are strings, booleans or numbers share them; Java does not allow
            // these to change.
            return v;
        }

        private static Notes copyNotes(Object v) {
            // Builds a new NoteElement from each element, so a piece's notes can be edited without
            // touching the other piece.
            Notes n = new Notes();
            for (NoteElement e : (Notes) v) {
                n.add(new NoteElement(e));
            }
            return n;
        }
    }
}
