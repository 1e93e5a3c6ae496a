package bd.nexus;

import bd.domainentities.core.NexusUser;
import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.settings.SNVProcessingTypes$;
import bd.nexus.settings.io.DNAProcessingTypes;
import bd.nexus.settings.ncn.NCNProcessingType;

import scala.Option;

/**
 * The processing settings a sample was processed with: CN (DNA), data loading (file), SeqVar and,
 * for samples imported from NCN projects, the NCN settings. A member is null when the sample has
 * no such settings.
 */
public class ProcTypeInfo {
    /**
     * Each member is null when the sample has no settings of that kind, so check it before use.
     */
    public final DNAProcessingType dnaProcType;
    public final FileProcessingType fileProcType;
    public final SNVProcessingType snvProcType;
    public final NCNProcessingType ncnProcessingType;

    public ProcTypeInfo(DNAProcessingType dnaProcType, FileProcessingType fileProcType, SNVProcessingType snvProcType,
                        NCNProcessingType ncnProcessingType) {
        this.dnaProcType = dnaProcType;
        this.fileProcType = fileProcType;
        this.snvProcType = snvProcType;
        this.ncnProcessingType = ncnProcessingType;
    }

    /**
     * No settings at all (no sample, or nothing loaded yet).
     */
    public static ProcTypeInfo empty() {
        return new ProcTypeInfo(null, null, null, null);
    }

    /**
     * Reads the settings stored with the sample's data.
     */
    public static ProcTypeInfo create(Sample sample) {
        // The sample must not be null. Use empty() when there is none.
        return new ProcTypeInfo(orNull(DNAProcessingTypes.getDNAProcessingType(sample)),
                orNull(FileProcessingTypes.getFileProcessingType(sample.dnaData())),
                orNull(SNVProcessingTypes$.MODULE$.getProcessingType(sample, NexusUser.user().systemDataStore())),
                orNull(NCNProcessingType.load(sample.dnaData())));
    }

    /**
     * Turns None into null, so a missing setting becomes a null member and never an empty Option.
     */
    private static <T> T orNull(Option<T> option) {
        return option.isDefined() ? option.get() : null;
    }
}
