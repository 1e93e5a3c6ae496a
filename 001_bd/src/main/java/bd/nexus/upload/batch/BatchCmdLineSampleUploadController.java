/*
 * Runs the batch upload with no user interface: it wraps a BatchSampleUploadController with a
 * table model that has no rows, validates the descriptors against the parent directory, and then
 * creates samples, treating the absence of warnings as the confirmation.
 */
package bd.nexus.upload.batch;

import bd.nexus.platform.NgsDataProvider;

import java.io.File;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import legacy.bd.util.CompletionException;

class BatchCmdLineSampleUploadController {

    private final BatchSampleUploadController controller;
    private final File parentDirectory;
    private final boolean uploadOnly;

    BatchCmdLineSampleUploadController(SampleLoadingBatchModel descriptors, boolean skipWhenExists,
            NgsDataProvider ngsDataProvider, File parentDirectory, boolean uploadOnly) {
        controller = new BatchSampleUploadController(emptyTableModel, descriptors, skipWhenExists, ngsDataProvider);
        this.parentDirectory = parentDirectory;
        this.uploadOnly = uploadOnly;
    }

    boolean uploadFromCmdLine() {
        // Any accumulated validation problem aborts the whole run before a single sample is
        // created.
        String problems = controller.validate(parentDirectory);

        if (!problems.isEmpty()) {
            throw new CompletionException(problems);
        }

        // False when validation left no creator to run.
        if (controller.isValid()) {
            // Upload-only mode turns processing off.
            boolean process = !uploadOnly;
            List<String> confirmItems = controller.collectInitialWarnings(process);
            // No one can be asked to confirm, so confirmation is granted only when there are no
            // read-depth warnings.
            boolean confirmed = confirmItems.isEmpty();

            return controller.createSamples(process, confirmed);
        }

        return false;
    }

    List<String> getErrorMessages() {
        return controller.getErrorMessages();
    }

    /**
     * Table model handed to every row's BatchUploadModel; it reports zero rows, zero columns and
     * no values.
     */
    private final static AbstractTableModel emptyTableModel = new AbstractTableModel() {

        @Override
        public int getRowCount() {
            return 0;
        }

        @Override
        public int getColumnCount() {
            return 0;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return null;
        }
    };

}
