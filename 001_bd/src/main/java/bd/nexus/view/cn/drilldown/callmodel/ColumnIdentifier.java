/*
 * Lists the drilldown table's columns, each with the header text it shows and the value class its
 * cells hold. A static map turns header text back into a constant. Fixed arrays group the columns
 * by category (basic, inheritance, region, copy number, SNP, structural variant, sequence
 * variant), and parallel name arrays give the headers of each group in the same order.
 * mapToNewName turns a few older header strings into their current ones.
 */
package bd.nexus.view.cn.drilldown.callmodel;

import bd.dbentities.io.iae.gson.IAESample;
import bd.nexus.view.cn.drilldown.SeqVarInSilicoCellRenderer;
import bd.nexus.view.cn.drilldown.SeqVarPopupCellRenderer;
import bd.nexus.view.cn.drilldown.parentalanalysis.ParentOfOrigin;
import bd.nexus.view.cn.drilldown.seqvar.SeqVarConsequenceCellRenderer;
import bd.nexus.view.sv.callmodel.SvZygosity;

import java.util.HashMap;
import java.util.Optional;

import legacy.bd.cgh.ChromosomeRegion;

/**
 * Each constant pairs the header text with the class of the values shown in that column.
 */
public enum ColumnIdentifier {
  MARK_EVENT("Select", Boolean.class),
  SAMPLE("Sample", String.class),
  EVNT("Event", String.class),
  CLASSIFICATION("Classification", String.class),
  ACMG_INTERPRETATION("ACMG Interpretation", String.class),
  AUDIT_LOG("Audit Log", String.class),
  NOTES("Notes", String.class),
  VARIANT_INTERPRETATION("Variant Interpretation", String.class),
  RELEVANT_GENES("Relevant Genes", String.class),
  PRECLASSIFICATION("Pre-Classification Comments", String.class),
  CALL_REG("Chromosome Region", ChromosomeRegion.class),
  CYTO("Cytoband", SampleCallModel.DisplayRegion.class),
  LEN("Length", Long.class),
  MIN_SIZE("Min Length", Integer.class),
  MIN_REGION("Min Region", ChromosomeRegion.class),
  MAX_SIZE("Max Length", Integer.class),
  MAX_REGION("Max Region", ChromosomeRegion.class),
  BAF_SEGMENT_VALUE("BAF Segment Value", Double.class),
  PCT_HETERO("% Heterozygous", Double.class),
  BP_GENES("B/P Genes", String[].class),
  CALL_PVALUE("Call PValue", Double.class),
  NO_OF_PROBES("No of Probes", Integer.class),
  PROBE_MEDIAN("Probe Median", Double.class),
  ABER_CELL_FRACTION("Aberrant Cell Fraction %", Double.class),
  COPY_NUMBER("Estimated Copy Number", Double.class),
  MOSAIC("Mosaic", MosaicCallValue.class),
  CONFIDENCE_SCORE("Event Significance", LowProbFormatVal.class),
  PRCNT_CNV_OVERLAP("% of DGV Overlap", Double.class),
  CNV_SIMILARITY("DGV Score", Double.class),
  CNV_SIMILARITY_EXPLAIN("DGV Score Comment", String.class),
  ISCN_NOMENCLATURE("ISCN Nomenclature", SampleCallModel.DisplayCompositeRegion.class),
  PARENT_OF_ORIGIN("Parent of Origin", ParentOfOrigin.class),
  INHERITANCE_COMMENTS("Inheritance Comments", String.class),
  SIMILAR_CASES("Similar Previous Cases", Integer.class),
  SV_FILTER_LABEL("Filter Label", String.class),
  SV_QUALITY("Quality", Double.class),
  SV_READ_FRACTION("Variant Read Fraction (%)", Double.class),
  SV_TOTAL_DEPTH("Total Depth", Integer.class),
  SV_ALLELE_DEPTH("Allele Depth", Integer.class),
  SV_GENOTYPE("Genotype", IAESample.Zygosity.class),
  SV_ANCESTRAL_ALLELE("Ancestral Allele", String.class),
  SV_REF_ALLELE("Ref Allele", String.class),
  SV_ALT_ALLELE("Alt Allele", String.class),
  SV_PHYLOP_SCORE("PhyloP Score", Double.class),
  SV_DBSNP("dbSNP", String[].class),
  SV_GMAF("GMAF %", Double.class),
  SV_CLINVAR("ClinVar", SeqVarPopupCellRenderer.CellValue.class),
  SV_COSMIC("COSMIC", SeqVarPopupCellRenderer.CellValue.class),
  SV_REGULATORY("Regulatory Feature", SeqVarPopupCellRenderer.CellValue.class),
  SV_ALLELE_FREQ("Pop. Allele Freq %", Double.class),
  SV_TRANSCRIPTS("Transcript Overview", SeqVarPopupCellRenderer.CellValue.class),
  SV_TRANSCRIPTS_ID("Transcript ID", String.class),
  SV_TRANSCRIPTS_HGNC("HGNC", String.class),
  SV_TRANSCRIPTS_HGVSC("HGVSc", String.class),
  SV_TRANSCRIPTS_HGVSP("HGVSp", String.class),
  SV_TRANSCRIPTS_CODONS("Codons", String.class),
  SV_TRANSCRIPTS_CONSEQUENCE("Consequence", SeqVarConsequenceCellRenderer.CellValue.class),
  SV_TRANSCRIPTS_POLYPHEN_SCORE("PolyPhen-2 Score", Double.class),
  SV_TRANSCRIPTS_POLYPHEN_PREDICTION(
      "PolyPhen-2 Prediction", SeqVarInSilicoCellRenderer.PolyPhenCellValue.class),
  SV_TRANSCRIPTS_SIFT_SCORE("SIFT Score", Double.class),
  SV_TRANSCRIPTS_SIFT_PREDICTION("SIFT Prediction", SeqVarInSilicoCellRenderer.SIFTCellValue.class),
  SV_TRANSCRIPTS_PROTEIN_ID("Protein ID", String.class),
  SV_TRANSCRIPTS_AMINO_ACIDS("Amino Acids", String.class),
  SV_TRANSCRIPTS_PROTEIN_POSITION("Protein Position", String.class),
  SV_TRANSCRIPTS_CDS_POSITION("CDS Position", String.class),
  SV_TRANSCRIPTS_CDNA_POSITION("cDNA Position", String.class),
  SV_TRANSCRIPTS_EXONS("Exons", String.class),
  SV_INSILICO_MUT_ASSESSOR(
      "Mutation Assessor", SeqVarInSilicoCellRenderer.MutAssessorCellValue.class),
  SV_INSILICO_METASVM("MetaSVM", SeqVarInSilicoCellRenderer.MutAssessorCellValue.class),
  SV_INSILICO_METALR("MetaLR", SeqVarInSilicoCellRenderer.MetaLRCellValue.class),
  SV_INSILICO_FATHMM_PREDICTION("FATHMM Prediction", SeqVarPopupCellRenderer.CellValue.class),
  SV_INSILICO_FATHMM_SCORE("FATHMM Score", Double.class),
  GENES("Genes", String.class),
  GENE_COUNT("Gene Count", Integer.class),
  TUSCAN_TOTAL_CN("TuScan Total Copy Number", String.class),
  PHENOTYPES("Phenotypes", String.class),
  SAP_SCORE("SAP Score", Double.class),
  SAP_COMMENT("SAP Comment", String.class),
  VCF_FILTER_VALUES("VCF filter values", String.class),
  FUSION_JUNCTION_1("Fusion Junction 1", SampleCallModel.DisplayRegion.class),
  FUSION_JUNCTION_2("Fusion Junction 2", SampleCallModel.DisplayRegion.class),
  SV_EVENT_QUALITY("SV Quality", Double.class),
  SV_MOLECULE_COUNT("Molecule Count", Integer.class),
  PERCENT_IN_OGM_CONTROL_DATABASE("% in OGM Control DB", Double.class),
  SV_VAF("SV VAF", Double.class),
  SV_ZYGOSITY("Zygosity", SvZygosity.class);

  /**
   * Header text, separate from Enum.name(). For example, SV_READ_FRACTION.name here is "Variant
   * Read Fraction (%)".
   */
  private final String name;
  /**
   * Raw Class of the cell values, returned unchanged by getColumnClass.
   */
  private final Class columnClass;

  private ColumnIdentifier(String name, Class columnClass) {
    this.name = name;
    this.columnClass = columnClass;
  }

  public String getName() {
    return name;
  }

  public Class getColumnClass() {
    return columnClass;
  }

  /**
   * Keyed by header text and filled once in the static block below, after all constants exist. If
   * two constants shared a header, put would leave the one declared later.
   */
  private static final HashMap<String, ColumnIdentifier> nameToColumnIdentifierMap;

  static {
    nameToColumnIdentifierMap = new HashMap<>();
    for (ColumnIdentifier c : values()) {
      nameToColumnIdentifierMap.put(c.getName(), c);
    }
  }

  /**
   * Looks up header text exactly. An unknown or null name gives an empty Optional. For example,
   * "Length" gives LEN, while the older "DGV Similarity" is not a key until mapToNewName turns it
   * into "DGV Score".
   */
  public static Optional<ColumnIdentifier> getColumnIdentifierFromName(String columnName) {
    return Optional.ofNullable(nameToColumnIdentifierMap.get(columnName));
  }

  /**
   * Basic columns, in the order listed here. The name array built from it keeps the same order.
   */
  public static final ColumnIdentifier[] basicColumnIdentifiers =
      new ColumnIdentifier[] {
        ColumnIdentifier.MARK_EVENT,
        ColumnIdentifier.SAMPLE,
        ColumnIdentifier.EVNT,
        ColumnIdentifier.CLASSIFICATION,
        ColumnIdentifier.PRECLASSIFICATION,
        ColumnIdentifier.AUDIT_LOG,
        ColumnIdentifier.NOTES,
        ColumnIdentifier.VARIANT_INTERPRETATION,
        ColumnIdentifier.RELEVANT_GENES,
        ColumnIdentifier.PRECLASSIFICATION,
        ColumnIdentifier.CALL_REG,
        ColumnIdentifier.CYTO,
        ColumnIdentifier.LEN,
        ColumnIdentifier.GENES,
        ColumnIdentifier.GENE_COUNT,
        ColumnIdentifier.PHENOTYPES,
        ColumnIdentifier.SAP_SCORE,
        ColumnIdentifier.SAP_COMMENT,
        ColumnIdentifier.ISCN_NOMENCLATURE,
        ColumnIdentifier.SIMILAR_CASES
      };

  /**
   * Inheritance columns: parent of origin and its comments.
   */
  public static final ColumnIdentifier[] inheritanceColumnIdentifiers =
      new ColumnIdentifier[] {ColumnIdentifier.PARENT_OF_ORIGIN, ColumnIdentifier.INHERITANCE_COMMENTS};

  /**
   * Columns describing region extent, probe support, mosaicism and DGV overlap.
   */
  public static final ColumnIdentifier[] regionColumnIdentifiers =
      new ColumnIdentifier[] {
        ColumnIdentifier.MIN_SIZE,
        ColumnIdentifier.MIN_REGION,
        ColumnIdentifier.MAX_SIZE,
        ColumnIdentifier.MAX_REGION,
        ColumnIdentifier.PCT_HETERO,
        ColumnIdentifier.BP_GENES,
        ColumnIdentifier.NO_OF_PROBES,
        ColumnIdentifier.PROBE_MEDIAN,
        ColumnIdentifier.ABER_CELL_FRACTION,
        ColumnIdentifier.MOSAIC,
        ColumnIdentifier.PRCNT_CNV_OVERLAP,
        ColumnIdentifier.CNV_SIMILARITY,
        ColumnIdentifier.CNV_SIMILARITY_EXPLAIN
      };

  /**
   * Copy-number columns. VCF_FILTER_VALUES also appears in svColumnIdentifiers.
   */
  public static final ColumnIdentifier[] cnColumnIdentifiers =
      new ColumnIdentifier[] {
        ColumnIdentifier.CALL_PVALUE,
        ColumnIdentifier.COPY_NUMBER,
        ColumnIdentifier.CONFIDENCE_SCORE,
        ColumnIdentifier.ACMG_INTERPRETATION,
        ColumnIdentifier.VCF_FILTER_VALUES
      };

  /**
   * The only SNP-specific column is the BAF segment value.
   */
  public static final ColumnIdentifier[] snpColumnIdentifiers =
      new ColumnIdentifier[] {ColumnIdentifier.BAF_SEGMENT_VALUE};

  /**
   * Structural-variant columns: fusion junctions, quality, molecule count, control-database
   * frequency, VAF and zygosity.
   */
  public static final ColumnIdentifier[] svColumnIdentifiers =
      new ColumnIdentifier[] {
        ColumnIdentifier.FUSION_JUNCTION_1,
        ColumnIdentifier.FUSION_JUNCTION_2,
        ColumnIdentifier.SV_EVENT_QUALITY,
        ColumnIdentifier.VCF_FILTER_VALUES,
        ColumnIdentifier.SV_MOLECULE_COUNT,
        ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE,
        ColumnIdentifier.SV_VAF,
        ColumnIdentifier.SV_ZYGOSITY
      };

  /**
   * Sequence-variant columns covering read support, alleles, population and database annotations,
   * per-transcript fields and in-silico predictions.
   */
  public static final ColumnIdentifier[] seqVarColumnIdentifiers =
      new ColumnIdentifier[] {
        ColumnIdentifier.SV_FILTER_LABEL,
        ColumnIdentifier.SV_QUALITY,
        ColumnIdentifier.SV_READ_FRACTION,
        ColumnIdentifier.SV_TOTAL_DEPTH,
        ColumnIdentifier.SV_ALLELE_DEPTH,
        ColumnIdentifier.SV_GENOTYPE,
        ColumnIdentifier.SV_ANCESTRAL_ALLELE,
        ColumnIdentifier.SV_REF_ALLELE,
        ColumnIdentifier.SV_ALT_ALLELE,
        ColumnIdentifier.SV_PHYLOP_SCORE,
        ColumnIdentifier.SV_DBSNP,
        ColumnIdentifier.SV_GMAF,
        ColumnIdentifier.SV_TRANSCRIPTS,
        ColumnIdentifier.SV_CLINVAR,
        ColumnIdentifier.SV_COSMIC,
        ColumnIdentifier.SV_REGULATORY,
        ColumnIdentifier.SV_ALLELE_FREQ,
        ColumnIdentifier.SV_TRANSCRIPTS_ID,
        ColumnIdentifier.SV_TRANSCRIPTS_HGNC,
        ColumnIdentifier.SV_TRANSCRIPTS_HGVSC,
        ColumnIdentifier.SV_TRANSCRIPTS_HGVSP,
        ColumnIdentifier.SV_TRANSCRIPTS_CODONS,
        ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE,
        ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_SCORE,
        ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION,
        ColumnIdentifier.SV_TRANSCRIPTS_SIFT_SCORE,
        ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION,
        ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID,
        ColumnIdentifier.SV_TRANSCRIPTS_AMINO_ACIDS,
        ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION,
        ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION,
        ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION,
        ColumnIdentifier.SV_TRANSCRIPTS_EXONS,
        ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR,
        ColumnIdentifier.SV_INSILICO_METASVM,
        ColumnIdentifier.SV_INSILICO_METALR,
        ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION,
        ColumnIdentifier.SV_INSILICO_FATHMM_SCORE
      };

  /**
   * Static initializers run in textual order, so these must stay below the identifier arrays they
   * read. Moved above them, they would see null arrays during class initialization.
   */
  static final String[] basicColumnNames = columnIdentifiersToNames(basicColumnIdentifiers);
  static final String[] inheritanceColumnNames =
      columnIdentifiersToNames(inheritanceColumnIdentifiers);
  static final String[] regionColumnNames = columnIdentifiersToNames(regionColumnIdentifiers);
  static final String[] cnColumnNames = columnIdentifiersToNames(cnColumnIdentifiers);
  static final String[] snpColumnNames = columnIdentifiersToNames(snpColumnIdentifiers);
  static final String[] seqVarColumnNames = columnIdentifiersToNames(seqVarColumnIdentifiers);
  static final String[] svColumnNames = columnIdentifiersToNames(svColumnIdentifiers);

  /**
   * Copies the header text of each identifier into a new array at the same index.
   */
  private static String[] columnIdentifiersToNames(ColumnIdentifier[] identifiers) {
    String[] names = new String[identifiers.length];
    for (int i = 0; i < identifiers.length; i++) {
      names[i] = identifiers[i].getName();
    }
    return names;
  }

  /**
   * Older header strings that mapToNewName still accepts.
   */
  private static final String OLD_SV_VARIANT_FREQ_NAME = "Variant Freq %";
  private static final String OLD_COPY_NUMBER_NAME = "Total Copy Number";

  private static final String OLD_DGV_SIMILARITY_NAME = "DGV Similarity";
  private static final String OLD_DGV_SIMILARITY_EXPLAIN = "DGV Similarity Comment";
  private static final String OLD_PCT_IN_CONTROL_DATABASE = "% in Control Database";

  /**
   * Compares the input with each of the five older headers in turn. A match returns the current
   * header, so "Total Copy Number" returns "TuScan Total Copy Number". Any other string, and null,
   * is returned unchanged.
   */
  public static String mapToNewName(String oldName) {
    if (OLD_SV_VARIANT_FREQ_NAME.equals(oldName)) {
      return ColumnIdentifier.SV_READ_FRACTION.name;
    }
    if (OLD_COPY_NUMBER_NAME.equals(oldName)) {
      return ColumnIdentifier.TUSCAN_TOTAL_CN.name;
    }
    if (OLD_DGV_SIMILARITY_NAME.equals(oldName)) {
      return ColumnIdentifier.CNV_SIMILARITY.name;
    }
    if (OLD_DGV_SIMILARITY_EXPLAIN.equals(oldName)) {
      return ColumnIdentifier.CNV_SIMILARITY_EXPLAIN.name;
    }
    if (OLD_PCT_IN_CONTROL_DATABASE.equals(oldName)) {
      return ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE.name;
    }

    return oldName;
  }
}
