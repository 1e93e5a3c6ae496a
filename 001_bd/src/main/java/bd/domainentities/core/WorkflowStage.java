/*
 * Static methods that delegate to the WorkflowStage$ singleton, so callers can reach both stage
 * names without MODULE$.
 */
package bd.domainentities.core;

/**
 * Static access to {@link WorkflowStage$}.
 */
public final class WorkflowStage {
    private WorkflowStage() {
    }

    public static String NOT_REVIEWED() {
        return WorkflowStage$.MODULE$.NOT_REVIEWED();
    }

    public static String LOCKED() {
        return WorkflowStage$.MODULE$.LOCKED();
    }
}
