package bd.nexus.datatype;

/**
 * One row of a batch upload descriptor: the sample, its type, the files to load and the settings
 * to process it with. The CN file may be replaced (e.g. by a local copy of a remote file) and the
 * row carries the upload status shown in the batch table.
 */
public class BatchSampleLoadingData {
    private final String sampleName;
    private final String sampleType;
    /**
     * Not final, so that the CN file can be replaced by a local copy of a remote file.
     */
    private String file;
    private final String reference;
    private final String procSetting;
    private final String seqVarFile;
    private final String seqVarProcSetting;
    private final String bamFile;
    private final String svVcfFile;
    /**
     * Starts empty; it is set while the row is uploaded and is shown in the batch table.
     */
    private String status = "";

    public BatchSampleLoadingData(String sampleName, String sampleType, String file, String reference,
                                  String procSetting, String seqVarFile, String seqVarProcSetting,
                                  String bamFile, String svVcfFile) {
        this.sampleName = sampleName;
        this.sampleType = sampleType;
        this.file = file;
        this.reference = reference;
        this.procSetting = procSetting;
        this.seqVarFile = seqVarFile;
        this.seqVarProcSetting = seqVarProcSetting;
        this.bamFile = bamFile;
        this.svVcfFile = svVcfFile;
    }

    /**
     * Same as the constructor, with the arguments in the same order.
     */
    public static BatchSampleLoadingData apply(String sampleName, String sampleType, String file, String reference,
                                               String procSetting, String seqVarFile, String seqVarProcSetting,
                                               String bamFile, String svVcfFile) {
        return new BatchSampleLoadingData(sampleName, sampleType, file, reference, procSetting, seqVarFile,
                seqVarProcSetting, bamFile, svVcfFile);
    }

    public String sampleName() {
        return sampleName;
    }

    public String sampleType() {
        return sampleType;
    }

    public String file() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String reference() {
        return reference;
    }

    public String procSetting() {
        return procSetting;
    }

    public String seqVarFile() {
        return seqVarFile;
    }

    public String seqVarProcSetting() {
        return seqVarProcSetting;
    }

    public String bamFile() {
        return bamFile;
    }

    public String svVcfFile() {
        return svVcfFile;
    }

    public String status() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
