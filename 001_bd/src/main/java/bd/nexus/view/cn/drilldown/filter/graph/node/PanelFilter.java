/*
 * Splits incoming call indexes into "include" and "exclude" lists by whether the panel evaluator
 * reports an overlap with each index. setPreference records the chosen panel name, an enabled flag
 * and a lock flag, and mightFilterEvents reports only the enabled flag. The evaluator is injected
 * with setPanelEvaluator, and panel preferences are checked against its compiled panel metadata.
 * Without an evaluator, or when it reports an invalid panel, every index is included.
 */
package bd.nexus.view.cn.drilldown.filter.graph.node;

import bd.nexus.view.cn.drilldown.filter.graph.visitor.NodeVisitor;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelEvaluator;
import bd.nexus.view.cn.drilldown.sidepanel.modelcontroller.PanelMetaData;
import bd.nexus.view.preferences.EventFilterPreference;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PanelFilter extends BasicPipelineNode implements PreferenceControlledNode {

    private static final String PANEL_KEY = "Panel Selection";
    public static final String LOCK_KEY = "PANEL_FILTER_LOCK";
    private PanelEvaluator panelEvaluator;
    private String selectedPanelName;
    private boolean isEnabled;
    private boolean isLocked;

    public void setPanelEvaluator(PanelEvaluator evaluator) {
        this.panelEvaluator = evaluator;
    }

    @Override
    public List<String> getPreferenceNames() {
        ArrayList<String> result = new ArrayList<>(2);
        result.add(PANEL_KEY);
        result.add(LOCK_KEY);

        return result;
    }

    @Override
    public <T> void setPreference( String name, EventFilterPreference<T> pref ) {
        // Rejects any name other than the two listed. getPreferenceNames builds a fresh list on
        // each call.
        if ( ! getPreferenceNames().contains( name ) )
            throw new IllegalArgumentException( "Unrecognized preference for " + this + ": " + name );
        if ( name.equals( PANEL_KEY ) ) {
            GenePanelPrefValue panelPref = (GenePanelPrefValue) pref;
            PanelMetaData metaData = null;
            if ( panelEvaluator != null ) {
                metaData = panelEvaluator.getPanelsModel().getCompiledPanelsMetaData().get( panelPref.getValue() );
            }
            // A panel is accepted if the preference itself reports a valid value, or if the
            // evaluator has compiled metadata under that name. Otherwise the filter turns off and
            // clears the name. For example, with no evaluator and an invalid value, isEnabled
            // becomes false and mightFilterEvents then returns false.
            if ( panelPref.isValidValue() || ( metaData != null ) ) {
                isEnabled = panelPref.isEnabled();
                selectedPanelName = panelPref.getValue();
            }
            else {
                isEnabled = false;
                selectedPanelName = null;
            }
        }
        else if ( name.equals( LOCK_KEY ) ) {
            // The lock preference must be an EventFilterPreferenceValue, or the cast throws
            // ClassCastException. Its enabled flag becomes isLocked.
            EventFilterPreferenceValue lock = (EventFilterPreferenceValue) pref;
            isLocked = lock.isEnabled();
        }
    }

    @Override
    public Map<String, List<Integer>> basicFilter(Map<String, List<Integer>> inputs) {
        List<Integer> callIndexes = inputs.get("indexes");

        ArrayList<Integer> incl = new ArrayList<>(callIndexes.size());
        ArrayList<Integer> excl = new ArrayList<>(callIndexes.size());

        // With no evaluator or an invalid panel, every index passes and the exclude list stays
        // empty.
        if (panelEvaluator == null || !panelEvaluator.isPanelValid()) {
            incl.addAll(callIndexes);
            excl.clear();
        } else {

            // Each index is tested once, so the two lists together hold every input index in input
            // order. Duplicate indexes in the input stay duplicated.
            for (int index : callIndexes) {
                if (panelEvaluator.overlapsIndex(index))
                    incl.add(index);
                else
                    excl.add(index);
            }
        }

        Map<String, List<Integer>> output = new HashMap<>();
        output.put("include", incl);
        output.put("exclude", excl);

        return output;
    }

    public String getSelectedPanelName() {

        return selectedPanelName;
    }

    /**
     * Only the enabled flag counts here. The lock flag and the evaluator's validity do not affect
     * the result.
     */
    @Override
    public boolean mightFilterEvents() {

        return isEnabled;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visitPanelFilter(this);
    }
}
