/*
 * Pipeline filter node that excludes sequence-variant calls failing any enabled quality,
 * read-depth or population-frequency threshold. Two preferences fill name-keyed maps of enable
 * flags and threshold values. setSNVProcessingType can narrow which keys count to the filter names
 * of the processing type's variant filter step. basicFilter looks up each call in the model, and
 * exclude walks every value source on the variant, mapping each one to a key through the
 * allele-frequency filter model. excludeVal then applies the enabled threshold: quality or depth
 * below it excludes the call, and so does a frequency above the given percentage. Calls without a
 * sequence variant are always included.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.dbentities.io.iae.gson.IAEEvs;
import bd.dbentities.io.iae.gson.IAEExAC;
import bd.dbentities.io.iae.gson.IAEGnomADFreqField;
import bd.dbentities.io.iae.gson.IAEOneKg;
import bd.dbentities.io.iae.gson.IAEVariant;
import bd.nexus.NamedProperty;
import bd.nexus.SNVProcessingType;
import bd.nexus.operations.snv.VariantFilterOperation;
import bd.nexus.settings.seqvar.variantfilter.optype.AbstractSeqVarFilterOpType;
import bd.nexus.view.cn.drilldown.CallDetails;
import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.seqvarallelefreqtree.SeqVarAlleleFreqFilterModel$;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.settings.StepAdapter;

import scala.Option;
import scala.Tuple2;
import scala.collection.JavaConversions;

public class SeqVarPopFreqAndQualityFilterNode extends BasicPipelineNode implements PreferenceControlledNode {
	
	private static final String VALUE_PREF_ID = "POP_FREQ_QUAL_FILTER_VALUES";
	private static final String ENABLE_PREF_ID = "POP_FREQ_QUAL_FILTER_ENABLES";

	/**
	 * Both maps are keyed by filter name; a key takes effect only when its enable flag is true and
	 * its threshold value is non-null.
	 */
	private Map<String,Boolean> enableMap = new HashMap<String,Boolean>();
	private Map<String,Double> valueMap = new HashMap<String,Double>();
	
	/**
	 * An empty list means every key counts; otherwise only keys in the list are checked.
	 */
	private List<String> relevantFilterKeys;
	private SNVProcessingType snvTypeOrNull = null;
	
	public SeqVarPopFreqAndQualityFilterNode(){
		//empty -> everything is relevant
		this.relevantFilterKeys = Collections.emptyList();
	}
	
	public void setSNVProcessingType(SNVProcessingType snvTypeOrNull){
		this.snvTypeOrNull = snvTypeOrNull;
		// Recomputed on every call, so passing null goes back to treating every key as relevant.
		this.relevantFilterKeys = getRelevantFilterKeys(snvTypeOrNull);
	}
	
	public SNVProcessingType getSNVProcessingType(){
		return this.snvTypeOrNull;
	}
	
	/**
	 * Yields the filter names of the operation type selected in the type's "Filter Variants" step,
	 * or an empty list when the type or the step is missing. The cast requires that step's
	 * selected type to be an AbstractSeqVarFilterOpType.
	 */
	private List<String> getRelevantFilterKeys(SNVProcessingType snvTypeOrNull){
		List<String> result = Collections.emptyList();
		if (snvTypeOrNull != null){
			StepAdapter step = snvTypeOrNull.getStepAdapter("Filter Variants");
			if (step != null){
				AbstractSeqVarFilterOpType optype = (AbstractSeqVarFilterOpType) step.getSelectedOperationType();
				result = JavaConversions.asJavaList(optype.allFilterNames());
			}
		}
		return result;
	}

	@Override
	Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
		// Same contract as the other pipeline nodes: indexes come in under "indexes" and are split
		// into "include" and "exclude" in input order.
		List<Integer> callIndexes = inputs.get("indexes");
		ArrayList<Integer> incl = new ArrayList<Integer>(callIndexes.size());
		ArrayList<Integer> excl = new ArrayList<Integer>(callIndexes.size());

		for (int detailIndex : callIndexes) {
		  CallDetails callDetails = model.getDetail(detailIndex);


		  // A call with no sequence variant passes null here and is included.
		  if (exclude(callDetails.sequenceVariant)) {
		      excl.add(detailIndex);
		  } else {
		      incl.add(detailIndex);
		  }
		}

		HashMap<String, List<Integer>> output = new HashMap<String, List<Integer>>();
		output.put("include", incl);
		output.put("exclude", excl);
		return output;
	}

	@Override
	public List<String> getPreferenceNames() {
		List<String> result = new ArrayList<String>();
		result.add(VALUE_PREF_ID);
		result.add(ENABLE_PREF_ID);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setPreference(String name, EventFilterPreference<T> pref) {
		
		if (name.equals(VALUE_PREF_ID)){
			// Values are merged into the map, not replaced, so names missing from a later
			// preference keep their earlier value; the same holds for the enable flags below.
			List<NamedProperty<Double>> valsFromPref = (List<NamedProperty<Double>>)pref.getValue();
			for (NamedProperty<Double> vFromPref : valsFromPref){
				valueMap.put(vFromPref.getName(), vFromPref.get());
			}
		} else if (name.equals(ENABLE_PREF_ID)){
			List<NamedProperty<Boolean>> enablesFromPref = (List<NamedProperty<Boolean>>)pref.getValue();
			for (NamedProperty<Boolean> eFromPref : enablesFromPref){
				enableMap.put(eFromPref.getName(), eFromPref.get());
			}
		}
	}
	
	private boolean isFilterKeyRelevant(String key){
		// With relevant keys [A, B], key C is ignored even when enabled, so it can never exclude.
		return this.relevantFilterKeys.isEmpty() || this.relevantFilterKeys.contains(key);
	}

	@Override
	public boolean mightFilterEvents() {
		// True as soon as one relevant key is enabled; thresholds are not looked at, so the node
		// may report true and still exclude nothing.
		for (Map.Entry<String,Boolean> entry : this.enableMap.entrySet()){
			boolean isKeyRelevant = isFilterKeyRelevant(entry.getKey());
			if (isKeyRelevant && entry.getValue()){
				return true;
			}
		}
		return false;
	}

	@Override
	public <T> T accept(NodeVisitor<T> visitor) {
		return visitor.visitSeqVarPopFreqAndQualFilter(this);
	}
	
	private boolean exclude(IAEVariant seqvar) {
		if (seqvar == null){
			return false;
		}
		
		// The checks are OR-ed together: one failing enabled threshold is enough to exclude, and
		// every source is still evaluated.
		boolean resultExclude = false;
		Double d;
		Option<String> kOpt;
		
		// Quality and depth use quality logic, which excludes when the value is below the
		// threshold; every later source uses frequency logic.
		if (seqvar.hasParent() && seqvar.getParent().hasQuality()){
			d = seqvar.getParent().getQuality();
			kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(VariantFilterOperation.qcParam());
			resultExclude |= excludeVal(kOpt, d, false);
		}
		
		if (seqvar.hasParent() && seqvar.getParent().hasSample() && seqvar.getParent().getSample().hasTotalDepth()){
			d = (double)seqvar.getParent().getSample().getTotalDepth();
			kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(VariantFilterOperation.readDepthParam());
			resultExclude |= excludeVal(kOpt, d, false);
		}
		
		
		if (seqvar.hasGmaf()){
			d = seqvar.getGmaf();
			kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(VariantFilterOperation.gafParam());
			// The global minor allele frequency counts only when the minor allele matches the
			// variant's alternate allele; otherwise this check never excludes.
			resultExclude |= seqvar.globalMinorAlleleMatchesAlt() && excludeVal(kOpt, d, true);
		}
		
		if (seqvar.getOneKg() != null){
			// Every frequency field of the source is tried; excludeVal skips fields that have no
			// key or no value.
			for (IAEOneKg.FrequencyField f : IAEOneKg.FrequencyField.values()){
				d = seqvar.getOneKg().getFrequencyField(f);
				kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(f);
				resultExclude |= excludeVal(kOpt, d, true);
			}
		}
		
		if (seqvar.getEvs() != null){
			for (IAEEvs.FrequencyField f : IAEEvs.FrequencyField.values()){
				d = seqvar.getEvs().getFrequencyField(f);
				kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(f);
				resultExclude |= excludeVal(kOpt, d, true);
			}
		}
		
		if (seqvar.getExac() != null){
			for (IAEExAC.FrequencyField f : IAEExAC.FrequencyField.values()){
				d = seqvar.getExac().getFrequencyField(f);
				kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(f);
				resultExclude |= excludeVal(kOpt, d, true);
			}
		}
		
		if (seqvar.getGnomad() != null){
			for (IAEGnomADFreqField f : IAEGnomADFreqField.values()){
				d = seqvar.getGnomad().getFrequencyField(f);
				//checked against both the plain key and the non-exome key
				kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(f); 
				resultExclude |= excludeVal(kOpt, d, true);
				// Genome gnomAD values are checked under both the plain key and the key with the
				// non-exome flag, so enabling either filter applies to them.
				Option<String> wgsKOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(new Tuple2<IAEGnomADFreqField, Boolean>(f, false));
				resultExclude |= excludeVal(wgsKOpt, d, true);
			}
		}
		
		if (seqvar.getGnomadExome() != null){
			for (IAEGnomADFreqField f : IAEGnomADFreqField.values()){
				d = seqvar.getGnomadExome().getFrequencyField(f);
				// Exome gnomAD values use only the exome-flagged key.
				kOpt = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(new Tuple2<IAEGnomADFreqField, Boolean>(f, true));
				resultExclude |= excludeVal(kOpt, d, true);
			}
		}
		
		return resultExclude;
	}

	/**
	 * @param keyOpt - the filter key for the event value type
	 * @param val - the event value
	 * @param isFreq - if {@code true} then frequency style logic is applied
	 * 					    if {@code false} then quality style logic is applied
	 */
	private boolean excludeVal(Option<String> keyOpt, Double val, boolean isFreq){
		// With no key mapping or no event value, this value cannot exclude the call.
		if (keyOpt.isDefined() && val != null){
			String key = keyOpt.get();
			if (!isFilterKeyRelevant(key)){
				return false;
			}
			Boolean enabled = enableMap.get(key);
			// A missing flag counts as disabled, so a key never set by a preference never
			// excludes.
			if (enabled != null && enabled == true){
				Double valPref = valueMap.get(key);
				return isFreq ? excludeFreq(val, valPref) : excludeQual(val, valPref);
			} else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * frequency style logic
	 * The threshold is given as a percentage.
	 * If the global min allele frequency filter is on, globalMinorAlleleMatchesAlt must be also.
	 */
	private boolean excludeFreq(Double actualVal, Double threshold){
		if (threshold == null) {
			return false;
		}
		// Thresholds are percentages and values are fractions. A threshold of 1.0 becomes 0.01, so
		// a frequency of 0.02 is excluded and 0.01 is kept.
		return actualVal > (threshold / 100);
	}

	/**
	 * quality style logic
	 */
	private boolean excludeQual(Double actualVal, Double threshold){
		if (threshold == null) {
			return false;
		}
		// Only a value strictly below the threshold excludes: with a threshold of 20, a depth of
		// 19 is excluded and a depth of 20 is kept.
		return actualVal < threshold;
	}
}
