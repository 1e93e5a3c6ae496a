/*
 * Singleton whose MODULE$ supplies the self-reference type's name and its genome masking file name
 * to OgmBamSelfRefFileType's static methods.
 */
package bd.nexus.datatype;

public final class OgmBamSelfRefFileType$ {
    public static final OgmBamSelfRefFileType$ MODULE$ = new OgmBamSelfRefFileType$();

    private OgmBamSelfRefFileType$() {
    }

    public String NAME() {
        return "OGM BAM Self-Reference";
    }

    public String GENOME_MASKING_CONFIG_FILE() {
        return "genome_masking_ogm.txt";
    }
}
