package bd.nexus.acmg;

import bd.kb.domain.AcmgEvidenceCategory;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An ACMG/ClinGen CNV interpretation of an event: the selected evidence categories (by id, e.g.
 * "2A") with their points and notes. The total score is the sum of the points, NaN when nothing is
 * selected.
 */
public class AcmgInterpretation {
    private static final Gson GSON = new Gson();

    private Map<String, AcmgEvidenceCategory> evidenceCategories = new HashMap<>();

    public AcmgInterpretation() {
    }

    public static AcmgInterpretation createEmpty() {
        return new AcmgInterpretation();
    }

    public Map<String, AcmgEvidenceCategory> getEvidenceCategories() {
        return evidenceCategories;
    }

    public void setEvidenceCategories(Map<String, AcmgEvidenceCategory> evidenceCategories) {
        // Copies the map, so later changes to the caller's map leave this interpretation alone. A
        // null argument throws NullPointerException.
        this.evidenceCategories = new HashMap<>(evidenceCategories);
    }

    public boolean isEmpty() {
        return evidenceCategories.isEmpty();
    }

    public double getTotalScore() {
        if (evidenceCategories.isEmpty()) {
            // NaN keeps "nothing selected" apart from a selection worth 0 points, such as 1A
            // alone.
            return Double.NaN;
        }
        double total = 0;
        for (AcmgEvidenceCategory category : evidenceCategories.values()) {
            total += category.getScore();
        }
        return total;
    }

    /** An independent copy (the categories themselves are immutable). */
    public AcmgInterpretation copy() {
        AcmgInterpretation result = new AcmgInterpretation();
        // The setter copies the map, so the two interpretations share only the category objects.
        result.setEvidenceCategories(evidenceCategories);
        return result;
    }

    /** The stored form: {"evidenceCategories":{"1A":{"score":0.0,"notes":"..."},...}}. */
    public String toJson() {
        return GSON.toJson(this);
    }

    /** Reads the stored form; null or blank text gives an empty interpretation. */
    public static AcmgInterpretation fromJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return createEmpty();
        }
        AcmgInterpretation result = GSON.fromJson(json, AcmgInterpretation.class);
        // Text such as {"evidenceCategories":null} leaves the field null. Restoring an empty map
        // keeps isEmpty and getTotalScore from throwing.
        if (result.evidenceCategories == null) {
            result.evidenceCategories = new HashMap<>();
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and the hash depend only on the categories map, so they follow the equality of
        // the category objects.
        return o instanceof AcmgInterpretation
            && evidenceCategories.equals(((AcmgInterpretation) o).evidenceCategories);
    }

    @Override
    public int hashCode() {
        return Objects.hash(evidenceCategories);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
