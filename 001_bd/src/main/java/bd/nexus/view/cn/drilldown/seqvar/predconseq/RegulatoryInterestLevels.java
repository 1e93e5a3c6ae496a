package bd.nexus.view.cn.drilldown.seqvar.predconseq;

import bd.dbentities.io.iae.gson.IAERegulatoryRegion;
import bd.dbentities.io.iae.gson.IAEVariant;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegulatoryInterestLevels {

    // Sequence Ontology consequence terms, grouped by interest level
    private static final String[] NOT_INTERESTING_REGULATORY_LABELS = {
            "regulatory_region_variant",
            "regulatory_region_amplification",
            "feature_elongation",
            "feature_truncation",
            "regulatory_region_truncation",
    };

    private static final String[] MAYBE_INTERESTING_REGULATORY_LABELS = {
            "unknown"
    };

    private static final String[] INTERESTING_REGULATORY_LABELS = {
            "regulatory_region_ablation"
    };

    private static final String[] VERY_INTERESTING_REGULATORY_LABELS = {};


    /**
     * A LinkedHashMap keeps labels in insertion order, which is rank order.
     */
    private static final HashMap<String, SeqVarInterestLevels.LabelRank> LABEL_RANK_MAP =
            new LinkedHashMap<String, SeqVarInterestLevels.LabelRank>();

    private static void makeRankMap() {

        // The index keeps counting across all four arrays, so ranks are unique in the range 0 to
        // 6.
        int index = 0;

        for (String label : NOT_INTERESTING_REGULATORY_LABELS) {
            // each label may appear only once, so make sure there were no accidental collisions
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(SeqVarInterestLevels.InterestLevel.NOT_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : MAYBE_INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(SeqVarInterestLevels.InterestLevel.MAYBE_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(SeqVarInterestLevels.InterestLevel.INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
        for (String label : VERY_INTERESTING_REGULATORY_LABELS) {
            if (LABEL_RANK_MAP.put(label, new SeqVarInterestLevels.LabelRank(SeqVarInterestLevels.InterestLevel.VERY_INTERESTING, index++)) != null) {
                throw new IllegalStateException("Duplicate label (" + label + ")");
            }
        }
    }

    // package private
    static Map<String, SeqVarInterestLevels.LabelRank> getLabelRankMap() {
        // The map is built lazily, the first time it is read. Nothing synchronizes the build, so
        // two threads reading it first at once could both run makeRankMap. The second would then
        // hit the duplicate check and throw.
        if (LABEL_RANK_MAP.isEmpty()) {
            makeRankMap();
        }
        return LABEL_RANK_MAP;
    }


    /**
     * Return the highest interest level of any of the consequences reported for this regulatory region.
     * @param reg a IAERegulatoryRegion record from the database
     * @return an interest level
     */
    public static SeqVarInterestLevels.InterestLevel calcInterestLevel(IAERegulatoryRegion reg) {
        SeqVarInterestLevels.InterestLevel highest = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
        for (String con : reg.getConsequence()) {
            SeqVarInterestLevels.InterestLevel interest = calcInterestLevelOfRegulatoryConsequence(con);
            // Comparison uses the enum declaration order of InterestLevel. With no consequences,
            // or only unknown ones, the result is NOT_INTERESTING.
            if (interest.ordinal() > highest.ordinal()) {
                highest = interest;
            }
        }
        return highest;
    }


    public static SeqVarInterestLevels.InterestLevel calcInterestLevelOfRegulatoryConsequence(String regConsequence) {
        SeqVarInterestLevels.LabelRank labelRank = getLabelRankMap().get(regConsequence);
        SeqVarInterestLevels.InterestLevel interestLevel;
        if (labelRank == null) {
            // an unrecognized consequence will not be considered interesting but is also not illegal
            interestLevel = SeqVarInterestLevels.InterestLevel.NOT_INTERESTING;
            // No separator is added, so the consequence is joined directly onto the message text.
            String msg = "Unrecognized regulatory consequence" + regConsequence;
            Logger.getLogger(SeqVarInterestLevels.InterestLevel.class.getPackage().getName()).log(Level.WARNING, msg);
        } else {
            interestLevel = labelRank.interestLevel;
        }
        return interestLevel;
    }


    public static RegulatoryRegionLabel calcLabelForAllRegulatoryFeatures(IAEVariant variant) {
        // The starting label has ordinal -1 and reads "no_consequences", so any real consequence
        // replaces it.
        RegulatoryRegionLabel highestLabel = new RegulatoryRegionLabel(SeqVarInterestLevels.InterestLevel.NOT_INTERESTING, -1, "no_consequences");
        int highestOrdinal = highestLabel.ordinal;
        for (IAERegulatoryRegion regulatoryRegion : variant.getRegulatoryRegions()) {
            // pick the highest ordinal value over all consequences of all regulatory regions
            for (String consequence : regulatoryRegion.getConsequence()) {
                SeqVarInterestLevels.LabelRank labelRank = getLabelRankMap().get(consequence);
                // As in calcInterestLevelOfRegulatoryConsequence, an unrecognized consequence is
                // not illegal; it is skipped here.
                if (labelRank == null) {
                    continue;
                }
                SeqVarInterestLevels.InterestLevel interest = labelRank.interestLevel;
                // The test and the stored value both use the label rank. Because
                // of ">=", later consequences with an equal value replace earlier ones.
                if (labelRank.ordinal >= highestOrdinal) {
                    highestOrdinal = labelRank.ordinal;
                    highestLabel = new RegulatoryRegionLabel(interest, interest.ordinal(), consequence);
                }
            }
        }
        return highestLabel;
    }

}
