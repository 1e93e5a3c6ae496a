package bd.nexus.view.profileview;

import bd.kb.cache.KbId;
import bd.nexus.view.cn.drilldown.JFXViewOnlyDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;

/**
 * Handles open dialog and dialog state for the profile view KB.
 */
public class KbProfileDialogManager {
    private final List<ProfileDialogStateListener> dialogChangeListeners = new CopyOnWriteArrayList<>();
    private final Map<String, JFXViewOnlyDialog<?>> currentDialogs = new HashMap<>();
    /**
     * Submission dialogs share one fixed key, so only one can be open at a time.
     */
    private static final String SUBMISSION_KEY = "SUBMISSION";

    /**
     * Add a dialog entry to the map of current dialogs, keyed to the given id, and show it unless a
     * dialog with that key is already showing. Registers a callback on hiding so that dialog state
     * listeners are notified of changes to dialog visibility.
     */
    public void requestShowDialog(KbId key, JFXViewOnlyDialog<?> d) {
        requestShowDialogWithKeyString(key.toIdString(), d);
    }

    public void requestShowSubmissionDialog(JFXViewOnlyDialog<?> d) {
        requestShowDialogWithKeyString(SUBMISSION_KEY, d);
    }

    private void requestShowDialogWithKeyString(String key, JFXViewOnlyDialog<?> d) {
        // A second request for a key that is already showing is ignored, and its dialog is never
        // shown.
        if (!isDialogShowing(key)) {
            currentDialogs.put(key, d);
            // Removing the entry when the dialog hides frees the key for a new dialog and notifies
            // listeners.
            d.setOnHidden(event -> kbDialogClosed(key));
            d.show();
            fireDialogChanged();
        }
    }

    public boolean isSubmissionDialogShowing() {
        return isDialogShowing(SUBMISSION_KEY);
    }

    public boolean isDialogShowing(String key) {
        return currentDialogs.containsKey(key);
    }

    public void addDialogStateListener(ProfileDialogStateListener listener) {
        dialogChangeListeners.add(listener);
    }

    public void removeDialogStateListener(ProfileDialogStateListener listener) {
        dialogChangeListeners.remove(listener);
    }

    /**
     * Close any dialogs currently stored in the manager.
     */
    void closeAllDialogs() {
        // Dialog closed callback modifies the current dialogs map, so iterate over a copy.
        Platform.runLater(() -> {
            // Each close fires the hidden callback, which removes from currentDialogs, so a copy
            // is iterated to avoid concurrent modification.
            List<JFXViewOnlyDialog<?>> dialogsToClose = new ArrayList<>(currentDialogs.values());
            for (JFXViewOnlyDialog<?> dialog : dialogsToClose)
                dialog.close();
        });
    }

    private void fireDialogChanged() {
        for (ProfileDialogStateListener listener : dialogChangeListeners) {
            listener.dialogStateChanged();
        }
    }

    private void kbDialogClosed(String key) {
        currentDialogs.remove(key);
        fireDialogChanged();
    }

    public interface ProfileDialogStateListener {
        void dialogStateChanged();
    }
}
