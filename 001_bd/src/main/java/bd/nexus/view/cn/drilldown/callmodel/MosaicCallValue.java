package bd.nexus.view.cn.drilldown.callmodel;

import bd.nexus.operations.MosaicCaller;

/**
 * Mosaic call states, each with a column label, a note label and an integer stored in the
 * database.
 */
public enum MosaicCallValue {

    YES("Yes", "Mosaic", MosaicCaller.YES_MOSAIC()),
    NO("No", "Non-mosaic", MosaicCaller.NO_MOSAIC()),
    UNDEFINED("", "Undefined Mosaicism", MosaicCaller.NIL());

    private String colLabel;
    private String noteLabel;
    private int dbInt;

    MosaicCallValue(String colLabel, String noteLabel, int dbInt) {
        this.colLabel = colLabel;
        this.noteLabel = noteLabel;
        this.dbInt = dbInt;
    }

    /**
     * Cast mosaic enum value to an int that
     * can be saved to the DB
     */
    public int toDbInt() {
        return dbInt;
    }

    @Override
    public String toString() {
        return colLabel;
    }

    public String getColLabel() {
        return colLabel;
    }

    public String getNoteLabel() {
        return noteLabel;
    }

    /**
     * Find the MosaicCallValue that matches the int in the DB
     */
    public static MosaicCallValue dbIntToEnum(Integer dbInt) {
        for (MosaicCallValue candidate : MosaicCallValue.values()) {
            // Unboxing compares by value; a null argument throws here instead of matching.
            // Integers with no matching state map to UNDEFINED.
            if (candidate.dbInt == dbInt) {
                return candidate;
            }
        }
        return MosaicCallValue.UNDEFINED;
    }
}
