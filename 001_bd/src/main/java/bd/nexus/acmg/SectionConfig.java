package bd.nexus.acmg;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A section of the ACMG/ClinGen CNV scoring: its number, title and rows.
 */
public class SectionConfig {
    private final String sectionId;
    private final String title;
    private final List<EvidenceCategoryConfig> evidenceCategoryConfigs;

    SectionConfig(String sectionId, String title, List<EvidenceCategoryConfig> evidenceCategoryConfigs) {
        this.sectionId = sectionId;
        this.title = title;
        // Wraps without copying, so the list passed in must not change after the section is made.
        this.evidenceCategoryConfigs = Collections.unmodifiableList(evidenceCategoryConfigs);
    }

    public String getSectionId() {
        return sectionId;
    }

    public String getTitle() {
        return title;
    }

    /** All rows, header rows included, in display order. */
    public List<EvidenceCategoryConfig> getEvidenceCategoryConfigs() {
        return evidenceCategoryConfigs;
    }

    /** The ids of the scorable categories. */
    public List<String> getEvidenceCategoryIds() {
        // Built anew on each call, in display order. Header rows are left out, so the loss table's
        // section 2 lists "2C-1" but not "2C".
        return evidenceCategoryConfigs.stream()
            .filter(EvidenceCategoryConfig::isEditable)
            .map(EvidenceCategoryConfig::getRowLabel)
            .collect(Collectors.toList());
    }
}
