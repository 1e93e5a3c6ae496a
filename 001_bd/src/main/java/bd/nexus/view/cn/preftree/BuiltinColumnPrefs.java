/*
 * Builds one ColumnPreferenceValue per built-in column from a static table of seeds, and hands
 * those same objects out to callers. The constructor walks allOptions and turns each seed's width
 * and optional flag into a fixed width and a visibility. It stores the result in allPrefValues,
 * which every getter then reads. The four public identifier arrays decide which columns
 * getBuiltinColumnPrefs returns and in what order, while getDefaultLayout uses its own fixed list.
 * Because the getters return shared instances, later setter calls on them change what every other
 * holder sees and report to the PrefTree passed at construction.
 */
package bd.nexus.view.cn.preftree;

import bd.nexus.view.cn.drilldown.callmodel.ColumnIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles lookup of column preferences for built-in columns.
 */
class BuiltinColumnPrefs {
	// default width of each built-in column and whether it is optional (hidden by default)
	private static EnumMap<ColumnIdentifier, ColPrefSeed> allOptions = new EnumMap<ColumnIdentifier, ColPrefSeed>(ColumnIdentifier.class) {{
		// Each entry pairs a width with an optional flag, and an optional column starts hidden.
		// The order of these puts has no effect on iteration, since an EnumMap always iterates in
		// the enum's declaration order.
		put(ColumnIdentifier.MARK_EVENT, new ColPrefSeed(50, true));
		put(ColumnIdentifier.SAMPLE, new ColPrefSeed(300, false));
		put(ColumnIdentifier.EVNT, new ColPrefSeed(200, false));
		put(ColumnIdentifier.CALL_REG, new ColPrefSeed(220, false));
		put(ColumnIdentifier.CYTO, new ColPrefSeed(130, false));
		put(ColumnIdentifier.LEN, new ColPrefSeed(100, false));
		put(ColumnIdentifier.CLASSIFICATION, new ColPrefSeed(150, false));
		put(ColumnIdentifier.ACMG_INTERPRETATION, new ColPrefSeed(150, true));
		put(ColumnIdentifier.AUDIT_LOG, new ColPrefSeed(450, true));
		put(ColumnIdentifier.NOTES, new ColPrefSeed(450, false));
		put(ColumnIdentifier.VARIANT_INTERPRETATION, new ColPrefSeed(450, true));
		put(ColumnIdentifier.RELEVANT_GENES, new ColPrefSeed(150, true));
		put(ColumnIdentifier.PRECLASSIFICATION, new ColPrefSeed(150, true));

		put(ColumnIdentifier.MIN_REGION, new ColPrefSeed(220, true));
		put(ColumnIdentifier.MIN_SIZE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.MAX_REGION, new ColPrefSeed(220, true));
		put(ColumnIdentifier.MAX_SIZE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.NO_OF_PROBES, new ColPrefSeed(100, true));
		put(ColumnIdentifier.PROBE_MEDIAN, new ColPrefSeed(100, true));
		put(ColumnIdentifier.ABER_CELL_FRACTION, new ColPrefSeed(100, true));
		put(ColumnIdentifier.COPY_NUMBER, new ColPrefSeed(100, true));
		put(ColumnIdentifier.MOSAIC, new ColPrefSeed(100, true));
		put(ColumnIdentifier.BAF_SEGMENT_VALUE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.PCT_HETERO, new ColPrefSeed(100, true));
		put(ColumnIdentifier.BP_GENES, new ColPrefSeed(80, true));
		put(ColumnIdentifier.CALL_PVALUE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.GENES, new ColPrefSeed(150, true));
		put(ColumnIdentifier.GENE_COUNT, new ColPrefSeed(100, true));
		put(ColumnIdentifier.PHENOTYPES, new ColPrefSeed(150, true));
		put(ColumnIdentifier.SAP_SCORE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.SAP_COMMENT, new ColPrefSeed(100, true));
		put(ColumnIdentifier.SIMILAR_CASES, new ColPrefSeed(100, true));

		put(ColumnIdentifier.PRCNT_CNV_OVERLAP, new ColPrefSeed(150, true));
		put(ColumnIdentifier.CNV_SIMILARITY, new ColPrefSeed(150, true));
		put(ColumnIdentifier.CNV_SIMILARITY_EXPLAIN, new ColPrefSeed(200, true));
		put(ColumnIdentifier.ISCN_NOMENCLATURE, new ColPrefSeed(200, true));

		put(ColumnIdentifier.PARENT_OF_ORIGIN, new ColPrefSeed(150, true));
		put(ColumnIdentifier.INHERITANCE_COMMENTS, new ColPrefSeed(150, true));

		put(ColumnIdentifier.SV_FILTER_LABEL, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_QUALITY, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_READ_FRACTION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TOTAL_DEPTH, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_ALLELE_DEPTH, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_GENOTYPE, new ColPrefSeed(100, true));
		put(ColumnIdentifier.SV_ANCESTRAL_ALLELE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_REF_ALLELE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_ALT_ALLELE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_PHYLOP_SCORE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_DBSNP, new ColPrefSeed(150, true));
		put(ColumnIdentifier.SV_GMAF, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_CLINVAR, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_REGULATORY, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_COSMIC, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_ALLELE_FREQ, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_ID, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_HGNC, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_HGVSC, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_HGVSP, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_CODONS, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_SCORE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_SIFT_SCORE, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_AMINO_ACIDS, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_TRANSCRIPTS_EXONS, new ColPrefSeed(80, true));

		put(ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_INSILICO_METASVM, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_INSILICO_METALR, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION, new ColPrefSeed(80, true));
		put(ColumnIdentifier.SV_INSILICO_FATHMM_SCORE, new ColPrefSeed(80, true));

		put(ColumnIdentifier.FUSION_JUNCTION_1, new ColPrefSeed(100, true));
		put(ColumnIdentifier.FUSION_JUNCTION_2, new ColPrefSeed(100, true));

		put(ColumnIdentifier.SV_EVENT_QUALITY, new ColPrefSeed(100, true));

		put(ColumnIdentifier.SV_MOLECULE_COUNT, new ColPrefSeed(100, true));

		put(ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE, new ColPrefSeed(100, true));
		
		put(ColumnIdentifier.SV_VAF, new ColPrefSeed(100, true));
		put(ColumnIdentifier.SV_ZYGOSITY, new ColPrefSeed(100, true));

		put(ColumnIdentifier.TUSCAN_TOTAL_CN, new ColPrefSeed(100, true));

		put(ColumnIdentifier.VCF_FILTER_VALUES, new ColPrefSeed(100, true));

		put(ColumnIdentifier.CONFIDENCE_SCORE, new ColPrefSeed(100, true));
	}};
	// Map of preference values to pass along to the views. Values in this map may be dynamically updated, as
	// the user adjusts preferences.
	private final EnumMap<ColumnIdentifier, ColumnPreferenceValue> allPrefValues = new EnumMap<ColumnIdentifier, ColumnPreferenceValue>(ColumnIdentifier.class);

	/**
	 * prefs must be non-null, because the setters called below report changes to it. Construction
	 * itself reaches prefs.markPrefChanged, for example when any seeded width other than 200 is
	 * applied or when a column is set showing.
	 */
	BuiltinColumnPrefs(PrefTree prefs) {
		for (Map.Entry<ColumnIdentifier, ColPrefSeed> entry : allOptions.entrySet()) {
			ColumnIdentifier key = entry.getKey();
			ColPrefSeed seed = entry.getValue();
			ColumnPreferenceValue prefVal = new ColumnPreferenceValue(key.getName(), prefs);
			// Visibility is the inverse of the optional flag, except that SAMPLE is forced hidden
			// even though its seed is not optional. So CYTO (130, false) ends up showing, while
			// MARK_EVENT (50, true) and SAMPLE (300, false) stay hidden. A new value starts
			// hidden, so only columns set showing report a change here.
			prefVal.setIsShowing(!seed.isOpt && key != ColumnIdentifier.SAMPLE);
			int w = seed.width;
			// Every seed in allOptions has a positive width, so each column becomes fixed width; a
			// zero or negative seed would keep the value's default width of 200. setFixedWidth
			// runs first because setWidth only reports changes on fixed-width columns. EVNT at 200
			// matches the default and reports nothing, while CYTO at 130 does.
			if (w > 0) {
				prefVal.setFixedWidth(true);
				prefVal.setWidth(w);
			}
			// Keys are the same identifiers as in allOptions, so allPrefValues ends up holding one
			// value per seeded column.
			allPrefValues.put(key, prefVal);
		}
	}

	/**
	 * These columns come first in getBuiltinColumnPrefs. Every id in the four arrays has a seed,
	 * so none of them maps to null there.
	 */
	public static final ColumnIdentifier[] coreIdentifiers = {
			ColumnIdentifier.MARK_EVENT,
			ColumnIdentifier.SAMPLE,
			ColumnIdentifier.EVNT,
			ColumnIdentifier.CALL_REG,
			ColumnIdentifier.CYTO,
			ColumnIdentifier.LEN,
			ColumnIdentifier.CLASSIFICATION,
			ColumnIdentifier.AUDIT_LOG,
			ColumnIdentifier.NOTES,
			ColumnIdentifier.VARIANT_INTERPRETATION,
			ColumnIdentifier.PRECLASSIFICATION
	};

	/**
	 * These columns follow the core ones. Their order differs in places from the puts above; for
	 * instance, INHERITANCE_COMMENTS follows SV_FILTER_LABEL here, and only this order reaches the
	 * returned map.
	 */
	public static final ColumnIdentifier[] optIdentifiers = {
			ColumnIdentifier.MIN_REGION,
			ColumnIdentifier.MIN_SIZE,
			ColumnIdentifier.MAX_REGION,
			ColumnIdentifier.MAX_SIZE,
			ColumnIdentifier.NO_OF_PROBES,
			ColumnIdentifier.PROBE_MEDIAN,
			ColumnIdentifier.ABER_CELL_FRACTION,
			ColumnIdentifier.COPY_NUMBER,
			ColumnIdentifier.MOSAIC,
			ColumnIdentifier.BAF_SEGMENT_VALUE,
			ColumnIdentifier.PCT_HETERO,
			ColumnIdentifier.BP_GENES,
			ColumnIdentifier.CALL_PVALUE,
			ColumnIdentifier.RELEVANT_GENES,
			ColumnIdentifier.GENES,
			ColumnIdentifier.GENE_COUNT,
			ColumnIdentifier.PHENOTYPES,
			ColumnIdentifier.SAP_SCORE,
			ColumnIdentifier.SAP_COMMENT,
			ColumnIdentifier.SIMILAR_CASES,

			ColumnIdentifier.PRCNT_CNV_OVERLAP,
			ColumnIdentifier.CNV_SIMILARITY,
			ColumnIdentifier.CNV_SIMILARITY_EXPLAIN,
			ColumnIdentifier.ISCN_NOMENCLATURE,

			ColumnIdentifier.PARENT_OF_ORIGIN,

			ColumnIdentifier.SV_FILTER_LABEL,
			ColumnIdentifier.INHERITANCE_COMMENTS,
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
			ColumnIdentifier.SV_CLINVAR,
			ColumnIdentifier.SV_COSMIC,
			ColumnIdentifier.SV_REGULATORY,
			ColumnIdentifier.SV_ALLELE_FREQ,

			ColumnIdentifier.FUSION_JUNCTION_1,
			ColumnIdentifier.FUSION_JUNCTION_2,

			ColumnIdentifier.SV_EVENT_QUALITY,
			ColumnIdentifier.SV_MOLECULE_COUNT,

			ColumnIdentifier.VCF_FILTER_VALUES,

			ColumnIdentifier.PERCENT_IN_OGM_CONTROL_DATABASE,

			ColumnIdentifier.SV_VAF,
			ColumnIdentifier.SV_ZYGOSITY
	};

	/**
	 * These transcript columns follow the optional ones. getBuiltinColumnPrefs reads this array
	 * and the in-silico one at call time, so it returns whatever they hold then.
	 */
	public static ColumnIdentifier[] transcriptIdentifiers= {
			ColumnIdentifier.SV_TRANSCRIPTS,
			ColumnIdentifier.SV_TRANSCRIPTS_ID,
			ColumnIdentifier.SV_TRANSCRIPTS_HGNC,
			ColumnIdentifier.SV_TRANSCRIPTS_HGVSC,
			ColumnIdentifier.SV_TRANSCRIPTS_HGVSP,
			ColumnIdentifier.SV_TRANSCRIPTS_CODONS,
			ColumnIdentifier.SV_TRANSCRIPTS_CONSEQUENCE,
			ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_ID,
			ColumnIdentifier.SV_TRANSCRIPTS_AMINO_ACIDS,
			ColumnIdentifier.SV_TRANSCRIPTS_PROTEIN_POSITION,
			ColumnIdentifier.SV_TRANSCRIPTS_CDS_POSITION,
			ColumnIdentifier.SV_TRANSCRIPTS_CDNA_POSITION,
			ColumnIdentifier.SV_TRANSCRIPTS_EXONS
	};

	/**
	 * These columns are placed last. The POLYPHEN and SIFT entries carry SV_TRANSCRIPTS_ names but
	 * are listed here, not in transcriptIdentifiers.
	 */
	public static ColumnIdentifier[] inSilicoIdentifiers = {
			ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_SCORE,
			ColumnIdentifier.SV_TRANSCRIPTS_POLYPHEN_PREDICTION,
			ColumnIdentifier.SV_TRANSCRIPTS_SIFT_SCORE,
			ColumnIdentifier.SV_TRANSCRIPTS_SIFT_PREDICTION,
			ColumnIdentifier.SV_INSILICO_FATHMM_SCORE,
			ColumnIdentifier.SV_INSILICO_FATHMM_PREDICTION,
			ColumnIdentifier.SV_INSILICO_MUT_ASSESSOR,
			ColumnIdentifier.SV_INSILICO_METASVM,
			ColumnIdentifier.SV_INSILICO_METALR
	};


	/**
	 * Returns the shared value, not a copy, so setters on it update this object; an id with no
	 * seed yields null. ACMG_INTERPRETATION, TUSCAN_TOTAL_CN and CONFIDENCE_SCORE are seeded but
	 * appear in none of the arrays, so this getter is the only way to reach them.
	 */
	public ColumnPreferenceValue getColumnPref(ColumnIdentifier id) {
		return allPrefValues.get(id);
	}

	/** Preferences of the core, optional, transcript and in-silico columns, in that order.
	 * @return the preferences keyed by column identifier
	 */
	public LinkedHashMap<ColumnIdentifier, ColumnPreferenceValue> getBuiltinColumnPrefs() {
		// A fresh list and map are built on every call, so callers may add or remove keys without
		// touching allPrefValues, though the values inside are the shared instances.
		List<ColumnIdentifier> concat = new ArrayList<ColumnIdentifier>();
		concat.addAll(Arrays.asList(coreIdentifiers));
		concat.addAll(Arrays.asList(optIdentifiers));
		concat.addAll(Arrays.asList(transcriptIdentifiers));
		concat.addAll(Arrays.asList(inSilicoIdentifiers));
		// LinkedHashMap keeps insertion order, which is what lets callers read the columns in
		// array order. If an id appeared in two arrays, put would keep its first position.
		LinkedHashMap<ColumnIdentifier, ColumnPreferenceValue> builtin
				= new LinkedHashMap<ColumnIdentifier, ColumnPreferenceValue>();
		for (ColumnIdentifier id : concat)
			builtin.put(id, allPrefValues.get(id));
		return builtin;
	}

	/**
	 * Returns eight shared values, leaving out three core columns: MARK_EVENT, SAMPLE and
	 * VARIANT_INTERPRETATION. Arrays.asList gives a fixed-size list, so add or remove throws
	 * UnsupportedOperationException, while set works.
	 */
	public List<ColumnPreferenceValue> getDefaultLayout() {
		return Arrays.asList(
				allPrefValues.get(ColumnIdentifier.EVNT),
				allPrefValues.get(ColumnIdentifier.CALL_REG),
				allPrefValues.get(ColumnIdentifier.CYTO),
				allPrefValues.get(ColumnIdentifier.LEN),
				allPrefValues.get(ColumnIdentifier.CLASSIFICATION),
				allPrefValues.get(ColumnIdentifier.AUDIT_LOG),
				allPrefValues.get(ColumnIdentifier.NOTES),
				allPrefValues.get(ColumnIdentifier.PRECLASSIFICATION));
	}


	/** Auxiliary struct for seeding the GUI with default values
	 */
	private static class ColPrefSeed {
		/**
		 * The constructor applies this width only when it is positive; isOpt set means the column
		 * starts hidden.
		 */
		int width;
		boolean isOpt;
		ColPrefSeed(int w, boolean opt) {
			width = w;
			isOpt = opt;
		}
	}
}
