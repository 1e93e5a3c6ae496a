/*
 * Converts raw single-letter predictions from four in-silico predictors into canonical keys, and
 * from those into display labels or interest levels through SeqVarInterestLevels. Each predictor
 * has its own static map, filled once by an instance initializer in an anonymous HashMap subclass.
 * The label getters fall back to the raw string when a letter is unmapped. The interest getters
 * fall back to NOT_INTERESTING, and the key getters return null.
 */
package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import java.util.HashMap;
import java.util.Map;

public class InSilicoKeys {

    // The maps convert raw single-letter predictions to canonical prediction/consequence names.

    private static Map<String, String> fathmmRaw2Key = new HashMap<String, String>() {
        {
            put("D", "FATHMM_damaging");
            put("T", "FATHMM_tolerated");
        }
    };

    private static Map<String, String> mutAssessorRaw2Key = new HashMap<String, String>() {
        {
            put("H", "MutationAssessor_high");
            put("M", "MutationAssessor_medium");
            put("L", "MutationAssessor_low");
            put("N", "MutationAssessor_neutral");
        }
    };

    private static Map<String, String> metaSVMRaw2Key = new HashMap<String, String>() {
        {
            put("D", "MetaSVM_damaging");
            put("T", "MetaSVM_tolerated");
        }
    };


    private static Map<String, String> metaLRRaw2Key = new HashMap<String, String>() {
        {
            put("D", "MetaLR_damaging");
            put("T", "MetaLR_tolerated");
        }
    };

    /**
     * For example, with the FATHMM map "D" becomes "FATHMM_damaging" and is then passed to
     * predictionOrConsequenceName with true. An unmapped "X" comes back unchanged as "X". A null
     * raw finds no entry, so it is returned as null.
     */
    private static String getLabelWithMap(String raw, Map<String, String> m) {
        String k = m.get(raw);
        return k != null
                ? SeqVarInterestLevels.predictionOrConsequenceName(k, true)
                : raw;
    }


    public static String getFathmmLabel(String raw) {
        return getLabelWithMap(raw, fathmmRaw2Key);
    }



    public static String getMutAssessorLabel(String raw) {
        return getLabelWithMap(raw, mutAssessorRaw2Key);
    }


    public static String getMetaSVMLabel(String raw) {
        return getLabelWithMap(raw, metaSVMRaw2Key);
    }


    public static String getMetaLRLabel(String raw) {
        return getLabelWithMap(raw, metaLRRaw2Key);
    }



    /**
     * An unmapped letter yields NOT_INTERESTING rather than UNKNOWN, so an unrecognized prediction
     * never raises a variant's interest.
     */
    private static SeqVarInterestLevels.InterestLevel getInterestWithMap(String raw, Map<String, String> m) {
        String k = m.get(raw);
        return k != null
                ? SeqVarInterestLevels.calcInterestLevelOfInSilico(k)
                : SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
    }

    public static SeqVarInterestLevels.InterestLevel getFathmmInterest(String raw) {
        return getInterestWithMap(raw, fathmmRaw2Key);
    }

    public static SeqVarInterestLevels.InterestLevel getMutAssessorInterest(String raw) {
        return getInterestWithMap(raw, mutAssessorRaw2Key);
    }

    public static SeqVarInterestLevels.InterestLevel getMetaSVMInterest(String raw) {
        return getInterestWithMap(raw, metaSVMRaw2Key);
    }

    public static SeqVarInterestLevels.InterestLevel getMetaLRInterest(String raw) {
        return getInterestWithMap(raw, metaLRRaw2Key);
    }


    /**
     * Unlike the label getters, these return null for any letter missing from the map, so callers
     * must handle null.
     */
    public static String getFathmmKey(String raw) { return fathmmRaw2Key.get(raw); }
    public static String getMutAssessorKey(String raw) { return mutAssessorRaw2Key.get(raw); }
    public static String getMetaSVMKey(String raw) { return metaSVMRaw2Key.get(raw); }
    public static String getMetaLRKey(String raw) { return metaLRRaw2Key.get(raw); }

}
