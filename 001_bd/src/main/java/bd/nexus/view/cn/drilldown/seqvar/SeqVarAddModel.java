/*
 * Gathers the Swing data models behind an add-variant form, so other code can read and edit the
 * form's values through documents and combo models instead of through the widgets. It also defines
 * the variant type and genotype choices the form offers. The constructor pulls every model from a
 * SeqVarAddView, so the view must be built first. The genotype combo model is cast to
 * DefaultComboBoxModel, which holds because the view creates that combo with one. The Genotype
 * enum supplies fixed choice lists for the genotype combo.
 */
package bd.nexus.view.cn.drilldown.seqvar;

import bd.dbentities.io.iae.gson.IAEPosition;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.text.Document;

class SeqVarAddModel {

    static enum VariantType {
        UNDEFINED("undefined"),
        SNV("SNV"),
        MNV("MNV"),
        INSERTION("insertion"),
        DELETION("deletion"),
        INDEL("indel");

        private final String description;

        VariantType(final String description) {
            this.description = description;
        }

        String description() {
            return description;
        }
    }

    static final String GENOTYPE_POSITION_UNDEFINED = "undefined";
    static final String OLD_GENOTYPE_UNDEFINED = "undefined";

    /**
     * toString returns the description, so a combo box shows the readable name, while indexes
     * holds the allele index string, such as "0/1" for REF/ALT.
     */
    static enum Genotype {
        HET_ALT1_ALT2("Heterozygous ALT1/ALT2", "1/2"),
        HET_REF_ALT("Heterozygous REF/ALT", "0/1"),
        HOMOZYGOUS("Homozygous", "1/1"),
        HEMIZYGOUS("Hemizgous", "1");

        /**
         * Each of these arrays is built once, and the same instance is returned on every call; the
         * empty one leaves the genotype combo with no choices.
         */
        private static final Genotype[] FOR_UNABLE_TO_ADD = new Genotype[0];
        private static final Genotype[] FOR_EXISTING_ADD = new Genotype[] { HET_ALT1_ALT2 };
        private static final Genotype[] FOR_NEW_ADD = new Genotype[] { HET_REF_ALT, HOMOZYGOUS, HEMIZYGOUS };

        private final String description;
        private final String indexes;

        private Genotype(final String description, final String indexes) {
            this.description = description;
            this.indexes = indexes;
        }

        @Override
        public String toString() {
            return description;
        }

        public String indexes() {
            return indexes;
        }

        static Genotype[] forUnableToAdd() {
            return FOR_UNABLE_TO_ADD;
        }

        static Genotype[] forExistingAdd() {
            return FOR_EXISTING_ADD;
        }

        static Genotype[] forNewAdd() {
            return FOR_NEW_ADD;
        }
    }

    final ComboBoxModel<String> chromosomeModel;
    final Document startModel;
    final Document endModel;
    final Document altSequenceModel;
    final DefaultComboBoxModel<Genotype> genotypeModel;
    final Document qualityModel;
    final Document refDepthModel;
    final Document altDepthModel;
    final Document totalDepthModel;

    /**
     * Starts as null; nothing in this class assigns it.
     */
    IAEPosition prevSeqVarPosition = null;

    SeqVarAddModel(final SeqVarAddView view) {
        this.chromosomeModel = view.chromosomesComboBox.getModel();
        this.startModel = view.startTextField.getDocument();
        this.endModel = view.endTextField.getDocument();
        this.altSequenceModel = view.altSequenceTextField.getDocument();
        this.genotypeModel = ((DefaultComboBoxModel<Genotype>) view.genotypeComboBox.getModel());
        this.qualityModel = view.qualityTextField.getDocument();
        this.refDepthModel = view.refDepthTextField.getDocument();
        this.altDepthModel = view.altDepthTextField.getDocument();
        this.totalDepthModel = view.totalDepthTextField.getDocument();
    }
}
