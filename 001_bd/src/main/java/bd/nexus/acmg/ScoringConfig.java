/*
 * Builds the scoring tables for copy-number variants as lists of sections, each a list of header
 * rows and scorable category rows. Category rows carry suggested points, default and maximum
 * scores, and the categories they exclude. The constructor picks the loss or gain table from the
 * sign of the call value and freezes the section list. Section 1 is the same in both tables,
 * section 2 differs wholly, and sections 3 to 5 differ only in their text, such as gene-count
 * bands and the loss/gain wording. Lookups by category id walk the sections in order and skip
 * header rows.
 */
package bd.nexus.acmg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The ACMG/ClinGen technical standards for scoring constitutional copy-number variants (Riggs et
 * al., Genet Med 2020): the copy-number loss table for losses (call value below 0), the
 * copy-number gain table otherwise.
 */
public class ScoringConfig {
    /**
     * Fixed at construction. A call value of -1 gives true, while 0 and any positive value give
     * false, so a call value of 0 is scored with the gain table.
     */
    private final boolean loss;
    private final List<SectionConfig> sections;

    public ScoringConfig(int callValue) {
        this.loss = callValue < 0;
        // The list is unmodifiable here, so callers of getSections cannot add or remove sections.
        // The sections and their rows are built fresh for every instance, so two instances never
        // share a Rows list.
        this.sections = Collections.unmodifiableList(loss ? lossSections() : gainSections());
    }

    /**
     * Returns the same unmodifiable list on every call.
     */
    public List<SectionConfig> getSections() {
        return sections;
    }

    /** True for the copy-number loss table, false for the gain table. */
    public boolean isLoss() {
        return loss;
    }

    /** The category with the id, or null when this table has none. */
    public EvidenceCategoryConfig getEvidenceCategory(String id) {
        // Searches in section order and returns the first editable row whose label equals the id,
        // comparing case-sensitively.
        for (SectionConfig section : sections) {
            for (EvidenceCategoryConfig config : section.getEvidenceCategoryConfigs()) {
                // Header rows are skipped even when labelled. In the loss table "2C" and "2D"
                // therefore give null, while "2C-1" or "2D-4" return their rows. A gain-only id
                // such as "2L" also gives null on a loss table.
                if (config.isEditable() && config.getRowLabel().equals(id)) {
                    return config;
                }
            }
        }
        // Callers must handle null for unknown ids, for header labels and for ids that exist only
        // in the other table.
        return null;
    }

    /**
     * Collects rows in insertion order, which is the order of the section's rows. section passes
     * its list on to SectionConfig, and every section here is built with its own Rows instance.
     */
    private static final class Rows {
        private final List<EvidenceCategoryConfig> rows = new ArrayList<>();

        /**
         * A non-scorable grouping row. The label is usually "", but it may name a group such as
         * "2C" whose sub-rows follow.
         */
        Rows header(String label, String text) {
            rows.add(EvidenceCategoryConfig.header(label, text));
            return this;
        }

        /**
         * Appends a scorable row; the varargs become the ids this one excludes, and no varargs
         * means it excludes nothing. Callers list exclusions on both sides, e.g. 4F names 4G and
         * 4H, and each of those names 4F.
         */
        Rows row(String label, String text, String suggested, double defaultScore, double maxScore, String... incompatible) {
            rows.add(EvidenceCategoryConfig.category(label, text, suggested, defaultScore, maxScore, Arrays.asList(incompatible)));
            return this;
        }

        /**
         * Passes id and title to SectionConfig together with the rows collected so far.
         */
        SectionConfig section(String id, String title) {
            return new SectionConfig(id, title, rows);
        }
    }

    /**
     * Suggested-points text for rows worth 0 whose selection does not end the evaluation. Every
     * row that uses it has both default and maximum 0.
     */
    private static final String CONTINUE = "0 (Continue evaluation)";

    /**
     * Identical for losses and gains. 1A and 1B exclude each other, and 1B carries -0.60 as both
     * default and maximum; a negative maximum marks benign evidence.
     */
    private static SectionConfig section1() {
        return new Rows()
            .row("1A", "Contains protein-coding or other known functionally important elements", CONTINUE, 0, 0, "1B")
            .row("1B", "Does NOT contain protein-coding or any known functionally important elements", "-0.60", -0.60, -0.60, "1A")
            .section("1", "Section 1: Initial Assessment of Genomic Content");
    }

    /**
     * Three mutually exclusive gene-count bands worth 0, 0.45 and 0.90. Only the band limits
     * differ between the tables.
     */
    private static SectionConfig section3(boolean loss) {
        String kind = loss ? "loss" : "gain";
        Rows rows = new Rows();
        // Loss bands: a loss with 30 genes falls in 3B (25-34) and scores 0.45, whereas a gain
        // with 30 genes falls in 3A and scores 0.
        if (loss) {
            rows.row("3A", "0-24 genes", "0", 0, 0, "3B", "3C")
                .row("3B", "25-34 genes", "0.45", 0.45, 0.45, "3A", "3C")
                .row("3C", "35+ genes", "0.90", 0.90, 0.90, "3A", "3B");
        } else {
            rows.row("3A", "0-34 genes", "0", 0, 0, "3B", "3C")
                .row("3B", "35-49 genes", "0.45", 0.45, 0.45, "3A", "3C")
                .row("3C", "50 or more genes", "0.90", 0.90, 0.90, "3A", "3B");
        }
        return rows.section("3", "Section 3: Evaluation of Gene Number (Number of protein-coding RefSeq genes wholly or "
            + "partially included in the copy-number " + kind + ")");
    }

    /**
     * Rows and points are the same for both tables. Only the section title and the proband lead-in
     * text depend on loss.
     */
    private static SectionConfig section4(boolean loss) {
        String kind = loss ? "copy-number loss" : "copy-number gain";
        String proband = loss
            ? "Reported proband (from literature, public databases, or internal lab data) has either: a complete deletion "
              + "of or a loss-of-function (LOF) variant within gene encompassed by the observed copy-number loss OR an "
              + "overlapping copy-number loss similar in genomic content to the observed copy-number loss AND..."
            : "Reported proband (from literature, public databases, or internal lab data) has either: complete "
              + "duplication of one or more genes within the observed copy-number gain OR an overlapping copy-number "
              + "gain similar in genomic content to the observed copy-number gain AND...";
        // Where default and maximum differ, the default matches the suggested per-case points and
        // the maximum caps the category's total; e.g. 4A starts at 0.45 and may reach 0.90.
        // Negative maxima such as 4D's -0.30 give a range of -0.30 to 0. Only 4F, 4G and 4H
        // exclude one another; the other rows can be combined.
        return new Rows()
            .header("", "Individual case evidence - de novo occurrences")
            .header("", proband)
            .row("4A", "...the reported phenotype is highly specific and relatively unique to the gene or genomic region",
                "Confirmed de novo: 0.45 points each; Assumed de novo: 0.30 points each (Range: 0.15 to 0.45)", 0.45, 0.90)
            .row("4B", "...the reported phenotype is consistent with the gene/genomic region, is highly specific, but not "
                + "necessarily unique to the gene/genomic region",
                "Confirmed de novo: 0.30 points each; Assumed de novo: 0.15 points each (Range: 0 to 0.45)", 0.30, 0.90)
            .row("4C", "...the reported phenotype is consistent with the gene/genomic region, but not highly specific and/or "
                + "with high genetic heterogeneity",
                "Confirmed de novo: 0.15 points each; Assumed de novo: 0.10 points each (Range: 0 to 0.30)", 0.15, 0.90)
            .header("", "Individual case evidence - inconsistent phenotype")
            .row("4D", "...the reported phenotype is NOT consistent with what is expected for the gene/genomic region or "
                + "not consistent in general", "0 points each (Range: 0 to -0.30)", 0, -0.30)
            .header("", "Individual case evidence - unknown inheritance")
            .row("4E", "Reported proband has a highly specific phenotype consistent with the gene/genomic region, but the "
                + "inheritance of the variant is unknown", "0.10 points each (Range: 0 to 0.15)", 0.10, 0.30)
            .header("", "Individual case evidence - segregation among similarly affected family members")
            .row("4F", "3-4 observed segregations", "0.15", 0.15, 0.45, "4G", "4H")
            .row("4G", "5-6 observed segregations", "0.30", 0.30, 0.45, "4F", "4H")
            .row("4H", "7 or more observed segregations", "0.45", 0.45, 0.45, "4F", "4G")
            .header("", "Individual case evidence - nonsegregations")
            .row("4I", "Variant is NOT found in another individual in the proband's family AFFECTED with a consistent, "
                + "specific, well-defined phenotype (no known phenocopies)",
                "-0.45 points per family (Range: 0 to -0.45)", -0.45, -0.90)
            .row("4J", "Variant IS found in another individual in the proband's family UNAFFECTED with the specific, "
                + "well-defined phenotype observed in the proband", "-0.30 points per family (Range: 0 to -0.30)", -0.30, -0.90)
            .row("4K", "Variant IS found in another individual in the proband's family UNAFFECTED with the nonspecific "
                + "phenotype observed in the proband", "-0.15 points per family (Range: 0 to -0.15)", -0.15, -0.30)
            .header("", "Case-control and population evidence")
            .row("4L", "Statistically significant increase amongst observations in cases (with a consistent, specific, "
                + "well-defined phenotype) compared with controls", "0.45 per study (Range: 0 to 0.45 per study)", 0.45, 0.45)
            .row("4M", "Statistically significant increase amongst observations in cases (without a consistent, "
                + "nonspecific phenotype OR unknown phenotype) compared with controls",
                "0.30 per study (Range: 0 to 0.30 per study)", 0.30, 0.45)
            .row("4N", "No statistically significant difference between observations in cases and controls",
                "-0.90 (per study) (Range: 0 to -0.90 per study)", -0.90, -0.90)
            .row("4O", "Overlap with common population variation", "-1.00 (Range: 0 to -1.00)", -1.00, -1.00)
            .section("4", "Section 4: Detailed Evaluation of Genomic Content Using Published Literature, Public Databases, "
                + "and/or Internal Lab Data (" + kind + ")");
    }

    /**
     * As in section 4, loss changes only the header wording. 5F, 5G and 5H form the only exclusive
     * group, so the other inheritance rows can be selected together.
     */
    private static SectionConfig section5(boolean loss) {
        String kind = loss ? "copy-number loss" : "copy-number gain";
        return new Rows()
            .header("", "Observed " + kind + " is DE NOVO")
            .row("5A", "Use appropriate category from de novo scoring section in section 4",
                "Use the de novo scoring categories from section 4 (4A-4D) to determine score (Range: 0 to 0.45)", 0.45, 0.45)
            .header("", "Observed " + kind + " is INHERITED")
            .row("5B", "Patient with specific, well-defined phenotype and no family history. CNV is inherited from an "
                + "apparently unaffected parent", "-0.30 (Range: 0 to -0.45)", -0.30, -0.45)
            .row("5C", "Patient with nonspecific phenotype and no family history. CNV is inherited from an apparently "
                + "unaffected parent", "-0.15 (Range: 0 to -0.30)", -0.15, -0.30)
            .row("5D", "CNV segregates with a consistent phenotype observed in the patient's family",
                "Use segregation scoring from section 4 to determine score (Range: 0 to 0.45)", 0.15, 0.45)
            .header("", "Observed " + kind + " - nonsegregations")
            .row("5E", "Use appropriate category from nonsegregation section in section 4",
                "Use the nonsegregation scoring categories from section 4 (4I-4K) to determine score (Range: 0 to -0.45)",
                -0.15, -0.45)
            .header("", "Other")
            .row("5F", "Inheritance information is unavailable or uninformative", "0", 0, 0, "5G", "5H")
            .row("5G", "Inheritance information is unavailable or uninformative. The patient phenotype is nonspecific, but "
                + "is consistent with what has been described in similar cases", "0.10 (Range: 0 to 0.15)", 0.10, 0.15, "5F", "5H")
            .row("5H", "Inheritance information is unavailable or uninformative. The patient phenotype is highly specific "
                + "and consistent with what has been described in similar cases", "0.30 (Range: 0 to 0.30)", 0.30, 0.30, "5F", "5G")
            .section("5", "Section 5: Evaluation of Inheritance Pattern/Family History for Patient Being Studied");
    }

    /**
     * Loss table; its section 2 is built inline because those rows exist only here.
     */
    private static List<SectionConfig> lossSections() {
        // Labelled headers 2C and 2D group the sub-rows 2C-1/2C-2 and 2D-1 to 2D-4, and each group
        // is mutually exclusive. 2E has default 0 and maximum 0.90, leaving its points to be
        // chosen within that range.
        SectionConfig section2 = new Rows()
            .header("", "Overlap with ESTABLISHED HI genes or genomic regions and consideration of reason for referral")
            .row("2A", "Complete overlap of an established HI gene/genomic region", "1.00", 1.00, 1.00)
            .row("2B", "Partial overlap of an established HI genomic region. The observed CNV does NOT contain the known "
                + "causative gene or critical region for this established HI genomic region OR unclear if known causative "
                + "gene or critical region is affected OR no specific causative gene or critical region has been "
                + "established for this HI genomic region", CONTINUE, 0, 0)
            .header("2C", "Partial overlap with the 5' end of an established HI gene (3' end of the gene not involved)...")
            .row("2C-1", "...and coding sequence is involved", "0.90 (Range: 0.45 to 1.00)", 0.90, 1.00, "2C-2")
            .row("2C-2", "...and only the 5' UTR is involved", "0 (Range: 0 to 0.45)", 0, 0.45, "2C-1")
            .header("2D", "Partial overlap with the 3' end of an established HI gene (5' end of the gene not involved)...")
            .row("2D-1", "...and only the 3' untranslated region is involved", CONTINUE, 0, 0, "2D-2", "2D-3", "2D-4")
            .row("2D-2", "...and only the last exon is involved. Other established pathogenic variants have been reported "
                + "in this exon", "0.90 (Range: 0.45 to 0.90)", 0.90, 0.90, "2D-1", "2D-3", "2D-4")
            .row("2D-3", "...and only the last exon is involved. No other established pathogenic variants have been "
                + "reported in this exon", "0.30 (Range: 0 to 0.45)", 0.30, 0.45, "2D-1", "2D-2", "2D-4")
            .row("2D-4", "...and it includes other exons in addition to the last exon. Nonsense-mediated decay is expected "
                + "to occur", "0.90 (Range: 0.45 to 1.00)", 0.90, 1.00, "2D-1", "2D-2", "2D-3")
            .row("2E", "Both breakpoints are within the same gene (gene-level sequence variant)",
                "See ClinGen SVI working group PVS1 specifications: PVS1 = 0.90 (Range: 0.45 to 0.90); PVS1_Strong = 0.45 "
                + "(Range: 0.30 to 0.90); PVS1_Moderate or PM4 (in-frame indels) = 0.30 (Range: 0.15 to 0.45); "
                + "PVS1_Supporting = 0.15 (Range: 0 to 0.30); N/A = 0", 0, 0.90)
            .header("", "Overlap with ESTABLISHED benign genes or genomic regions")
            .row("2F", "Completely contained within an established benign CNV region", "-1.00", -1.00, -1.00, "2G")
            .row("2G", "Overlaps an established benign CNV, but includes additional genomic material", CONTINUE, 0, 0, "2F")
            .header("", "Haploinsufficiency predictors")
            .row("2H", "Two or more HI predictors suggest that AT LEAST ONE gene in the interval is haploinsufficient (HI)",
                "0.15", 0.15, 0.15)
            .section("2", "Section 2: Overlap with Established/Predicted HI or Established Benign Genes/Genomic Regions "
                + "(Skip to section 3 if your copy-number loss DOES NOT overlap these types of genes/regions)");
        // Sections come out in the order 1 to 5, which is also the order getEvidenceCategory
        // searches.
        return Arrays.asList(section1(), section2, section3(true), section4(true), section5(true));
    }

    /**
     * Gain table. Its section 2 has more rows and its own ids, so the same id can mean a different
     * category than in the loss table; e.g. 2C is a header in the loss table but a -1.00 category
     * here.
     */
    private static List<SectionConfig> gainSections() {
        // Rows 2C to 2G all exclude one another, and 2J and 2K form a second exclusive pair. The
        // other rows exclude nothing.
        SectionConfig section2 = new Rows()
            .header("", "Overlap with ESTABLISHED triplosensitive (TS) genes or genomic regions")
            .row("2A", "Complete overlap; the TS gene or minimal critical region is fully contained within the observed "
                + "copy-number gain", "1.00", 1.00, 1.00)
            .row("2B", "Partial overlap of an established TS region. The observed CNV does NOT contain the known causative "
                + "gene or critical region for this established TS genomic region OR unclear if the known causative gene or "
                + "critical region is affected OR no specific causative gene or critical region has been established for "
                + "this TS genomic region", CONTINUE, 0, 0)
            .header("", "Overlap with ESTABLISHED benign copy-number gain genomic region(s)")
            .row("2C", "Identical in gene content to the established benign copy-number gain", "-1.00", -1.00, -1.00,
                "2D", "2E", "2F", "2G")
            .row("2D", "Smaller than established benign copy-number gain, breakpoint(s) does not interrupt protein-coding "
                + "genes", "-1.00", -1.00, -1.00, "2C", "2E", "2F", "2G")
            .row("2E", "Smaller than established benign copy-number gain, breakpoint(s) potentially interrupts "
                + "protein-coding gene", CONTINUE, 0, 0, "2C", "2D", "2F", "2G")
            .row("2F", "Larger than known benign copy-number gain, does not include additional protein-coding genes",
                "-0.90 (Range: 0 to -1.00)", -0.90, -1.00, "2C", "2D", "2E", "2G")
            .row("2G", "Overlaps a benign copy-number gain but includes additional genomic material", CONTINUE, 0, 0,
                "2C", "2D", "2E", "2F")
            .header("", "Overlap with ESTABLISHED haploinsufficient (HI) gene(s)")
            .row("2H", "HI gene fully contained within observed copy-number gain", CONTINUE, 0, 0)
            .header("", "Breakpoint(s) within ESTABLISHED HI genes")
            .row("2I", "Both breakpoints are within the same gene (gene-level sequence variant, possibly resulting in "
                + "loss of function (LOF))", "See categories 2C-2E in the copy-number loss table (Range: 0 to 0.90)", 0, 0.90)
            .row("2J", "One breakpoint is within an established HI gene, patient's phenotype is either inconsistent with "
                + "what is expected for LOF of that gene OR unknown", CONTINUE, 0, 0, "2K")
            .row("2K", "One breakpoint is within an established HI gene, patient's phenotype is highly specific and "
                + "consistent with what is expected for LOF of that gene", "0.45", 0.45, 0.45, "2J")
            .header("", "Breakpoints within other gene(s)")
            .row("2L", "One or both breakpoints are within gene(s) of no established clinical significance", CONTINUE, 0, 0)
            .section("2", "Section 2: Overlap with Established Triplosensitive (TS), Haploinsufficient (HI), or Benign "
                + "Genes or Genomic Regions (Skip to section 3 if the copy-number gain does not overlap these types of "
                + "genes/regions)");
        // Same section order as the loss table; section 1 is rebuilt here rather than shared.
        return Arrays.asList(section1(), section2, section3(false), section4(false), section5(false));
    }
}
