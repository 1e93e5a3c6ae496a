package legacy.bd.cgh.model;

import java.util.Map;

/**
 * Allelic (zygosity) call values and their names: 1 AOH (absence of heterozygosity),
 * 3 allelic imbalance, and the uniparental disomies found by trio analysis: 4 paternal and
 * 5 maternal heterodisomy, 6 paternal and 7 maternal isodisomy.
 */
public final class SNPSegConstants {

    public static final int AOH = 1;
    public static final int ALLELIC_IMBALANCE = 3;
    public static final int HET_UPD_FATHER = 4;
    public static final int HET_UPD_MOTHER = 5;
    public static final int ISO_UPD_FATHER = 6;
    public static final int ISO_UPD_MOTHER = 7;

    /** Names of the UPD call values, as knowledge-base event types. */
    public static final String[] KB_UPD_TYPES = {
            getAlleleCallValueName(HET_UPD_FATHER),
            getAlleleCallValueName(HET_UPD_MOTHER),
            getAlleleCallValueName(ISO_UPD_FATHER),
            getAlleleCallValueName(ISO_UPD_MOTHER)
    };

    private SNPSegConstants() {
    }

    /**
     * Any value without a name gives "Unknown" rather than null, so unmapped values still print.
     */
    public static String getAlleleCallValueName(int value) {
        switch (value) {
            case AOH:
                return "AOH";
            case ALLELIC_IMBALANCE:
                return "Allelic Imbalance";
            case HET_UPD_FATHER:
                return "Paternal Het UPD";
            case HET_UPD_MOTHER:
                return "Maternal Het UPD";
            case ISO_UPD_FATHER:
                return "Paternal Iso UPD";
            case ISO_UPD_MOTHER:
                return "Maternal Iso UPD";
            default:
                return "Unknown";
        }
    }

    /** Heterodisomy, from either parent. */
    public static boolean isHUpd(int value) {
        return value == HET_UPD_FATHER || value == HET_UPD_MOTHER;
    }

    /** Isodisomy, from either parent. */
    public static boolean isIsoUpd(int value) {
        return value == ISO_UPD_FATHER || value == ISO_UPD_MOTHER;
    }

    public static boolean isUpd(int value) {
        return isHUpd(value) || isIsoUpd(value);
    }

    /** Allelic imbalance (an extra copy of one allele) counts as a gain; AOH and UPD do not. */
    public static boolean treatLikeGain(int value) {
        // Only value 3 is true; AOH and every UPD value give false.
        return value == ALLELIC_IMBALANCE;
    }

    /** Adds the allelic events a user can call by hand, with their call values, in menu order. */
    public static void fillEventMap(Map<String, Integer> eventMap) {
        // Only AOH and allelic imbalance are added, so UPD values cannot be called by hand. Menu
        // order holds only if the map keeps insertion order, as a LinkedHashMap does; an existing
        // key is overwritten.
        eventMap.put(getAlleleCallValueName(AOH), AOH);
        eventMap.put(getAlleleCallValueName(ALLELIC_IMBALANCE), ALLELIC_IMBALANCE);
    }
}
