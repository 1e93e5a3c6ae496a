package legacy.bd.cgh;

import java.util.Comparator;

import legacy.bd.cgh.model.ChromosomeInfo;

/**
 * Natural order of chromosome names: chr1, chr2 ... chr10 ... chr22, chrX, chrY, chrM.
 */
public class ChromosomeComparator {

    /**
     * Names compare alike with or without the "chr" prefix.
     */
    public static final Comparator<String> comparator = ChromosomeInfo::compareNames;

    private ChromosomeComparator() {
    }
}
