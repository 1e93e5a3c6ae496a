package bd.nexus.settings.seqvar.variantfilter.optype;

import legacy.bd.ui.table.ParamValues;

/**
 * Keeps variants that pass every enabled filter: at least the minimum quality and read depth, at
 * most the maximum allele frequency in each population, ClinVar pathogenic or drug-response
 * variants kept regardless when asked.
 */
public class SeqVarFilterOpType extends AbstractSeqVarFilterOpType {

    public SeqVarFilterOpType(String name, String displayName, String desc, ParamValues params) {
        super(name, displayName, desc, params);
    }

    @Override
    public SeqVarFilterOpType copy() {
        // The copy is built from a copy of the parameter table rather than sharing this type's
        // table.
        return new SeqVarFilterOpType(getName(), getDisplayName(), getDesc(), getParamTableModel().copy());
    }
}
