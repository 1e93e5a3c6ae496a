/*
 * Runs a server-side lock or edit operation for one sample and applies its result to the review
 * screen. actionPerformed disables the controller's actions and starts an InternalWorker. The
 * worker's build step calls the subclass's doServerOp, and use receives the LockEditActionResult.
 * On SUCCESS, use records the new version on the controller's lock-edit privileges and calls
 * commitToReviewState; any other type goes to reportFailure. Whether the worker finishes or fails,
 * controller.updateActions runs so the actions are enabled again.
 */
package bd.nexus.view.cn.drilldown.lockedit;

import bd.domainentities.core.Sample;
import bd.nexus.SampleInfoPreload;
import bd.uiutil.BdProgresslessWorker;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractLockEditAction extends SampleReviewAction {
    protected Sample sample;
    private Action reloadAction;
    protected Component parentComp;

    AbstractLockEditAction(String name, SampleReviewController controller, Sample sample, Action reloadAction, Component parentComp) {
        super(name, controller);
        this.sample = sample;
        this.reloadAction = reloadAction;
        this.parentComp = parentComp;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Disabling first stops the user from starting a second operation while this one is
        // pending; updateActions in use or failed re-enables them.
        controller.disableActions();
        new InternalWorker().start();
    }

    private class InternalWorker extends BdProgresslessWorker<LockEditActionResult> {

        @Override
        protected LockEditActionResult build() {
            return doServerOp(sample);
        }

        @Override
        protected void use(LockEditActionResult result) {
            try {
                if (result.type == LockEditResultType.SUCCESS) {
                    // The version is recorded before commitToReviewState, so the review state
                    // already holds the post-operation version when the subclass commits.
                    controller.getLockEditPrivs().updateVersion(result.postVersion);
                    commitToReviewState(result);
                } else reportFailure(result, parentComp, reloadAction);
            } finally {
                // Sits in finally because reportFailure can throw IllegalStateException for a FAIL
                // result, and actions must still be re-enabled.
                controller.updateActions();
            }
        }

        @Override
        protected void failed(RuntimeException ret) {
            // The subclass hook runs before actions are re-enabled, so subclasses can release
            // resources taken in actionPerformed.
            AbstractLockEditAction.this.failed();
            controller.updateActions();
        }
    }

    private void reportFailure(
            LockEditActionResult result,
            Component parentComp,
            Action reloadSampleAction) {
        // An empty message shows nothing, so a default FAIL result with "" ends silently; a
        // non-empty FAIL message is thrown as IllegalStateException.
        if (!result.msg.isEmpty()) {
            if (result.type == LockEditResultType.VERSION_MISMATCH) {
                int retval = JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(parentComp),
                        result.msg,
                        "Sample Updated",
                        JOptionPane.YES_NO_OPTION);
                // JOptionPane.OK_OPTION and YES_OPTION share the value 0, so answering Yes runs
                // the reload action with a null event.
                if (retval == JOptionPane.OK_OPTION)
                    reloadSampleAction.actionPerformed(null);
            } else if (result.type == LockEditResultType.CONFLICTING_EDITOR) {
                JOptionPane.showMessageDialog(
                        SwingUtilities.getWindowAncestor(parentComp),
                        result.msg,
                        "Edit Sample",
                        JOptionPane.INFORMATION_MESSAGE);
            } else throw new IllegalStateException(result.msg);
        }
    }

    protected abstract LockEditActionResult doServerOp(Sample sample);

    protected abstract void commitToReviewState(LockEditActionResult result);

    protected void failed() {
    }

    /**
     * When updateCacheFromServ is true, attributes are reloaded first, so the version read is the
     * server's rather than the cached one.
     */
    protected int getCurrentVersion(Sample sample, boolean updateCacheFromServ) {
        if (updateCacheFromServ)
            sample.loadAttributes();
        return sample.getVersion();
    }

    /**
     * For example, memory version 5 and server version 6 give VERSION_MISMATCH with mismatchMsg.
     * Matching versions return type FAIL with preVersion set, and the caller must set SUCCESS
     * itself.
     */
    protected LockEditActionResult performPreOpVersionCheck(Sample sample, int memoryVersion, String mismatchMsg) {
        LockEditActionResult workingResult = new LockEditActionResult();
        workingResult.preVersion = getCurrentVersion(sample, true);
        if (memoryVersion != workingResult.preVersion) {
            workingResult.msg = mismatchMsg;
            workingResult.type = LockEditResultType.VERSION_MISMATCH;
            return workingResult;
        }
        return workingResult;
    }

    /**
     * Defaults mean FAIL, no known versions (-1) and an empty message, which reportFailure treats
     * as silent.
     */
    protected static class LockEditActionResult {
        LockEditResultType type = LockEditResultType.FAIL;
        int preVersion = -1;
        int postVersion = -1;
        String msg = "";
        @Nullable
        SampleInfoPreload sampleInfoPreload;
    }

    public enum LockEditResultType {
        SUCCESS,
        VERSION_MISMATCH,
        CONFLICTING_EDITOR,
        FAIL
    }
}
