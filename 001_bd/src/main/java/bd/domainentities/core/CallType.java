/*
 * Forwards each static accessor to the one CallType$ instance, so Java code reaches the call
 * levels without going through MODULE$; each call returns the same Value object.
 */
package bd.domainentities.core;

import scala.Enumeration;

/**
 * Static access to {@link CallType$}.
 */
public final class CallType {
    /**
     * Private: the class only holds static forwarders and is never instantiated.
     */
    private CallType() {
    }

    public static Enumeration.Value bigLoss() {
        return CallType$.MODULE$.bigLoss();
    }

    public static Enumeration.Value loss() {
        return CallType$.MODULE$.loss();
    }

    public static Enumeration.Value gain() {
        return CallType$.MODULE$.gain();
    }

    public static Enumeration.Value highGain() {
        return CallType$.MODULE$.highGain();
    }

    public static Enumeration.Value aoh() {
        return CallType$.MODULE$.aoh();
    }
}
