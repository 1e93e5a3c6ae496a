package bd.nexus.view.preferences;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stores a numeric rating for each ClinvarClassification, one Long property per constant, named by
 * the constant's name and starting at 1. getRatings reads them back into an EnumMap of ints, and
 * setRatingPref writes one rating by matching the name. For example, after
 * setRatingPref(PATHOGENIC, 3), getRatings maps PATHOGENIC to 3 and the other five classifications
 * to 1.
 */
public class ClinVarClassificationRatingPrefValue extends PropertyListPreferenceValue<Long> {

    public static final String CLINVAR_CLASSIFICATION_RATINGS_ID = "SEQVAR_CLINVAR_CLASSIFICATION_RATINGS";

    ClinVarClassificationRatingPrefValue(PrefTree prefTree, String id) {
        super(prefTree, id, "");
        // Called from this constructor so the overridden getPropNames and getInitialValue run only
        // after super() has finished.
        updateProperties();
    }

    @Override
    LinkedHashSet<String> getPropNames() {
        // The order follows the enum declaration order: BENIGN through UNCLASSIFIED, six names.
        return Stream.of(ClinvarClassificationPrefValue.ClinvarClassification.values())
                .map(Enum::name)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public Map<ClinvarClassificationPrefValue.ClinvarClassification, Integer> getRatings() {
        Map<ClinvarClassificationPrefValue.ClinvarClassification, Integer> ratingsMap = new EnumMap<>(ClinvarClassificationPrefValue.ClinvarClassification.class);

        for (NamedProperty<Long> prop : getValue()) {
            // valueOf turns each property name back into its constant, and intValue narrows the
            // stored Long.
            ratingsMap.put(ClinvarClassificationPrefValue.ClinvarClassification.valueOf(prop.getName()), prop.get().intValue());
        }
        return ratingsMap;
    }

    public void setRatingPref(ClinvarClassificationPrefValue.ClinvarClassification classification, int rating) {
        List<NamedProperty<Long>> currentProperties = getValue();

        for (NamedProperty<Long> prop : currentProperties) {
            // A classification with no matching property leaves everything unchanged.
            if (Objects.equals(prop.getName(), classification.name())) {
                prop.set((long) rating);
            }
        }
    }

    @Override
    Long getInitialValue(String name) {
        return 1L;
    }

}
