package bd.nexus.methcn;

/**
 * One sample a methylation CN reference was built from.
 */
public class RefSampleStats {
    /**
     * Both getters return null for a field that was never assigned.
     */
    private String sampleName;
    private String fileName;

    public String getSampleName() {
        return sampleName;
    }

    public String getFileName() {
        return fileName;
    }
}
