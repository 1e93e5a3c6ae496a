/*
 * Adapts two preference objects to the filter model interface. A filter key becomes a parameter
 * name through the companion's paramKey, and that name is looked up in the value preference's list
 * of thresholds or the enable preference's list of on/off flags. Setters change the matching
 * property directly. With a processing type whose "Filter Variants" step uses a sequence variant
 * filter operation, keyExists also requires the name to be one of that operation's filter names.
 */
package bd.nexus.view.seqvarallelefreqtree;

import bd.nexus.NamedProperty;
import bd.nexus.SNVProcessingType;
import bd.nexus.settings.seqvar.variantfilter.optype.AbstractSeqVarFilterOpType;
import bd.nexus.view.preferences.PopFreqQualityFilterEnablePref;
import bd.nexus.view.preferences.PopFreqQualityFilterValuePref;

import java.util.Set;
import java.util.stream.Collectors;

import legacy.bd.nexcommon.settings.OperationType;
import legacy.bd.nexcommon.settings.StepAdapter;

import scala.Option;
import scala.collection.JavaConversions;

/**
 * The filter settings as the review's filter preferences hold them: thresholds in the value
 * preference, on/off flags in the enable preference (a change goes straight to the preference).
 * With a sequence variant processing type only the filters its variant filter step has exist.
 */
public class SeqVarPopFreqRenderModelShim implements SeqVarAlleleFreqFilterModel {

    private final PopFreqQualityFilterValuePref valuePref;
    private final PopFreqQualityFilterEnablePref enablePref;
    /** The filter names of the processing type's variant filter step; null for all filters. */
    private final Set<String> relevantNames;

    public SeqVarPopFreqRenderModelShim(PopFreqQualityFilterValuePref valuePref, PopFreqQualityFilterEnablePref enablePref,
                                        SNVProcessingType snvTypeOrNull) {
        this.valuePref = valuePref;
        this.enablePref = enablePref;
        this.relevantNames = relevantNames(snvTypeOrNull);
    }

    /**
     * The result is null in three cases, and null means no restriction: there is no processing
     * type, the type has no "Filter Variants" step, or the step's selected operation is not a
     * sequence variant filter operation.
     */
    private static Set<String> relevantNames(SNVProcessingType snvTypeOrNull) {
        if (snvTypeOrNull == null) {
            return null;
        }
        StepAdapter<?> step = snvTypeOrNull.getStepAdapter("Filter Variants");
        if (step == null) {
            return null;
        }
        OperationType<?> op = step.getSelectedOperationType();
        if (!(op instanceof AbstractSeqVarFilterOpType)) {
            return null;
        }
        // The Scala sequence of names is copied into a Java set, so keyExists can test membership
        // with contains.
        return JavaConversions.seqAsJavaList(((AbstractSeqVarFilterOpType) op).allFilterNames()).stream()
                .collect(Collectors.toSet());
    }

    @Override
    public boolean keyExists(Object key) {
        Option<String> name = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(key);
        // A key exists only when paramKey maps it to a name, that name passes the step
        // restriction, and a property of that name sits in at least one of the two preference
        // lists. For example, a key paramKey cannot map gives false before any lookup.
        return name.isDefined() && (relevantNames == null || relevantNames.contains(name.get()))
                && (property(valuePref.getValue(), name.get()) != null || property(enablePref.getValue(), name.get()) != null);
    }

    @Override
    public String getNameOrNull(Object key) {
        Option<String> name = SeqVarAlleleFreqFilterModel$.MODULE$.paramKey(key);
        return name.isDefined() ? name.get() : null;
    }

    @Override
    public Double getFilterValueOrNull(Object key) {
        // The getters and setters look the name up in the preferences only and do not apply the
        // step restriction. An unmappable key gives a null name, so the result is null.
        NamedProperty<Double> p = property(valuePref.getValue(), getNameOrNull(key));
        return p == null ? null : p.get();
    }

    @Override
    public Boolean getFilterEnabledOrFalse(Object key) {
        NamedProperty<Boolean> p = property(enablePref.getValue(), getNameOrNull(key));
        // A missing property and a property holding null both read as false.
        return p != null && Boolean.TRUE.equals(p.get());
    }

    @Override
    public void setFilterValue(Object key, Double value) {
        // Setting a value for a name with no property does nothing and reports nothing.
        NamedProperty<Double> p = property(valuePref.getValue(), getNameOrNull(key));
        if (p != null) {
            p.set(value);
        }
    }

    @Override
    public void setFilterEnabled(Object key, Boolean enabled) {
        NamedProperty<Boolean> p = property(enablePref.getValue(), getNameOrNull(key));
        if (p != null) {
            p.set(enabled);
        }
    }

    @Override
    public void setBooleanValue(Object key, Boolean value) {
        // A filter without a threshold is stored only as its enable flag.
        setFilterEnabled(key, value);
    }

    /**
     * Scans the list in order and returns the first property whose name matches. A null list or a
     * null name gives null, which the callers treat as "no such filter".
     */
    private static <T> NamedProperty<T> property(java.util.List<NamedProperty<T>> properties, String name) {
        if (name == null || properties == null) {
            return null;
        }
        for (NamedProperty<T> p : properties) {
            if (name.equals(p.getName())) {
                return p;
            }
        }
        return null;
    }
}
