package bd.domainentities.core;

/**
 * The workflow stages every sample type has besides the review stages its administrator defines:
 * the stage of a processed sample whose review has not started, and that of a signed-off sample.
 */
public final class WorkflowStage$ {
    public static final WorkflowStage$ MODULE$ = new WorkflowStage$();

    private WorkflowStage$() {
    }

    public String NOT_REVIEWED() {
        return "Not Reviewed";
    }

    public String LOCKED() {
        // The same string as Sample's LOCKED stage, so a signed-off sample's stage compares equal
        // to it.
        return Sample$.MODULE$.LOCKED();
    }
}
