package bd.domainentities.core;

import scala.collection.Seq;

/**
 * A sample's stored guideline-variant checklist: the guideline list's name and its rows.
 */
public class GuidelineVariantsDbData {
    private final String guidelineName;
    private final Seq<GuidelineVariantDbRow> table;

    public GuidelineVariantsDbData(String guidelineName, Seq<GuidelineVariantDbRow> table) {
        this.guidelineName = guidelineName;
        this.table = table;
    }

    public String guidelineName() {
        return guidelineName;
    }

    public Seq<GuidelineVariantDbRow> table() {
        return table;
    }
}
