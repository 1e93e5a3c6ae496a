package bd.nexus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

/**
 * Allows registration of functions that can get notified of
 * upload status changes in the NxClinical system.
 */
public class UploadManager {
    public UploadManager() { }

    /**
     * Listener for handling events related to upload activity.
     */
    public interface Listener {
        void uploadStatusChanged(UploadInfo info);
    }

    public class UploadInfo {
        @Getter
        private final String file;

        /**
         * The names are copied into a set, so duplicate sample names collapse into one entry.
         */
        @Getter
        private Set<String> sampleNames = new HashSet<String>();

        @Getter
        private double progress;

        public UploadInfo(String file, List<String> sampleNames) {
            this.file = file;
            this.sampleNames.addAll(sampleNames);
        }

        public void setProgress(double value) {
            progress = value;

            // Listeners are called on the caller's thread for every progress update.
            UploadManager.this.uploadStatusChanged(this);
        }

        public void complete() {
            // Removed before notifying, so listeners already see the upload gone from
            // uploadsInProgress.
            UploadManager.this.uploadsInProgress.remove(this);
            UploadManager.this.uploadStatusChanged(this);
        }
    }

    final Set<Listener> listeners = new HashSet<Listener>();
    /**
     * One shared snapshot list is reused, so notifications must not run concurrently or re-enter
     * this method.
     */
    final List<Listener> notificationList = new ArrayList<Listener>();

    /**
     * Register a listener for events related to uploads.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * De-register a listener for events related to uploads.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    void uploadStatusChanged(UploadInfo info) {
        // clear the notification list, then add all listeners, so that
        // if a listener is added or removed in the process of notifying
        // listeners, an exception will not occur.
        notificationList.clear();
        // Listener order follows HashSet iteration and is not defined.
        notificationList.addAll(listeners);

        for (Listener listener : notificationList) {
            listener.uploadStatusChanged(info);
        }
    }

    public final List<UploadInfo> uploadsInProgress = new ArrayList<UploadInfo>();

    /**
     *  Call this function when an upload is started.
     */
    public UploadInfo startUpload(String file, List<String> sampleNames) {
        UploadInfo info = new UploadInfo(file, sampleNames);

        // The upload is listed here without notifying listeners; the first notification comes with
        // the first progress update or completion.
        uploadsInProgress.add(info);

        return info;
    }
}
