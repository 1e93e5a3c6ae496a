/*
 * Singleton holding the BAM Self-Reference data type name and its genome masking config file name,
 * reached through MODULE$.
 */
package bd.nexus.datatype;

public final class BAMSelfRefFileType$ {
    public static final BAMSelfRefFileType$ MODULE$ = new BAMSelfRefFileType$();

    private BAMSelfRefFileType$() {
    }

    public String NAME() {
        return "BAM Self-Reference";
    }

    public String GENOME_MASKING_CONFIG_FILE() {
        return "genome_masking_ngs.txt";
    }
}
