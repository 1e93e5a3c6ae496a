package bd.nexus.operations;

import bd.nexus.datatype.BAMSelfRefFileType;
import bd.nexus.datatype.OgmBamSelfRefFileType;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.model.Gender;

/**
 * The copy number log ratios are relative to. Against a reference of normal samples it is the
 * reference's normal copy number, which on chrX and chrY (outside the pseudo-autosomal regions)
 * depends on the reference's gender; self-reference data is relative to the sample's own genome
 * average, i.e. two copies everywhere.
 */
public enum ControlPloidy {
    GENDER_DEPENDENT,
    DIPLOID;

    public static ControlPloidy fromFileType(String fileType) {
        // Only the two self-reference types are diploid; any other name, null included, is gender
        // dependent.
        return BAMSelfRefFileType.NAME().equals(fileType) || OgmBamSelfRefFileType.NAME().equals(fileType)
                ? DIPLOID : GENDER_DEPENDENT;
    }

    /**
     * The control's copy number in the region; for an unknown control gender two copies.
     */
    public int copies(ChromosomeRegion<?> region, Gender controlGender) {
        // Diploid ignores gender. For a known gender, only non-PAR chrX/chrY can differ from two.
        if (this == DIPLOID || controlGender == null || !region.isWithinNonParChrXY()) {
            return 2;
        }
        return controlGender.chromosomeCopies(region.chromName());
    }
}
