/*
 * Defines the "OGM VCF" file-processing data type with one boolean parameter, "Include Filtered
 * Calls", given the value false; its name comes from the OgmVcfFileType$ singleton.
 */
package bd.nexus.datatype;

import bd.nexus.settings.Params;

/**
 * The "OGM VCF" data type.
 */
public class OgmVcfFileType extends FileProcessingType {

    public OgmVcfFileType() {
        super(NAME(), Params.of(Params.param("Include Filtered Calls", Boolean.FALSE)));
    }

    protected OgmVcfFileType(OgmVcfFileType other) {
        super(other);
    }

    public static String NAME() {
        return OgmVcfFileType$.MODULE$.NAME();
    }

    @Override
    public OgmVcfFileType cloneType() {
        return new OgmVcfFileType(this);
    }
}
