package bd.nexus.settings.seqvar.variantfilter.optype;

import bd.nexus.operations.snv.VariantFilterOperation;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.ui.table.ParamValues;

import scala.collection.JavaConverters;
import scala.collection.Seq;

/**
 * An operation type of the SeqVar "Filter Variants" step; its parameters include the variant
 * filters (quality, read depth, allele frequencies) it applies.
 */
public abstract class AbstractSeqVarFilterOpType extends OperationType<Object> {

    protected AbstractSeqVarFilterOpType(String name, String displayName, String desc, ParamValues params) {
        super(name, displayName, desc, params);
    }

    /**
     * The names of this type's parameters that are variant filters.
     */
    public Seq<String> allFilterNames() {
        // Besides quality, read depth and GAF, a parameter counts as a filter when its name is in
        // this set.
        scala.collection.immutable.Set<String> popNames = VariantFilterOperation.allFilterNames();
        List<String> result = new ArrayList<>();
        // The result keeps the order of the parameter table. Parameters that are not filters are
        // left out.
        for (String n : getParamTableModel().getParamNames()) {
            if (n.equals(VariantFilterOperation.qcParam()) || n.equals(VariantFilterOperation.readDepthParam())
                    || n.equals(VariantFilterOperation.gafParam()) || popNames.contains(n)) {
                result.add(n);
            }
        }
        // Returned as an immutable Scala list.
        return JavaConverters.asScalaBufferConverter(result).asScala().toList();
    }
}
