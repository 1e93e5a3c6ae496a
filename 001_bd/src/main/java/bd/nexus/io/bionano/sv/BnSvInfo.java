package bd.nexus.io.bionano.sv;

import bd.nexus.io.bionano.BngType;
import bd.nexus.io.sv.SvInfoVisitor;
import bd.nexus.io.sv.SvVendorInfo;

/**
 * Bionano (OGM) fields of an SV call: SMAP id, Bionano type, supporting molecule count and the
 * percentage of the Bionano control database showing the same SV.
 */
public class BnSvInfo implements SvVendorInfo {
    private final String smapId;
    private final BngType bngType;
    /**
     * molCount and pcntBng are null when the source omits them, and their getters then return
     * null.
     */
    private final Integer molCount;
    private final Double pcntBng;

    public BnSvInfo(String smapId, BngType bngType, Integer molCount, Double pcntBng) {
        this.smapId = smapId;
        this.bngType = bngType;
        this.molCount = molCount;
        this.pcntBng = pcntBng;
    }

    /**
     * Calls the visitor's BnSvInfo overload, so callers need not test the vendor class.
     */
    @Override
    public <T> T accept(SvInfoVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public String getSmapId() {
        return smapId;
    }

    public BngType getBngType() {
        return bngType;
    }

    public Integer getMolCount() {
        return molCount;
    }

    public Double getPcntBng() {
        return pcntBng;
    }
}
