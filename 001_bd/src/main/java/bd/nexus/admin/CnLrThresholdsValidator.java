/*
 * Checks the CnLrCallThresholds values stored in one OperationType against ordering and sign rules
 * and gathers every broken rule into one message. Each test helper reads values through
 * getThresholdValue and returns either a readable problem or an empty string. validate drops the
 * empty strings, prefixes the rest with "- ", and returns an empty Optional when all rules hold.
 */
package bd.nexus.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;
import java.util.stream.Collectors;

class CnLrThresholdsValidator {
	private static final String SHOULD_BE_LESS_THAN = " should be less than ";
	private static final String SHOULD_BE_GREATHER_THAN = " should be greater than ";
	private final legacy.bd.nexcommon.settings.OperationType selectedOperationType;

	CnLrThresholdsValidator(legacy.bd.nexcommon.settings.OperationType selectedOperationType) {
		this.selectedOperationType = selectedOperationType;
	}

	/**
	 * Arrays.asList gives a fixed-size list, so the first group is copied into an ArrayList before
	 * the second is added. If GAIN is 0.3 and HIGH_GAIN is 0.2, the result is "Threshold values
	 * are inconsistent:" followed by one line naming GAIN as needing to be less than HIGH_GAIN.
	 */
	Optional<String> validate() {
		ArrayList<String> problems = new ArrayList<>(
			Arrays.asList(
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.BIG_LOSS, legacy.bd.nexus.settings.CnLrCallThresholds.LOSS),
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.BIG_LOSS, legacy.bd.nexus.settings.CnLrCallThresholds.TWO_TWO_THRESH),
				testNegative(legacy.bd.nexus.settings.CnLrCallThresholds.LOSS),
				testNegative(legacy.bd.nexus.settings.CnLrCallThresholds.TWO_TWO_THRESH),
				testPositive(legacy.bd.nexus.settings.CnLrCallThresholds.GAIN),
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.GAIN, legacy.bd.nexus.settings.CnLrCallThresholds.HIGH_GAIN)
			)
		);
		problems.addAll(
			Arrays.asList(
				testNegative(legacy.bd.nexus.settings.CnLrCallThresholds.MALE_SEX_CHR_BIG_LOSS),
				testPositive(legacy.bd.nexus.settings.CnLrCallThresholds.ONE_ONE_THRESH),
				testPositive(legacy.bd.nexus.settings.CnLrCallThresholds.TWO_ONE_THRESH),
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.ONE_ONE_THRESH, legacy.bd.nexus.settings.CnLrCallThresholds.THREE_ONE_GAIN),
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.TWO_ONE_THRESH, legacy.bd.nexus.settings.CnLrCallThresholds.THREE_ONE_GAIN),
				testLess(legacy.bd.nexus.settings.CnLrCallThresholds.THREE_ONE_GAIN, legacy.bd.nexus.settings.CnLrCallThresholds.FOUR_ONE_GAIN)
			)
		);
		String failures = problems.stream().filter(s -> !s.isEmpty()).map(s -> "- " + s).collect(Collectors.joining("\n"));
		if (failures.isEmpty()) return Optional.empty();
		else return Optional.of("Threshold values are inconsistent:\n" + failures);
	}

	/**
	 * Values are looked up by the threshold's name and must be Double or null; any other type
	 * fails the cast.
	 */
	private Double getThresholdValue(legacy.bd.nexus.settings.CnLrCallThresholds threshold) {
		return (Double) selectedOperationType.valueOf(threshold.name);
	}

	private String testLess(legacy.bd.nexus.settings.CnLrCallThresholds first, legacy.bd.nexus.settings.CnLrCallThresholds second) {
		Double firstValue = getThresholdValue(first);
		Double secondValue = getThresholdValue(second);
		// A missing value on either side skips the rule, and equal values count as a failure.
		if (firstValue != null && secondValue != null && firstValue >= secondValue) return first.displayName + SHOULD_BE_LESS_THAN + second.displayName;
		else return "";
	}

	private String testNegative(legacy.bd.nexus.settings.CnLrCallThresholds threshold) {
		Double value = getThresholdValue(threshold);
		// Zero fails here too, giving a message that ends in "should be less than 0.0".
		if (value != null && value >= 0) return threshold.displayName + SHOULD_BE_LESS_THAN + 0.0;
		else return "";
	}

	private String testPositive(legacy.bd.nexus.settings.CnLrCallThresholds threshold) {
		Double value = getThresholdValue(threshold);
		if (value != null && value <= 0) return threshold.displayName + SHOULD_BE_GREATHER_THAN + 0.0;
		else return "";
	}
}
