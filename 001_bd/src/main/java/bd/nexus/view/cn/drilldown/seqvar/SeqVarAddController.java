/*
 * Validates the add-sequence-variant form on every edit and, when Add is pressed, attaches a new
 * variant to a matching or newly created position. Combo box and document listeners call
 * updateInputValidation, which builds a fresh ValidatedInput, shows its error map at once, and
 * defers the derived display fields with invokeLater. The validation steps run in a fixed order,
 * because later steps read fields set by earlier ones and skip themselves when earlier keys are in
 * the error map. The Add action validates again from the current text, adds the variant and hides
 * the dialog. model.prevSeqVarPosition carries the last matched position from one pass to the
 * next.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEPosition;
import bd.dbentities.io.iae.gson.IAESample;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.view.cn.drilldown.elements.SequenceTrackCache;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.Genotype;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.VariantType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import legacy.bd.cgh.model.ChromosomeInfo;
import legacy.bd.cgh.model.OrganismInfo;

/**
 * Controller component according to MVC model for add sequence variant dialog.
 */
class SeqVarAddController {
    /**
     * The empty string matches, so a blank ALT passes. So does a single dash, because it is turned
     * into the empty string before matching. Lowercase bases and any other characters fail.
     */
    private static final Pattern ALT_SEQUENCE_PATTERN = Pattern.compile("[ACGT]*");
    /**
     * Locale integer format, so a genotype position such as 1234567 is shown with grouping
     * separators (for example 1,234,567 in an English locale).
     */
    private static final NumberFormat GENOTYPE_POSITION_FORMAT = NumberFormat.getIntegerInstance();
    private final OrganismInfo organism;
    private final ChromosomeInfo[] chromosomes;
    private final SeqVarAddDialog dialog;
    private final SeqVarAddView view;
    private final SeqVarAddModel model;
    private final SequenceTrackCache sequenceTrackCache;
    /**
     * Existing positions, searched by chromosome name and genotype position to decide whether the
     * add extends one of them or creates a new one.
     */
    private final List<IAEPosition> seqVarPositions;

    /**
     * Keys for the per-field messages in ValidatedInput.errors. Later validation steps test these
     * keys to skip work that depends on a failed field.
     */
    enum Error {
        START,
        END,
        ALT_SEQUENCE,
        VARIANT_TYPE,
        GENOTYPE_POSITION,
        OLD_GENOTYPE,
        QUALITY,
        REF_DEPTH,
        ALT_DEPTH,
        TOTAL_DEPTH;

        /**
         * @param map <code>EnumMap</code> containing keys to test
         * @param errors keys to test
         * @return true if <code>EnumMap</code> contains any of the keys in <code>errors</code>
         */
        static boolean containsAny(EnumMap<Error, ?> map, Error... errors) {
            // Stops at the first key found. Called with no keys, it returns false.
            boolean hasAnyKey = false;
            for (Error error : errors) {
                if (map.containsKey(error)) {
                    hasAnyKey = true;
                    break;
                }
            }
            return hasAnyKey;
        }
    }

    /**
     * Caches the chromosome array, because the index from organism.getChromosomeIndex is used to
     * read bounds and names from it. The dialog runs the first validation pass after layout.
     */
    SeqVarAddController(OrganismInfo organism, SeqVarAddDialog dialog, SeqVarAddView view, SeqVarAddModel model,
                        SequenceTrackCache sequenceTrackCache, List<IAEPosition> seqVarPositions) {
        this.organism = organism;
        this.chromosomes = organism.chromosomes();
        this.dialog = dialog;
        this.view = view;
        this.model = model;
        this.sequenceTrackCache = sequenceTrackCache;
        this.seqVarPositions = seqVarPositions;
        ComboBoxListener comboBoxListener = new ComboBoxListener();
        TextFieldListener textFieldListener = new TextFieldListener();
        view.chromosomesComboBox.addActionListener(comboBoxListener);
        model.startModel.addDocumentListener(textFieldListener);
        model.endModel.addDocumentListener(textFieldListener);
        model.altSequenceModel.addDocumentListener(textFieldListener);
        model.qualityModel.addDocumentListener(textFieldListener);
        model.refDepthModel.addDocumentListener(textFieldListener);
        model.altDepthModel.addDocumentListener(textFieldListener);
        model.totalDepthModel.addDocumentListener(textFieldListener);
        // setAction also replaces the button text with the action name ("Add" / "Cancel").
        view.addButton.setAction(new AddAction());
        view.cancelButton.setAction(new CancelAction());
    }

    private class ComboBoxListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent event) {
            updateInputValidation();
        }
    }

    private class TextFieldListener implements DocumentListener {
        @Override
        public void changedUpdate(DocumentEvent event) {
            // Updates are handled by one of the other update methods
        }

        @Override
        public void insertUpdate(DocumentEvent event) {
            // Every inserted character triggers a full validation pass, which may include a
            // blocking reference read.
            updateInputValidation();
        }

        @Override
        public void removeUpdate(DocumentEvent event) {
            updateInputValidation();
        }
    }

    private class AddAction extends AbstractAction {
        private AddAction() {
            super("Add");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Validation is rebuilt from the fields' current text rather than reusing the last
            // pass, so the add reflects exactly what the form holds at the click. The dialog is
            // then hidden, not disposed.
            addVariantFromValidatedInput();
            dialog.setVisible(false);
        }
    }

    private class CancelAction extends AbstractAction {
        private CancelAction() {
            super("Cancel");
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            dialog.setVisible(false);
        }
    }

    /**
     * Main method to validate user input and update error messages. The remaining view input updates (variant type,
     * genotype position, genotypes, etc.) are scheduled on the AWT event thread rather than done immediately.
     */
    void updateInputValidation() {
        // Build validated input (this may read the reference sequence)...
        final ValidatedInput validatedInput = buildValidatedInput();
        // ...and update view components with message status...
        view.updateErrors(validatedInput.getErrors());
        // ...and then update the remaining view input later
        SwingUtilities.invokeLater(new Runnable() {
            // Deferring matters because updateViewInput may set the quality and depth text. A
            // Swing document may not be changed from inside its own listener notification, and
            // this pass can be running inside one. The captured ValidatedInput is the result of
            // this pass only.
            @Override
            public void run() {
                validatedInput.updateViewInput();
            }
        });
    }

    private void addVariantFromValidatedInput() {
        // A new ValidatedInput per call, so nothing from an earlier pass leaks into the add except
        // model.prevSeqVarPosition.
        ValidatedInput validatedInput = buildValidatedInput();
        validatedInput.addVariant();
    }

    /**
     * Build validated input with all input checked. Also contained in the returned instance are any error conditions
     * found.
     *
     * @return fully populated instance of {@link ValidatedInput} indicating any errors found.
     */
    private ValidatedInput buildValidatedInput() {
        // Each validate step writes fields that later steps read, so this order must be kept when
        // adding steps.
        ValidatedInput input = new ValidatedInput();
        input.validateChromosome();
        input.validateStart();
        input.validateEnd();
        input.validateAltSequence();
        // Validate variant type requires start, end, and alt sequence
        input.validateVariantType();
        // Validate genotype position requires start, end, alt sequence and variant type
        input.validateGenotypePosition();
        // Validate seqVarPosition requires start, end, alt sequence, variant type and genotype position
        input.validateSeqVarPosition();
        // Validate old genotype requires start, end, alt sequence, variant type, genotype position and seqVarPosition
        input.validateOldGenotype();
        // No constraints for Validate quality...
        input.validateQuality();
        // No constraints for Validate depths...
        input.validateDepths();
        return input;
    }

    /**
     * Inner class that represents a set of validated user input, either with no errors (testable with
     * <code>ValidatedInput.getErrors().isEmpty()</code>) or with validation errors.
     */
    private class ValidatedInput {
        /**
         * Field messages keyed by Error. Any step may overwrite a message under a key already
         * present.
         */
        private final EnumMap<Error, String> errors;
        /**
         * -1 until validateChromosome runs. It is then used to index chromosomes.
         */
        private int chromIndex;
        private int start;
        private int end;
        private String altSeq;
        /**
         * -1 until validateAltSequence runs. It is shortened by one when a shared first base is
         * trimmed.
         */
        private int altSeqLen;
        /**
         * Stays null for insertions (start one past end), since no reference is read then.
         */
        private String refSeq;
        private VariantType variantType;
        private int genotypePosition;
        /**
         * Null means the add will create a new position.
         */
        private IAEPosition seqVarPosition;
        private String oldGenotype;
        private Double quality;
        private Integer refDepth;
        private Integer altDepth;
        private Integer totalDepth;

        ValidatedInput() {
            errors = new EnumMap<>(Error.class);
            chromIndex = -1;
            start = 0;
            end = 0;
            altSeq = null;
            altSeqLen = -1;
            refSeq = null;
            variantType = VariantType.UNDEFINED;
            genotypePosition = 0;
            seqVarPosition = null;
            // Shown as "undefined" when the old-genotype step is skipped because of an earlier
            // error, and as "none" when no existing position matched.
            oldGenotype = "undefined";
            quality = null;
            refDepth = null;
            altDepth = null;
            totalDepth = null;
        }

        EnumMap<Error, String> getErrors() {
            return errors;
        }

        /**
         * Update user interface with QC and genotype update based on error conditions.
         */
        private void updateViewInput() {
            // Stays UNDEFINED unless validateVariantType determined a type.
            view.setVariantType(variantType);
            // Genotype Position
            if (errors.containsKey(Error.GENOTYPE_POSITION)) {
                view.setGenotypePosition("undefined");
            } else {
                view.setGenotypePosition(GENOTYPE_POSITION_FORMAT.format(genotypePosition));
            }
            // Old Genotype
            view.setOldGenotype(oldGenotype);
            // Genotype
            Genotype[] genotypes;
            // A GENOTYPE_POSITION error alone does not select the unable-to-add list.
            // seqVarPosition is null in that case (the search was skipped or reset), so the
            // new-add list is offered.
            if (Error.containsAny(errors, Error.START, Error.END, Error.ALT_SEQUENCE, Error.VARIANT_TYPE,
                    Error.OLD_GENOTYPE)) {
                genotypes = Genotype.forUnableToAdd();
            } else if (seqVarPosition == null) {
                genotypes = Genotype.forNewAdd();
            } else {
                genotypes = Genotype.forExistingAdd();
            }
            // The genotype choices are rebuilt on every pass from the list chosen above.
            model.genotypeModel.removeAllElements();
            for (Genotype genotype : genotypes) {
                model.genotypeModel.addElement(genotype);
            }
            // Quality and depths taken from an existing position when the position changes
            if (seqVarPosition != model.prevSeqVarPosition) {
                if (seqVarPosition != null) {
                    Double svQuality = seqVarPosition.getQuality();
                    view.setQuality(svQuality == null ? "" : svQuality.toString());
                    IAESample sample = seqVarPosition.getSample();
                    String refText = "";
                    String totalText = "";
                    if (sample != null) {
                        // Allele depth 0 is the reference depth. The alt-depth field is not filled
                        // from the position.
                        List<Integer> alleleDepths = sample.getAlleleDepths();
                        if (!alleleDepths.isEmpty()) {
                            refText = alleleDepths.get(0).toString();
                        }
                        Integer svTotalDepth = sample.getTotalDepth();
                        if (svTotalDepth != null) {
                            totalText = svTotalDepth.toString();
                        }
                    }
                    view.setRefDepth(refText);
                    view.setTotalDepth(totalText);
                }
                model.prevSeqVarPosition = seqVarPosition;
            }
        }

        /**
         * Add variant based on current <code>ValidatedInput</code> data.
         */
        private void addVariant() {
            boolean isNewPosition = false;
            if (seqVarPosition == null) {
                // A new position is placed at the genotype position on the selected chromosome.
                // isNewPosition tells the receiver that it did not exist before.
                seqVarPosition = new IAEPosition();
                seqVarPosition.setChromosome(chromosomes[chromIndex].name);
                seqVarPosition.setPosition(genotypePosition);
                isNewPosition = true;
            }
            if (quality != null) {
                seqVarPosition.setQuality(quality);
            }

            // Uses the genotype the user picked from the list built in updateViewInput.
            Genotype genotype = (Genotype) model.genotypeModel.getSelectedItem();

            // For ALT1/ALT2 the previous single alt allele is kept; otherwise altAlleles is left null
            ArrayList<String> altAlleles = null;
            if (genotype == Genotype.HET_ALT1_ALT2) {
                List<String> prevAltAlleles = seqVarPosition.getAltAlleles();
                if (prevAltAlleles.size() == 1) {
                    String prevAltSeq = prevAltAlleles.get(0);
                    // Example: an existing ["A"] plus a new ALT "T" gives ["A", "T"]. If the
                    // position had zero or several alts, null is set instead.
                    altAlleles = new ArrayList<>(Arrays.asList(prevAltSeq, altSeq));
                }
            } else {
                altAlleles = new ArrayList<>(Collections.singleton(altSeq));
            }
            seqVarPosition.setAltAlleles(altAlleles);

            // Ensures a sample exists, so getSample below has one to update.
            if (!seqVarPosition.hasSamples()) {
                seqVarPosition.setSamples(new ArrayList<>(Collections.singleton(new IAESample())));
            }
            IAESample sample = seqVarPosition.getSample();
            sample.setGenotype(genotype.indexes());

            if (totalDepth != null) {
                sample.setTotalDepth(totalDepth);
            }

            // Both depths must be given. For ALT1/ALT2, previous depths [ref, alt1] become
            // [newRef, alt1, newAlt]. For example, previous [20, 12] with inputs 18 and 9 gives
            // [18, 12, 9]. Any other case sets null, replacing the earlier depths.
            ArrayList<Integer> alleleDepths = null;
            if (refDepth != null && altDepth != null) {
                if (genotype == Genotype.HET_ALT1_ALT2) {
                    List<Integer> prevAlleleDepths = sample.getAlleleDepths();
                    if (prevAlleleDepths.size() == 2) {
                        Integer prevAltDepth = prevAlleleDepths.get(1);
                        alleleDepths = new ArrayList<>(Arrays.asList(refDepth, prevAltDepth, altDepth));
                    }
                } else {
                    alleleDepths = new ArrayList<>(Arrays.asList(refDepth, altDepth));
                }
            }
            sample.setAlleleDepths(alleleDepths);

            // Variant frequency is the sum of the alt depths over all depths. For [18, 12, 9] this
            // is 21 / 39 ≈ 0.538. A zero total is skipped to avoid dividing by zero, and without
            // depths no frequency is set.
            if (alleleDepths != null && !alleleDepths.isEmpty()) {
                int alleleCount = 0;
                for (int i = 1; i < alleleDepths.size(); i++) {
                    alleleCount += alleleDepths.get(i);
                }
                int totalAlleleCount = alleleCount + alleleDepths.get(0);
                if (totalAlleleCount > 0) {
                    double variantFreq = ((double) alleleCount) / totalAlleleCount;
                    sample.setVariantFreq(variantFreq);
                }
            }

            IAEVariant variant = new IAEVariant();

            // Simple
            variant.setAltAllele(altSeq);
            variant.setRefAllele(refSeq);
            variant.setBegin(start);
            variant.setEnd(end);
            variant.setVariantType(variantType.description());

            // Depths
            variant.setAlleleDepth(altDepth);

            // The variant is linked to its position and appended to, or starts, that position's
            // variant list before the receiver is notified.
            variant.setParent(seqVarPosition);
            if (seqVarPosition.hasVariants()) {
                seqVarPosition.getVariants().add(variant);
            } else {
                seqVarPosition.setVariants(new ArrayList<>(Collections.singleton(variant)));
            }

            dialog.addSeqVarEvent(variant, isNewPosition);
        }

        private void validateChromosome() {
            // chromIndex is used below to read the chosen chromosome's bounds and name.
            String chromName = (String) model.chromosomeModel.getSelectedItem();
            chromIndex = organism.getChromosomeIndex(chromName);
        }

        private void validateStart() {
            String startText = getDocumentText(model.startModel);
            if (startText.isEmpty()) {
                errors.put(Error.START, "Variant start is a required field");
            } else {
                // Start must lie within the chromosome's minStart..maxEnd. On a parse or range
                // error, start keeps its default of 0 and the message sits under START.
                Integer value = validateInteger(startText, Error.START, chromosomes[chromIndex].minStart, chromosomes[chromIndex].maxEnd);
                if (value != null) {
                    start = value;
                }
            }
        }

        private void validateEnd() {
            String endText = getDocumentText(model.endModel);
            if (endText.isEmpty()) {
                errors.put(Error.END, "Variant end is a required field");
            } else {
                Integer value = validateInteger(endText, Error.END, chromosomes[chromIndex].minStart, chromosomes[chromIndex].maxEnd);
                if (value != null) {
                    end = value;
                }
            }
        }

        private void validateAltSequence() {
            altSeq = getDocumentText(model.altSequenceModel);
            // A single dash is the way to enter an empty ALT, that is, a deletion.
            if ("-".equals(altSeq)) {
                altSeq = "";
            }
            if (!ALT_SEQUENCE_PATTERN.matcher(altSeq).matches()) {
                errors.put(Error.ALT_SEQUENCE, "ALT sequence characters must be sequence of ACGT or single dash (-)");
            }
            // The length is recorded even when the pattern fails. Later steps skip on the
            // ALT_SEQUENCE error, so it is not used then.
            altSeqLen = altSeq.length();
        }

        /**
         * Determine variant type and error conditions if variant type is undetermined.
         * Variant type determined based on the following conditions:
         *  - Insertion: Length(REF) is 0
         *  - Deletion: Length(ALT) is 0
         *  - Indel: Length(REF) != Length(ALT)
         *  - SNV: Length(REF) == Length(ALT) and Length(REF) == 1
         *  - MNV: Length(REF) == Length(ALT) and Length(REF) > 1
         *
         * If the first bases of REF and ALT match, that shared previous base is removed from both before the type is
         * determined.
         */
        private void validateVariantType() {
            if (!Error.containsAny(errors, Error.START, Error.END)) {
                // Start may be at most one nucleotide past end (insertion)
                if (start - 1 > end) {
                    String msg = "Start can't be more than one nucleotide past end";
                    errors.put(Error.START, msg);
                    errors.put(Error.END, msg);
                }
            }

            // End additional start/end validation step

            int refSeqLen = end - start + 1;

            // Start additional alt sequence validation step
            if (!Error.containsAny(errors, Error.START, Error.END, Error.ALT_SEQUENCE)) {
                // A zero-length reference needs no reference read. An empty ALT here is an error,
                // because an insertion must insert something.
                if (refSeqLen == 0) {
                    if (altSeqLen == 0) {
                        errors.put(Error.ALT_SEQUENCE, "Start/end indicate insertion but no ALT sequence specified");
                    } else {
                        variantType = VariantType.INSERTION;
                    }
                } else {
                    // Blocking read of the reference from start to end; this may stall the event
                    // thread on a cache miss. An empty result is taken as a read failure.
                    byte[] refSeqBytes = sequenceTrackCache.getBlocking(chromIndex, start, end);
                    if (refSeqBytes.length == 0) {
                        errors.put(Error.VARIANT_TYPE, "Can't read reference sequence: " + sequenceTrackCache.getMessage());
                    } else {
                        // Decoded with the platform default charset. The reference length is then
                        // taken from the decoded string.
                        refSeq = new String(refSeqBytes);
                        refSeqLen = refSeq.length();

                        // The comparison is case-sensitive, and the ALT pattern allows only
                        // uppercase bases.
                        if (altSeq.equals(refSeq)) {
                            errors.put(Error.ALT_SEQUENCE, "ALT sequence is exact match with REF sequence (" + altSeq + ")");
                        } else {
                            // Only one shared leading base is trimmed, and it changes the altSeq
                            // field that addVariant stores. Examples: REF "AT" with ALT "A" gives
                            // "T" and "", a DELETION. "A" with "AGG" gives "" and "GG", an
                            // INSERTION. "A" with "G" is an SNV, "AC" with "GT" is an MNV, and
                            // "AC" with "GTT" is an INDEL.
                            if (altSeqLen > 0 && altSeq.charAt(0) == refSeq.charAt(0)) {
                                // Shift refSeq and altSeq by one so that insertion/deletion does not include prevBase
                                refSeq = refSeq.substring(1);
                                altSeq = altSeq.substring(1);
                                refSeqLen--;
                                altSeqLen--;
                            }
                            if (refSeqLen == 0) {
                                variantType = VariantType.INSERTION;
                            } else if (altSeqLen == 0) {
                                variantType = VariantType.DELETION;
                            } else if (refSeqLen == altSeqLen) {
                                if (refSeqLen == 1) {
                                    variantType = VariantType.SNV;
                                } else {
                                    variantType = VariantType.MNV;
                                }
                            } else {
                                variantType = VariantType.INDEL;
                            }
                        }
                    }
                }
            }
        }

        /**
         * Determines genotype position: start, minus one for insertions and deletions.
         */
        private void validateGenotypePosition() {
            // Example: a deletion entered at start 100 gets genotype position 99. An insertion or
            // deletion at the chromosome's minStart falls below it and is rejected.
            if (!Error.containsAny(errors, Error.START, Error.END, Error.ALT_SEQUENCE, Error.VARIANT_TYPE)) {
                genotypePosition = start;
                if (variantType == VariantType.INSERTION || variantType == VariantType.DELETION) {
                    genotypePosition--;
                }
                if (genotypePosition < chromosomes[chromIndex].minStart) {
                    errors.put(Error.GENOTYPE_POSITION, "Genotype position can't be less that chromosome start");
                }
            }
        }

        private void validateSeqVarPosition() {
            if (!Error.containsAny(errors, Error.START, Error.END, Error.ALT_SEQUENCE, Error.VARIANT_TYPE,
                    Error.GENOTYPE_POSITION)) {
                // A single existing position at the same chromosome and genotype position is used
                // for the add; more than one is reported as an error and none is used.
                seqVarPosition = null;
                for (IAEPosition iaePosition : seqVarPositions) {
                    // Each listed position must have a chromosome name, since equals is called on
                    // it. Positions on other chromosomes are skipped.
                    if (iaePosition.getChromosome().equals(chromosomes[chromIndex].name) && iaePosition.getPosition() == genotypePosition) {
                        if (seqVarPosition != null) {
                            seqVarPosition = null;
                            // Reported under GENOTYPE_POSITION, so the view shows the position as
                            // "undefined" and the later steps skip.
                            errors.put(Error.GENOTYPE_POSITION, "Multiple variants at position (unable to add variant)");
                            break;
                        }
                        seqVarPosition = iaePosition;
                    }
                }
            }
        }

        private void validateOldGenotype() {
            if (!Error.containsAny(errors, Error.START, Error.END, Error.ALT_SEQUENCE, Error.VARIANT_TYPE,
                    Error.GENOTYPE_POSITION, Error.OLD_GENOTYPE)) {
                if (seqVarPosition == null) {
                    oldGenotype = "none";
                } else {
                    // The displayed text is the zygosity followed by the genotype in parentheses.
                    IAESample sample = seqVarPosition.getSample();
                    IAESample.Zygosity zygosity = sample.getZygosity();
                    String genotype = sample.getGenotype();
                    oldGenotype = zygosity + " (" + genotype + ")";
                    // A heterozygous position can be extended only when its genotype is "0/1". Any
                    // other heterozygous genotype, such as "1/2", blocks the add. Non-heterozygous
                    // positions are not blocked here.
                    if (zygosity == IAESample.Zygosity.HETEROZYGOUS) {
                        if (!"0/1".equals(genotype)) {
                            errors.put(Error.OLD_GENOTYPE, "Unable to add variant to this genotype");
                        }
                    }
                }
            }
        }

        private void validateQuality() {
            String qualityText = getDocumentText(model.qualityModel);
            if (qualityText.isEmpty()) {
                quality = null;
            } else {
                // A blank field means no quality. Otherwise the value must be zero or more.
                quality = validateDouble(qualityText, Error.QUALITY, 0.0, Double.POSITIVE_INFINITY);
            }
        }

        /**
         * Validate ref and alt depths, and total depth, do basic validation as well as cross check total depth with
         * the minimum possible sum of allele depths.
         */
        private void validateDepths() {
            String refDepthText = getDocumentText(model.refDepthModel);
            String altDepthText = getDocumentText(model.altDepthModel);
            // If exactly one of ref and alt is blank, the error goes under REF_DEPTH and both
            // depths stay null.
            if (refDepthText.isEmpty() != altDepthText.isEmpty()) {
                errors.put(Error.REF_DEPTH, "Ref/Alt must be both specified or both blank/undefined");
            } else {
                refDepth = refDepthText.isEmpty() ? null : validateInteger(refDepthText, Error.REF_DEPTH, 0, Integer.MAX_VALUE);
                altDepth = altDepthText.isEmpty() ? null : validateInteger(altDepthText, Error.ALT_DEPTH, 0, Integer.MAX_VALUE);
            }
            String totalDepthText = getDocumentText(model.totalDepthModel);
            // Total depth, when given, must be at least 1.
            totalDepth = totalDepthText.isEmpty() ? null : validateInteger(totalDepthText, Error.TOTAL_DEPTH, 1 , Integer.MAX_VALUE);
            if (totalDepth != null) {
                // The minimum total is ref + alt + the existing position's alt depths (index 1
                // onward). Example: ref 18, alt 9 and existing depths [20, 12] give 18 + 9 + 12 =
                // 39, so a total of 30 is rejected with "Total depth must be at least 39 (30)".
                // When nothing is summed, the floor is 1.
                int minTotalDepth = 0;
                if (refDepth != null) {
                    minTotalDepth += refDepth;
                }
                if (altDepth != null) {
                    minTotalDepth += altDepth;
                }
                if (seqVarPosition != null) {
                    List<Integer> alleleDepths = seqVarPosition.getSample().getAlleleDepths();
                    for (int i = 1; i < alleleDepths.size(); i++) {
                        minTotalDepth += alleleDepths.get(i);
                    }
                }
                if (minTotalDepth <= 0) {
                    minTotalDepth = 1;
                }
                if (totalDepth < minTotalDepth) {
                    errors.put(Error.TOTAL_DEPTH, "Total depth must be at least " + minTotalDepth + " (" + totalDepth + ")");
                }
            }
        }

        private String getDocumentText(Document document) {
            try {
                // The range 0..length always lies within the document, so the checked exception is
                // rethrown unchecked rather than handled.
                return document.getText(0, document.getLength());
            } catch (BadLocationException ex) {
                throw new IllegalStateException(ex);
            }
        }

        /**
         * Returns null on any parse or range error and records the message under the given key.
         * Callers keep their defaults on null. Example: "12a" fails parsing, and "-3" with min 0
         * fails the range check.
         */
        private Integer validateInteger(String text, Error error, int minValue, int maxValue) {
            Integer value = null;
            try {
                value = Integer.parseInt(text);
            } catch (NumberFormatException e) {
                errors.put(error, "Uable to parse '" + text + "' as integer");
            }
            if (value != null && value < minValue) {
                errors.put(error, "Can't be less than " + minValue + " (" + value + ")");
                value = null;
            }
            if (value != null && value > maxValue) {
                errors.put(error, "Can't be more than " + maxValue + " (" + value + ")");
                value = null;
            }
            return value;
        }

        /**
         * Same checks as validateInteger, applied to a double parsed with Double.parseDouble.
         */
        private Double validateDouble(String text, Error error, double minValue, double maxValue) {
            Double value = null;
            try {
                value = Double.parseDouble(text);
            } catch (NumberFormatException e) {
                errors.put(error, "Uable to parse '" + text + "' as integer");
            }
            if (value != null && value < minValue) {
                errors.put(error, "Can't be less than " + minValue + " (" + value + ")");
                value = null;
            }
            if (value != null && value > maxValue) {
                errors.put(error, "Can't be more than " + maxValue + " (" + value + ")");
                value = null;
            }
            return value;
        }

    }

}
