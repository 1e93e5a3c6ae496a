/*
 * Toggles whether one call type's event filter preference is enabled and keeps the action's
 * selected state in step with that preference. The constructor finds the preference through the
 * name mapped from the call type, then registers a listener so that every filter preference change
 * re-reads the enabled flag. actionPerformed writes the toggle state into the preference and then
 * fires the change notification, which reaches updateFromPreference again. The nested icon helper
 * maps each call type to png resource names for its on and off states.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.uiutil.UIResources;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

/** Action used to change event type filter settings in UI */
public class EventTypeFilterAction extends AbstractAction {


    /**
     * Maps each of the four call types to the preference name used in the constructor; a type
     * missing here would look up a null name.
     */
    private static final Map<CallDetails.CallType,String> CALL_TYPE_PREF_NAME = initPrefNames();
    /** The associated preferences tree */
    private final PrefTree prefTree;
    /** The preference holding the event type filter */
    private final EventFilterPreferenceValue<?> pref;
    /** The call type this action affects */
    private final CallDetails.CallType eventType;

    EventTypeFilterAction(final PrefTree prefTree, CallDetails.CallType eventType) {
        this.prefTree = prefTree;
        this.eventType = eventType;
        String prefName = CALL_TYPE_PREF_NAME.get(eventType);
        // The cast throws ClassCastException if the named preference is not an
        // EventFilterPreferenceValue.
        this.pref = (EventFilterPreferenceValue<?>)prefTree.getNamedFilterPreference(prefName);
        putValue(Action.SHORT_DESCRIPTION, pref.getDisplayName());

        // Sets the initial selected state before the listener is registered, so the action shows
        // the stored preference from the start.
        updateFromPreference();
        prefTree.addFilterPreferencesListener(this::updateFromPreference);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // SELECTED_KEY is always set in the constructor, so the unboxing cast has a value to read.
        final boolean isOn = (boolean)this.getValue(Action.SELECTED_KEY);
        if (isOn)
            pref.setEnabled(true);
        else
            pref.setEnabled(false);

        // Firing after setEnabled lets every listener, including this action's own
        // updateFromPreference, see the new value.
        prefTree.fireFilterPreferencesChanged();
    }

    private void updateFromPreference() {
        putValue(Action.SELECTED_KEY, pref.isEnabled());
    }

    /** Utility class to have central point to parametrize the icons for the filter actions */
    public static class EventTypeFilterIcons {

        private static final String ON_POSTFIX = "_on";
        private static final String OFF_POSTFIX = "_off";
        private static final String IMG_FORMAT = ".png";

        /** Mapping of call types to icon resources */
        private static final EnumMap<CallDetails.CallType, String> iconResources  =
                new EnumMap<CallDetails.CallType, String>(CallDetails.CallType.class) {{
            put(CallDetails.CallType.CN, "cnv_filter");
            put(CallDetails.CallType.SEQVAR, "seqvar_filter");
            put(CallDetails.CallType.SNP, "aoh_filter");
            put(CallDetails.CallType.SV, "sv_filter");
        }};

        /** Retrieve the icon resource for an event filter action  */
        public static Icon getIconForEventFilter(Action action, boolean onOff) {
            if (action instanceof EventTypeFilterAction) {
                EventTypeFilterAction etf = (EventTypeFilterAction)action;
                return getIconForEventFilterForCallType(etf.eventType, onOff);
            }

            throw new IllegalArgumentException("Action class: " + action.getClass().getName());
        }

        /**
         * For CN with onOff true this loads "cnv_filter_on.png"; a call type absent from
         * iconResources throws instead of returning null.
         */
        private static Icon getIconForEventFilterForCallType(CallDetails.CallType filterType, boolean onOff) {
            String post = onOff ? ON_POSTFIX : OFF_POSTFIX;
            String  resource = iconResources.get(filterType);

            if (resource != null)
                return UIResources.loadIcon(resource + post + IMG_FORMAT);

            throw new RuntimeException("No icon resource mapped to " + filterType + " filter");
        }
    }

    private static Map<CallDetails.CallType, String> initPrefNames() {
        EnumMap<CallDetails.CallType, String> nameMap = new EnumMap<>(CallDetails.CallType.class);
        nameMap.put(CallDetails.CallType.CN, "CN_EVENTS");
        nameMap.put(CallDetails.CallType.SNP, "SNP_EVENTS");
        nameMap.put(CallDetails.CallType.SEQVAR, "SEQVAR_EVENTS");
        nameMap.put(CallDetails.CallType.SV, "SV_EVENTS");
        return Collections.unmodifiableMap(nameMap);
    }
}
