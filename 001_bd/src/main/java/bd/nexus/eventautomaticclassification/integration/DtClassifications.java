package bd.nexus.eventautomaticclassification.integration;

import bd.nexus.eventautomaticclassification.dsl.ClassificationResult;

import java.util.UUID;

import legacy.bd.cgh.model.ValuedRegionList;

/**
 * What a decision tree run classified: CN, SNP and SeqVar events by region (SeqVar also by call
 * index), SV events by id. Events the script left unclassified are absent.
 */
public class DtClassifications {
    /**
     * Events the script left unclassified have no entry. All four collections are kept as passed,
     * not copied.
     */
    private final ValuedRegionList<ClassificationResult> cn;
    private final ValuedRegionList<ClassificationResult> snp;
    private final ValuedRegionList<ClassificationResult> seqvar;
    /**
     * SV events are keyed by the SvDtEvent uid, not by region.
     */
    private final scala.collection.Map<UUID, ClassificationResult> sv;

    public DtClassifications(ValuedRegionList<ClassificationResult> cn, ValuedRegionList<ClassificationResult> snp,
                             ValuedRegionList<ClassificationResult> seqvar, scala.collection.Map<UUID, ClassificationResult> sv) {
        this.cn = cn;
        this.snp = snp;
        this.seqvar = seqvar;
        this.sv = sv;
    }

    public ValuedRegionList<ClassificationResult> cn() {
        return cn;
    }

    public ValuedRegionList<ClassificationResult> snp() {
        return snp;
    }

    public ValuedRegionList<ClassificationResult> seqvar() {
        return seqvar;
    }

    public scala.collection.Map<UUID, ClassificationResult> sv() {
        return sv;
    }
}
