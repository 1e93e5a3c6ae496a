/*
 * Builds the add-variant form: a chromosome choice, start, end and ALT sequence inputs, read-only
 * labels for variant type, genotype position and old genotype, and inputs for new genotype,
 * quality and depths, with Cancel and Add buttons. Construction fills the widgets, and
 * layoutComponents must be called afterward to place them. SeqVarAddModel reads the widgets'
 * documents and combo models, and the setters push derived values back into labels and fields.
 * updateErrors marks each field from an error map and enables Add only when the map is empty.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import static bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.GENOTYPE_POSITION_UNDEFINED;
import static bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.OLD_GENOTYPE_UNDEFINED;

import java.awt.Color;
import java.util.EnumMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddController.Error;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.Genotype;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarAddModel.VariantType;
import legacy.bd.cgh.model.ChromosomeInfo;

import net.miginfocom.swing.MigLayout;

class SeqVarAddView extends JPanel {

    /**
     * Text fields are white when they have no error and yellow when they have one; labels use the
     * yellow only while flagged.
     */
    private static final Color VALID_INPUT_COLOR = Color.WHITE;
    private static final Color INVALID_INPUT_COLOR = Color.YELLOW;

    final JComboBox<String> chromosomesComboBox = new JComboBox<>();
    final JTextField startTextField = new JTextField(10);
    final JTextField endTextField = new JTextField(10);
    final JTextField altSequenceTextField = new JTextField(10);
    /**
     * Derived values are shown as labels, so the user cannot edit them; they start with the
     * undefined texts from SeqVarAddModel.
     */
    private final JLabel variantTypeLabel = new JLabel(VariantType.UNDEFINED.description());
    private final JLabel genotypePositionLabel = new JLabel(GENOTYPE_POSITION_UNDEFINED);
    private final JLabel oldGenotypeLabel = new JLabel(OLD_GENOTYPE_UNDEFINED);
    final JComboBox<Genotype> genotypeComboBox;
    final JTextField qualityTextField = new JTextField(10);
    final JTextField refDepthTextField = new JTextField(10);
    final JTextField altDepthTextField = new JTextField(10);
    final JTextField totalDepthTextField = new JTextField(10);
    final JButton cancelButton = new JButton();
    final JButton addButton = new JButton();

    SeqVarAddView(final ChromosomeInfo[] chromosomes) {
        for (final ChromosomeInfo chromosome : chromosomes) {
            chromosomesComboBox.addItem(chromosome.name);
        }
        // With at least 22 chromosomes, the 22nd name sets the combo width, so the width does not
        // follow the selection.
        if (chromosomes.length > 21) {
            chromosomesComboBox.setPrototypeDisplayValue(chromosomes[21].name);
        }
        // The genotype combo starts with no choices and gets a DefaultComboBoxModel, which
        // SeqVarAddModel casts back to reach its mutating methods. The prototype is the ALT1/ALT2
        // genotype, whose description is the longest of the four, so the combo's width fits any
        // choice without changing.
        this.genotypeComboBox = new JComboBox<>(new DefaultComboBoxModel<>(Genotype.forUnableToAdd()));
        this.genotypeComboBox.setPrototypeDisplayValue(Genotype.HET_ALT1_ALT2);
        // Add stays disabled until updateErrors receives an empty error map.
        addButton.setEnabled(false);
    }

    void layoutComponents() {
        /*
         * Main layout
         */
        setLayout(new MigLayout("", "[grow, sg params][grow, sg params]", "[][]"));

        /*
         * Layout panels
         */
        final JPanel leftPanel = new JPanel(new MigLayout("", "[][grow]", "[][][][]20[][][]"));
        // The right panel puts a 20 pixel gap after the new genotype row, separating it from
        // quality and the depths.
        final JPanel rightPanel = new JPanel(new MigLayout("", "[][grow]", "[]20[][][][]20[]"));
        // push fills the leading space, keeping Cancel and Add at the right edge.
        final JPanel lowerPanel = new JPanel(new MigLayout("insets 0", "push[][]", "[]"));
        leftPanel.setBorder(BorderFactory.createEtchedBorder());
        rightPanel.setBorder(BorderFactory.createEtchedBorder());

        /*
         * Add panels
         */
        add(leftPanel, "grow");
        add(rightPanel, "grow, wrap");
        // Spans both columns so the buttons line up under the full width.
        add(lowerPanel, "span 2, growx, wrap");

        /*
         * Left panel
         */
        leftPanel.add(new JLabel("Chromosome: "));
        leftPanel.add(chromosomesComboBox, "wrap");
        leftPanel.add(new JLabel("Start: "));
        leftPanel.add(startTextField, "wrap");
        leftPanel.add(new JLabel("End: "));
        leftPanel.add(endTextField, "wrap");
        leftPanel.add(new JLabel("ALT Sequence: "));
        leftPanel.add(altSequenceTextField, "wrap");
        leftPanel.add(new JLabel("Variant Type: "));
        leftPanel.add(variantTypeLabel, "wrap");
        leftPanel.add(new JLabel("Genotype Position: "));
        leftPanel.add(genotypePositionLabel, "wrap");
        leftPanel.add(new JLabel("Old Genotype: "));
        leftPanel.add(oldGenotypeLabel, "wrap");

        /*
         * Right panel
         */
        rightPanel.add(new JLabel("New Genotype: "));
        rightPanel.add(genotypeComboBox, "wrap");
        rightPanel.add(new JLabel("Quality: "));
        rightPanel.add(qualityTextField, "wrap");
        rightPanel.add(new JLabel("Ref Allele Depth: "));
        rightPanel.add(refDepthTextField, "wrap");
        rightPanel.add(new JLabel("New Allele Depth: "));
        rightPanel.add(altDepthTextField, "wrap");
        rightPanel.add(new JLabel("Total Depth: "));
        rightPanel.add(totalDepthTextField, "wrap");

        /*
         * Lower panel
         */
        lowerPanel.add(cancelButton);
        lowerPanel.add(addButton);
    }

    void setVariantType(final VariantType variantType) {
        variantTypeLabel.setText(variantType.description());
    }

    void setGenotypePosition(final String genotypePosition) {
        genotypePositionLabel.setText(genotypePosition);
    }

    void setOldGenotype(final String oldGenotype) {
        oldGenotypeLabel.setText(oldGenotype);
    }

    /**
     * Writes through the same Document that SeqVarAddModel holds as qualityModel, so a value set
     * here is what the model reads back; the two other text setters work the same way.
     */
    void setQuality(final String quality) {
        qualityTextField.setText(quality);
    }

    void setRefDepth(final String refDepth) {
        refDepthTextField.setText(refDepth);
    }

    void setTotalDepth(final String totalDepth) {
        totalDepthTextField.setText(totalDepth);
    }

    /**
     * An absent key means valid: a null tooltip text removes the tooltip, and the field goes
     * white. For example, a map with only START set turns the start field yellow, shows its
     * message on hover, clears all other fields and keeps Add disabled.
     */
    void updateErrors(final EnumMap<Error, String> errors) {
        final String startError = errors.get(Error.START);
        startTextField.setToolTipText(startError);
        startTextField.setBackground(startError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String endError = errors.get(Error.END);
        endTextField.setToolTipText(endError);
        endTextField.setBackground(endError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String altSequenceError = errors.get(Error.ALT_SEQUENCE);
        altSequenceTextField.setToolTipText(altSequenceError);
        altSequenceTextField.setBackground(altSequenceError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String variantTypeError = errors.get(Error.VARIANT_TYPE);
        variantTypeLabel.setToolTipText(variantTypeError);
        // A JLabel paints its background only while opaque, so a flagged label turns opaque to
        // show yellow. On clearing, opacity is dropped and the background is reset to null, so the
        // label shows its parent again.
        if (variantTypeError == null) {
            variantTypeLabel.setOpaque(false);
            variantTypeLabel.setBackground(null);
        } else {
            variantTypeLabel.setOpaque(true);
            variantTypeLabel.setBackground(INVALID_INPUT_COLOR);
        }

        final String genotypePositionError = errors.get(Error.GENOTYPE_POSITION);
        genotypePositionLabel.setToolTipText(genotypePositionError);
        if (genotypePositionError == null) {
            genotypePositionLabel.setOpaque(false);
            genotypePositionLabel.setBackground(null);
        } else {
            genotypePositionLabel.setOpaque(true);
            genotypePositionLabel.setBackground(INVALID_INPUT_COLOR);
        }

        final String oldGenotypeError = errors.get(Error.OLD_GENOTYPE);
        oldGenotypeLabel.setToolTipText(oldGenotypeError);
        if (oldGenotypeError == null) {
            oldGenotypeLabel.setOpaque(false);
            oldGenotypeLabel.setBackground(null);
        } else {
            oldGenotypeLabel.setOpaque(true);
            oldGenotypeLabel.setBackground(INVALID_INPUT_COLOR);
        }

        final String qualityError = errors.get(Error.QUALITY);
        qualityTextField.setToolTipText(qualityError);
        qualityTextField.setBackground(qualityError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String refDepthError = errors.get(Error.REF_DEPTH);
        refDepthTextField.setToolTipText(refDepthError);
        refDepthTextField.setBackground(refDepthError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String altDepthError = errors.get(Error.ALT_DEPTH);
        altDepthTextField.setToolTipText(altDepthError);
        altDepthTextField.setBackground(altDepthError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        final String totalDepthError = errors.get(Error.TOTAL_DEPTH);
        totalDepthTextField.setToolTipText(totalDepthError);
        totalDepthTextField.setBackground(totalDepthError == null ? VALID_INPUT_COLOR : INVALID_INPUT_COLOR);

        // Depends on whether the map has any entry, not on its values, so a key mapped to null
        // still keeps Add disabled although its field looks valid.
        addButton.setEnabled(errors.isEmpty());
    }
}
