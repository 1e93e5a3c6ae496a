/*
 * Singleton whose MODULE$ supplies the "OGM BAM Multiscale" name that OgmBamMsrFileType.NAME()
 * returns.
 */
package bd.nexus.datatype;

public final class OgmBamMsrFileType$ {
    public static final OgmBamMsrFileType$ MODULE$ = new OgmBamMsrFileType$();

    private OgmBamMsrFileType$() {
    }

    public String NAME() {
        return "OGM BAM Multiscale";
    }
}
