/*
 * Holds the current LockEditState snapshot, which carries the user's privileges and the lock,
 * edit-lock, persisting, version and probe-loading status, and answers each permission query by
 * delegating to it. loadPrivs builds the first snapshot from the project's stage and lock checks.
 * If a leftover stage belongs to this same user and host, loadPrivs restores the sample, unstages
 * it and warns the user. Each update that notifies listeners checks it is on the EDT, keeps the
 * old snapshot, assigns a new one and sends both in an event. A commit counter makes the
 * persisting flag change only on the first start and the last finish.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.Privilege;
import bd.domainentities.core.Project;
import bd.domainentities.core.Sample;
import bd.nexus.admin.SampleTypeModel;

import java.awt.Component;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import scala.Tuple3;

/**
 * Contains the user's privileges as well as if the view is persisting, locked or locked for edit.
 * OBJECT INFLUENCES AND REGULATES GUI: LOCKS & UNLOCKS SPECIFIC COMPONENTS.
 * State changes must be made on the EDT.
 */
public class SampleReviewPrivilegesState {

    /**
     * State that can be snapshot.
     */
    private LockEditState state;
    /** Number of outstanding data commits.  Must only be incremented inside the EDT. */
    private int persistenceCount;

    /**
     * Listeners are weak keys, so registering one does not keep it alive; once it is collected it
     * silently stops getting events.
     */
    private final WeakHashMap<SampleReviewPrivilegeChangeListener, Void> changeListeners;

    private SampleReviewPrivilegesState(LockEditState initState) {
        this.state = initState;
        persistenceCount = 0;
        changeListeners = new WeakHashMap<>();
    }

    public static SampleReviewPrivilegesState loadPrivs(final Component parentComponent, final List<Privilege> privs, Project project, Sample sample, SampleTypeModel sampleTypeModel,
                                                        final String username, String hostname) {
        // Check stage status.
        Tuple3<Boolean, String, String> isSampleStaged = project.isSampleStaged(sample);
        // _1 says whether the sample is staged for edit, and _2 and _3 name the user and host that
        // hold the stage.
        boolean isLockedForEdit = isSampleStaged._1();
        boolean isLockedForEditByMe = false;
        if (isLockedForEdit) {
            String user = isSampleStaged._2();
            String host = isSampleStaged._3();
            // Both user and host must match; a stage held by another user or another machine is
            // left alone and reported as locked for edit.
            isLockedForEditByMe = username.equals(user) && hostname.equals(host);
            if (isLockedForEditByMe) { // Revert edits.  Store in database, notify user.
                sample.reStage(user);
                // The dialog is queued with invokeLater, so it is shown on the EDT and does not
                // hold up the restore and unstage below.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parentComponent),
                                "Your previous editing session terminated abruptly.\nThe sample has been restored to its last previously saved state.",
                                "Warning", JOptionPane.WARNING_MESSAGE);
                    }
                });
                sample.unStage(true); //TODO commit?
                // After the restore and unstage, nobody holds the stage, so the view starts out
                // not edit-locked.
                isLockedForEdit = isLockedForEditByMe = false;
            }
        }
        // Check lock status.
        boolean isLocked = project.isSampleLocked(sample);
        // An external sample type overrides the stage and lock checks: it always starts locked and
        // never edit-locked.
        if (sampleTypeModel.isExternal()) {
            isLocked = true;
            isLockedForEdit = false;
            isLockedForEditByMe = false;
        }
        // The version comes from the sample at load time; later server versions arrive through
        // updateVersion.
        LockEditState initState = new LockEditState(sample.getVersion(), isLocked, isLockedForEditByMe, isLockedForEdit,
                false, false, privs, sampleTypeModel);
        SampleReviewPrivilegesState result  = new SampleReviewPrivilegesState(initState);
        return result;
    }

    public boolean canSubmitKB() { return state.canSubmitKB(); }

    public boolean canApproveKb() { return state.canApproveKb(); }

    public boolean canProcess() { return state.canProcess(); }

    public boolean canEdit() { return state.canEdit(); }

    public boolean canLockSample() { return state.canLockSample(); }

    public boolean canEditEvents() { return state.canEditEvents(); }

    public boolean canEditNotes() { return state.canEditNotes(); }

    public boolean canEditVariantInterpretations() { return state.canEditVariantInterpretations(); }

    public boolean canEditFactors() { return state.canEditFactors(); }

    public boolean canEditSampleView() { return state.canEditSampleView(); }

    public boolean isLockedForEditByMe() { return state.isLockedForEditByMe(); }

    public boolean isLockedForEdit() { return state.isLockedForEdit(); }

    public boolean isLocked() { return state.isLocked(); }

    public boolean isPersisting() { return state.isPersisting(); }

    public int getVersionNumber() { return state.getVersionNumber(); }

    public List<Privilege> getPrivileges() { return state.getPrivileges(); }

    /**
     * Userful to some consumers.
     *
     * @return True if loading of probe summaries has finished.
     */
    public boolean probesLoaded() { return state.isProbesLoaded(); }

    /**
     * Marks the loading of probe summaries as finished.
     */
    public void setProbesFinished() { state = state.withProbesLoaded(true); }

    public boolean isVersionDifferent(int newVersion) { return state.isVersionDifferent(newVersion); }

    public void updateLocked(boolean l) {
        performEDTCheck();
        // state is reassigned from the with… call, so snap still refers to the previous state and
        // goes into the event as the old value.
        LockEditState snap = state;
        state = state.withLocked(l);
        fireChanged(snap, SampleReviewPrivilegeEvent.ChangeType.LOCK);
    }

    private void updatePersisting(boolean persisting) {
        performEDTCheck();
        LockEditState snap = state;
        state = state.withPersisting(persisting);
        fireChanged(snap, SampleReviewPrivilegeEvent.ChangeType.PERSIST);
    }

    public void updateVersion(int newVersion) {
        // Negative versions are dropped with no EDT check and no event; for example,
        // updateVersion(-1) leaves everything unchanged.
        if (newVersion >= 0) {
            performEDTCheck();
            LockEditState snap = state;
            state = state.withVersionNumber(newVersion);
            fireChanged(snap, SampleReviewPrivilegeEvent.ChangeType.VER_NUM);
        }
    }

    void updateEditLockByMe(boolean l) {
        performEDTCheck();
        LockEditState snap = state;
        state = state.withLockedForEditByMe(l);
        fireChanged(snap, SampleReviewPrivilegeEvent.ChangeType.EDIT);
    }

    /**
     * Adding the same listener twice only replaces its map entry, so it is still notified once per
     * event.
     */
    public void addWeakListener(SampleReviewPrivilegeChangeListener l) { changeListeners.put(l, null); }

    private void performEDTCheck() {
        if (!SwingUtilities.isEventDispatchThread()) { throw new UnsupportedOperationException("Could not update sample review permission."); }
    }

    private void fireChanged(LockEditState prevState, SampleReviewPrivilegeEvent.ChangeType type) {
        SampleReviewPrivilegeEvent event = new SampleReviewPrivilegeEvent(prevState, state, type);
        // Listeners run in turn on the calling EDT thread, in the WeakHashMap's iteration order,
        // which is not specified.
        for (SampleReviewPrivilegeChangeListener l : changeListeners.keySet()) { l.samplePrivilegeChanged(event); }
    }

    /**
     * Notifies this object when a commit worker has started.  Useful for enabling/disabling the save button.
     */
    public void signalStartPersistence() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new RuntimeException("signalStartPersistence must be called from EDT");
        // Only the 0→1 step fires PERSIST. With two overlapping saves, the first start sets
        // persisting to true and the second only raises the count to 2.
        if (++persistenceCount == 1) updatePersisting(true);
    }

    /**
     * Notifies this object when a commit worker has finished.
     * Useful for enabling/disabling the save button.
     */
    public void signalDonePersistence() {
        if (!SwingUtilities.isEventDispatchThread())
            throw new RuntimeException("signalDonePersistence must be called from EDT");
        // Rejects an unmatched done call, which keeps the count from going below zero.
        if (persistenceCount <= 0)
            throw new RuntimeException("signalDonePersistence can not be called before signalStartPersistence");
        // Persisting returns to false only when the last outstanding commit finishes. In the
        // two-save example, the first done only brings the count back to 1.
        if (--persistenceCount == 0) updatePersisting(false);
    }

    public LockEditState getState() { return state; }
}
