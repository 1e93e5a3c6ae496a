/*
 * Singleton whose MODULE$ supplies the "OGM VCF" name that OgmVcfFileType.NAME() returns.
 */
package bd.nexus.datatype;

public final class OgmVcfFileType$ {
    public static final OgmVcfFileType$ MODULE$ = new OgmVcfFileType$();

    private OgmVcfFileType$() {
    }

    public String NAME() {
        return "OGM VCF";
    }
}
