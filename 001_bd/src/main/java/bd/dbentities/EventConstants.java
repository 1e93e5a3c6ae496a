/*
 * Static forwarders to the single EventConstants$.MODULE$ instance, so Java callers can reach its
 * event names and HRD parameters without naming the module object. Each method returns whatever
 * that instance returns.
 */
package bd.dbentities;

import bd.dbentities.core.ResourceStore;

/**
 * Static access to {@link EventConstants$}.
 */
public final class EventConstants {
    /**
     * Private, since the class only holds static forwarders.
     */
    private EventConstants() {
    }

    public static String LOSS() {
        return EventConstants$.MODULE$.LOSS();
    }

    public static String GAIN() {
        return EventConstants$.MODULE$.GAIN();
    }

    public static String AOH() {
        return EventConstants$.MODULE$.AOH();
    }

    public static String HET_UPD() {
        return EventConstants$.MODULE$.HET_UPD();
    }

    public static String ISO_UPD() {
        return EventConstants$.MODULE$.ISO_UPD();
    }

    public static scala.collection.immutable.Map<String, String> getHrdParameters(ResourceStore rs) {
        return EventConstants$.MODULE$.getHrdParameters(rs);
    }
}
