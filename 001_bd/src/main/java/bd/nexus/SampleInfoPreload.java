/*
 * Immutable bundle of a sample, its processing types, and four DNA-data flags captured once at
 * load time, which SampleInfoImpl.update(SampleInfoPreload) consumes instead of querying the
 * sample's DNA data for those flags again. load is the usual factory; equals, hashCode and
 * toString cover all six fields.
 */
package bd.nexus;

import bd.domainentities.core.DNASampleData;
import bd.domainentities.core.Sample;

/**
 * Holds preload data for a sample info.
 */
public final class SampleInfoPreload {
    private final Sample sample;
    private final ProcTypeInfo procType;
    private final boolean hasCnCalls;
    private final boolean hasProbes;
    private final boolean hasSnpCalls;
    private final boolean hasSnpProbes;

    /**
     * Reads the four flags from the sample's DNA data once and derives the processing types with
     * ProcTypeInfo.create.
     */
    public static SampleInfoPreload load(Sample sample) {
        final DNASampleData dnaSampleData = sample.dnaData();
        return new SampleInfoPreload(sample, ProcTypeInfo.create(sample),
                dnaSampleData.hasCNCalls(), dnaSampleData.hasProbes(),
                dnaSampleData.hasSNPCalls(), dnaSampleData.hasSNPProbes());
    }

    public Sample getSample() {
        return sample;
    }

    public ProcTypeInfo getProcType() {
        return procType;
    }

    public boolean hasCnCalls() {
        return hasCnCalls;
    }

    public boolean hasProbes() {
        return hasProbes;
    }

    public boolean hasSnpCalls() {
        return hasSnpCalls;
    }

    public boolean hasSnpProbes() {
        return hasSnpProbes;
    }

    /**
     * Performs no null checks; a preload with a null sample is skipped by SampleInfoImpl.update.
     */
    public SampleInfoPreload(Sample sample, ProcTypeInfo procType, boolean hasCnCalls, boolean hasProbes, boolean hasSnpCalls, boolean hasSnpProbes) {
        this.sample = sample;
        this.procType = procType;
        this.hasCnCalls = hasCnCalls;
        this.hasProbes = hasProbes;
        this.hasSnpCalls = hasSnpCalls;
        this.hasSnpProbes = hasSnpProbes;
    }

    @Override
    public boolean equals(Object o) {
        // Compares the flags first, then sample and procType through their own equals, treating
        // two nulls as equal.
        if (o == this) return true;
        if (!(o instanceof SampleInfoPreload)) return false;
        SampleInfoPreload other = (SampleInfoPreload) o;
        if (this.hasCnCalls() != other.hasCnCalls()) return false;
        if (this.hasProbes() != other.hasProbes()) return false;
        if (this.hasSnpCalls() != other.hasSnpCalls()) return false;
        if (this.hasSnpProbes() != other.hasSnpProbes()) return false;
        Object this$sample = this.getSample();
        Object other$sample = other.getSample();
        if (this$sample == null ? other$sample != null : !this$sample.equals(other$sample)) return false;
        Object this$procType = this.getProcType();
        Object other$procType = other.getProcType();
        if (this$procType == null ? other$procType != null : !this$procType.equals(other$procType)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each true flag adds 79, each false flag 97, and each null field 43, multiplied by 59 at
        // every step; for example, a true first flag gives 1*59+79=138. Arithmetic wraps on int
        // overflow, and the fields match those in equals.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + (this.hasCnCalls() ? 79 : 97);
        result = result * PRIME + (this.hasProbes() ? 79 : 97);
        result = result * PRIME + (this.hasSnpCalls() ? 79 : 97);
        result = result * PRIME + (this.hasSnpProbes() ? 79 : 97);
        Object $sample = this.getSample();
        result = result * PRIME + ($sample == null ? 43 : $sample.hashCode());
        Object $procType = this.getProcType();
        result = result * PRIME + ($procType == null ? 43 : $procType.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Includes the sample's and the processing types' own toString output.
        return "SampleInfoPreload(sample=" + this.getSample() + ", procType=" + this.getProcType() + ", hasCnCalls=" + this.hasCnCalls() + ", hasProbes=" + this.hasProbes() + ", hasSnpCalls=" + this.hasSnpCalls() + ", hasSnpProbes=" + this.hasSnpProbes() + ")";
    }
}
