package bd.nexus.view.preferences.migration;

import bd.nexus.NamedProperty;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.PrefSerializeCategory;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * All preference migrations should implement this interface. It provides a simple way
 * for migrating old preference values. The preference migrator calls every registered migration,
 * so care should be taken that it's an idempotent operation.
 *
 */
public interface PreferenceMigration {

    /**
     * Given a set of preference values that have been loaded from an external resource, convert
     * those values and affect them on the current preference tree for this application instance.
     * @param parsed the parsed preference JSON by category
     * @param prefTree the live preference tree to update
     */
    void migrate(EnumMap<PrefSerializeCategory, JSONObject> parsed, PrefTree prefTree);

    /**
     * The old version of the MultiSelectionPreference schema. This is used as part of the migration process.
     */
    public static class MultiSelectionPreference_v3 {

        final String name;

        final List<NamedProperty<Boolean>> properties;

        final boolean enabled;

        /**
         * Built only through deserialize, so every instance has a non-null enabled flag.
         */
        private MultiSelectionPreference_v3(String name, List<NamedProperty<Boolean>> properties, boolean enabled) {
            this.name = name;
            this.properties = properties;
            this.enabled = enabled;
        }
        @SuppressWarnings("unchecked")
        static MultiSelectionPreference_v3 deserialize(JSONObject prefObject) {
            String prefName = (String) prefObject.get("name");

            // A missing "enabled" key is read as false, and so are the other v3 and v4 readers
            // below; a non-Boolean value throws ClassCastException.
            Boolean enable = (Boolean) prefObject.get("enabled");
            if (enable == null) {
                enable = Boolean.FALSE;
            }
            Object value = prefObject.get("value");

            List<NamedProperty<Boolean>> propList = new ArrayList<>();
            // The "value" entry must be a JSON array of {name, value} objects; if it is absent,
            // the loop throws NullPointerException.
            JSONArray arr = (JSONArray) value;

            for (Object o : arr) {
                JSONObject propObj = (JSONObject) o;
                String propName = (String) propObj.get("name");
                // A missing property value stays null in the NamedProperty; it is not defaulted to
                // false.
                Boolean propValue = (Boolean) propObj.get("value");
                NamedProperty<Boolean> p = new NamedProperty<>(propName, propValue);

                propList.add(p);
            }

            return new MultiSelectionPreference_v3(prefName, propList, enable);
        }
    }

    /**
     * The old version of the EventFilterPreference schema. This is used as part of the migration process.
     */
    public static class EventFilterPreference_v3 {

        final String name;

        final boolean enabled;

        private EventFilterPreference_v3(String name, boolean enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        /**
         * Reads only the name and enabled flag; any saved value in the object is ignored.
         */
        static EventFilterPreference_v3 deserialize(JSONObject prefObject) {
            final String prefName = (String) prefObject.get("name");
            Boolean enable = (Boolean) prefObject.get("enabled");
            if (enable == null) {
                enable = Boolean.FALSE;
            }
            return new EventFilterPreference_v3(prefName, enable);
        }
    }

    /**
     * The old version of the NumericalFilterPreferenceValue schema. This is used as part of the migration process.
     */
    public static class NumericalFilterValue_v3<T  extends Number> {

        final String name;

        final T value;

        final boolean enabled;

        private NumericalFilterValue_v3(String name, T value, boolean enabled) {
            this.name = name;
            this.value = value;
            this.enabled = enabled;
        }

        /**
         * The 0.0d argument only fixes the type parameter; it is never used as a fallback when
         * "value" is missing.
         */
        static NumericalFilterValue_v3 <Double> deserializeDouble(JSONObject prefObject) {
            return deserializeNumer(prefObject, 0.0d);
        }

        static NumericalFilterValue_v3 <Long> deserializeLong(JSONObject prefObject) {
            return deserializeNumer(prefObject, 0L);
        }

        /**
         * The cast to T is unchecked, so a JSON number of a different boxed type, such as Long
         * when Double is expected, fails only where the value is later read as T.
         */
        private static <T  extends Number> NumericalFilterValue_v3<T> deserializeNumer(JSONObject prefObject, T example) {
            String prefName = (String) prefObject.get("name");
            Boolean enable = (Boolean) prefObject.get("enabled");
            if (enable == null) {
                enable = Boolean.FALSE;
            }
            // A missing "value" gives a null value, not the example number.
            T value = (T) prefObject.get("value");

            return new NumericalFilterValue_v3<>(prefName, value, enable);
        }
    }

    /**
     * The old version of the StringFilterValue schema. This is used as part of the migration process.
     */
    public static class StringFilterValue_v4 {

        final String name;

        final String value;

        final boolean enabled;

        private StringFilterValue_v4(String name, String value, boolean enabled) {
            this.name = name;
            this.value = value;
            this.enabled = enabled;
        }

        static StringFilterValue_v4 deserializeString(JSONObject prefObject) {
            String prefName = (String) prefObject.get("name");
            Boolean enable = (Boolean) prefObject.get("enabled");
            if (enable == null) {
                enable = Boolean.FALSE;
            }
            // A missing "value" stays null.
            String value = (String) prefObject.get("value");
            return new StringFilterValue_v4(prefName, value, enable);
        }
    }
}
