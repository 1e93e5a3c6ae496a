/*
 * Singleton holding the BAM Multiscale data type name, reached through MODULE$.
 */
package bd.nexus.datatype;

public final class BAMMultiscaleFileType$ {
    public static final BAMMultiscaleFileType$ MODULE$ = new BAMMultiscaleFileType$();

    private BAMMultiscaleFileType$() {
    }

    public String NAME() {
        return "BAM Multiscale";
    }
}
