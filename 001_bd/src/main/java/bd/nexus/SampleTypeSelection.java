/*
 * Tracks checkbox properties for the two test types and for every sample type, and derives from
 * them which sample type models are offered and which are selected. If any test type is checked,
 * the offered models are the loaded models of that test type; otherwise every loaded model is
 * offered. Callers must supply the sample type properties through setAllSampleTypeProps. Until
 * then the array is empty, and every query returns nothing.
 */
package bd.nexus;

import bd.dbentities.SampleTestType;
import bd.nexus.admin.SampleTypeModel;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

class SampleTypeSelection {
	private final List<NamedProperty<Boolean>> testTypeProps;
	/**
	 * Holds one property per sample type, each named with a sample type label. Models are looked
	 * up from these names, and a name with no loaded model is skipped.
	 */
	private NamedProperty<Boolean>[] allSampleTypeProps = new NamedProperty[0]; 

	SampleTypeSelection() {
		EnumSet<SampleTestType> testTypes = EnumSet.of(SampleTestType.CONSTITUTIONAL, SampleTestType.ONCOLOGY);
		// Creates one unchecked property per test type, named by the test type's string value.
		testTypeProps = testTypes.stream().map((SampleTestType testType) -> new NamedProperty<>(testType.stringValue, false)).collect(Collectors.toList());
	}

	/**
	 * Keeps only the loaded models whose test type string equals testType.
	 */
	private List<SampleTypeModel> getSampleTypeModels(String testType) {
		return Arrays.stream(allSampleTypeProps).map((NamedProperty<Boolean> p) -> SampleTypeModel.getLoadedSampleType(p.getName())).filter((SampleTypeModel stm) -> (stm != null && testType.equals(stm.getTestType().stringValue))).collect(Collectors.toList());
	}
	
	private List<SampleTypeModel> getAllSampleTypeModels() {
		return Arrays.stream(allSampleTypeProps).map((NamedProperty<Boolean> p) -> SampleTypeModel.getLoadedSampleType(p.getName())).filter(Objects::nonNull).collect(Collectors.toList());
	}
	
	boolean isAnyTestTypeSelected() {
		return testTypeProps.stream().anyMatch(Property::get);
	}

	private List<SampleTypeModel> getTestTypeBasedSampleTypeModels() {
		// Concatenates the models for each checked test type in test type order, so checking both
		// types gives constitutional models followed by oncology models.
		return testTypeProps.stream().filter(Property::get).map((NamedProperty<Boolean> t) -> getSampleTypeModels(t.getName())).flatMap(List::stream).collect(Collectors.toList());
	}

	void setTestTypeListener(Property.Listener<Boolean> testTypeListener) {
		testTypeProps.forEach((NamedProperty<Boolean> testType) -> {
			testType.addWeakListener(testTypeListener);
		});
	}
	
	NamedProperty<Boolean>[] getTestTypeProps() {
		return testTypeProps.toArray(new NamedProperty[0]);
	}
	
	List<SampleTypeModel> getSampleTypeModels() {
		if (isAnyTestTypeSelected()) {
			return getTestTypeBasedSampleTypeModels();
		}
		return getAllSampleTypeModels();
	}

	NamedProperty<Boolean>[] getSampleTypeProps() {
		List<String> stmNames = getSampleTypeModels().stream().map(SampleTypeModel::getLabel).collect(Collectors.toList());
		// Returns the properties whose names match a label among the offered models, in the order
		// of allSampleTypeProps.
		return Arrays.stream(allSampleTypeProps).filter((NamedProperty<Boolean> p) -> (stmNames.contains(p.getName()))).toArray(NamedProperty[]::new);
	}

	boolean hasSampleTypes() {
		return allSampleTypeProps.length > 0;
	}

	void setAllSampleTypeProps(NamedProperty<Boolean>[] allSampleTypeProps) {
		this.allSampleTypeProps = allSampleTypeProps;
	}

	/**
	 * When no offered type is checked, this falls back to every offered name, so an empty
	 * selection means all. Example: with offered labels A and B and neither checked, it returns
	 * [A, B]; with only B checked, it returns [B].
	 */
	String[] getSelectedSampleTypeNames(List<SampleTypeModel> sampleTypeModels) {
		List<String> stNames = getSampleTypeNames(sampleTypeModels);
		String[] selectedSamples = Arrays.stream(allSampleTypeProps).filter((NamedProperty<Boolean> p) -> (stNames.contains(p.getName()) && p.get())).map(NamedProperty::getName).toArray(String[]::new);
		if (selectedSamples.length == 0) {
			selectedSamples = stNames.toArray(new String[0]);
		}
		return selectedSamples;
	}

	private List<String> getSampleTypeNames(List<SampleTypeModel> sampleTypeModels) {
		return sampleTypeModels.stream().map(SampleTypeModel::getLabel).collect(Collectors.toList());
	}

	/**
	 * Unlike getSelectedSampleTypeNames, this has no fallback and returns an empty list when
	 * nothing is checked. Collectors.toMap throws IllegalStateException if two models share a
	 * label.
	 */
	List<SampleTypeModel> getSelectedSampleTypes(List<SampleTypeModel> sampleTypeModels) {
		Map<String, SampleTypeModel> nameToSampleTypeModel = sampleTypeModels.stream().collect(Collectors.toMap(SampleTypeModel::getLabel, Function.identity()));
		return Arrays.stream(allSampleTypeProps)
				.filter((NamedProperty<Boolean> p) -> (p.get() && nameToSampleTypeModel.containsKey(p.getName())))
				.map((NamedProperty<Boolean> p) -> nameToSampleTypeModel.get(p.getName())).collect(Collectors.toList());
	}
}
