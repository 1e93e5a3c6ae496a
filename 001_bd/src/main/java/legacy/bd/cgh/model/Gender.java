package legacy.bd.cgh.model;

/**
 * The sex of a sample, which sets how many copies of chrX and chrY are normal.
 */
public enum Gender {
    Male, Female;

    /**
     * The gender named by text ("Male", "male", "M", "Female", "F", case-insensitive); null for
     * null or any other text.
     */
    public static Gender gender(String text) {
        if (text == null) {
            return null;
        }
        // Surrounding blanks are trimmed, so " M " is Male.
        switch (text.trim().toLowerCase()) {
            case "male":
            case "m":
                return Male;
            case "female":
            case "f":
                return Female;
            default:
                return null;
        }
    }

    /**
     * The normal copy number of the named chromosome: 2 for the others (autosomes), for a female 2 of chrX and
     * 0 of chrY, for a male 1 of each.
     */
    public int chromosomeCopies(String chromName) {
        // The "chr" prefix is matched without regard to case, so "chrX", "CHRX" and "X" are all
        // chrX. A null name throws NullPointerException.
        String s = chromName.regionMatches(true, 0, "chr", 0, 3) ? chromName.substring(3) : chromName;
        if (s.equalsIgnoreCase("X")) {
            return this == Male ? 1 : 2;
        }
        if (s.equalsIgnoreCase("Y")) {
            return this == Male ? 1 : 0;
        }
        return 2;
    }
}
