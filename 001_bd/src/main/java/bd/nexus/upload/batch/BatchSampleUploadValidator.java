/*
 * Checks one batch-upload row, given as a map from column name to value, and returns every problem
 * found joined by newlines, or an empty string when the row is acceptable. The phenotype check
 * runs only when the phenotype column is non-blank. It then needs a sample type name that resolves
 * to a loaded sample type, and every parsed phenotype id must be found through the HPO accessor.
 * The two cancer-type columns are each checked against a key map supplied at construction.
 */
package bd.nexus.upload.batch;

import bd.common.util.StringUtil;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;
import bd.nexus.hpo.HPO;
import bd.nexus.hpo.HPOAccessor;

import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

class BatchSampleUploadValidator {
	private final Map<String, String> oncoTreeKeys;
	private final Map<String, String> whoTreeKeys;
	private final HPOAccessor hpoAccessor;

	BatchSampleUploadValidator(Map<String, String> oncoTreeKeys, Map<String, String> whoTreeKeys,
			HPOAccessor hpoAccessor) {
		this.oncoTreeKeys = oncoTreeKeys;
		this.whoTreeKeys = whoTreeKeys;
		this.hpoAccessor = hpoAccessor;
	}

	String validateRowValues(Map<String, String> rowValues) {
		final String phenotypeProblem = validatePhenotypes(rowValues);
		final String oncoProblem = validateOncoCancerType(rowValues);
		final String whoProblem = validateWhoCancerType(rowValues);
		// Each check returns "" when it passes, so the filter keeps only real problems; if only
		// the Onco check fails, the result is that single message with no newline.
		return Stream.of(phenotypeProblem, oncoProblem, whoProblem).filter((s) -> !s.isEmpty())
				.collect(Collectors.joining("\n"));
	}

	private String validatePhenotypes(Map<String, String> rowValues) {
		String problem = "";
		String phenotypes = rowValues.get(Sample.PHENOTYPES());
		if (phenotypes != null && ! phenotypes.trim().isEmpty()) {
			String sampleTypeName = rowValues.get("Sample Type");
			if (sampleTypeName != null && !sampleTypeName.trim().isEmpty()) {
				// An unknown sample type name gives null here, which is reported as an invalid
				// sample type instead of checking phenotypes.
				SampleTypeModel sampleTypeModel = SampleTypeModel.getLoadedSampleType(sampleTypeName);
				if (sampleTypeModel == null) {
					problem = "Invalid sample type: " + sampleTypeName;
				} else {
					HashSet<String> unrecognizedPrenotypes = new HashSet<>();
					// Only the keys of the parsed map, the phenotype ids, are checked; the integer
					// values are ignored.
					for (Map.Entry<String, Integer> phenotypePair : HPO.parsePhenotypeExpressivityFactor(phenotypes).entrySet()) {
						if (hpoAccessor.get(phenotypePair.getKey()) == null) 
							unrecognizedPrenotypes.add(phenotypePair.getKey());	
					}
					if (!unrecognizedPrenotypes.isEmpty()){
						// The plural follows the set size; two unknown ids A and B give
						// "Unrecognized phenotypes: A, B", one gives "Unrecognized phenotype: A".
						problem = "Unrecognized phenotype" + (unrecognizedPrenotypes.size() > 1 ? "s" : "" ) + ": " + StringUtil.concatenate(unrecognizedPrenotypes, ", ");
					}
				}
			} else {
				problem = "Empty sample type name";
			}
		}
		return problem;
	}
	
	/**
	 * A missing or blank value passes; only a non-blank value that is not a key of cancerTypes
	 * fails. The lookup uses the untrimmed value, so " X" does not match a key "X".
	 */
	private String validateCancerType(Map<String,String> cancerTypes, Map<String,String> rowValues, String cancerTree, String cancerTreeTag) {
		String problem = "";
		String type = rowValues.get(cancerTree);
		if (type != null && !type.trim().isEmpty() &&
				!cancerTypes.containsKey(type)) {
			// For example, "Foo" in the Onco column gives "Foo is not recognized as a valid Cancer
			// Type(Onco).".
			problem = "" + type + " is not recognized as a valid Cancer Type(" + cancerTreeTag + ").";
		}
		return problem;
	}
	
	private String validateOncoCancerType(Map<String,String> rowValues) {
		return validateCancerType(oncoTreeKeys, rowValues, Sample.CANCER_ONCOTREE(), "Onco");
	}

	private String validateWhoCancerType(Map<String,String> rowValues) {
		return validateCancerType(whoTreeKeys, rowValues, Sample.CANCER_WHO(), "WHO");
	}
}
