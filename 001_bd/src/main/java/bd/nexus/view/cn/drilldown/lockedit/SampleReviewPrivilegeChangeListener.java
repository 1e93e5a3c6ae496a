package bd.nexus.view.cn.drilldown.lockedit;

/**
 * Sample view state change listener
 *
 * <p>"Sample View" refers to the state machine corresponding to the view that a user sees when viewing a single sample on an open project.
 */
public interface SampleReviewPrivilegeChangeListener {
    /**
     * Called for every change of lock, edit, version or persistence state; receivers filter by
     * event type.
     */
    void samplePrivilegeChanged(SampleReviewPrivilegeEvent event);
}
