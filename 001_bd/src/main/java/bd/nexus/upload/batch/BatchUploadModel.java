/*
 * Holds the upload state of one batch row: its loading data, factor and special values, the
 * skipped, overwritten and failed flags, and the first error message. Its progress object turns
 * status text and fractional progress into a status string. It writes that string to the row data
 * on the Swing event thread and then refreshes the whole table. Callers mark the outcome through
 * the setters, and setFailed records only the first non-empty reason.
 */
package bd.nexus.upload.batch;

import bd.nexus.datatype.BatchSampleLoadingData;

import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.ProgressDoneAdapter;

class BatchUploadModel {
	final BatchSampleLoadingData basicData;
	final Map<String, String> factorValues;
	final Map<String, String> specialValues;

	private final AbstractTableModel tableModel;
	private boolean skipped = false;
	private boolean overwritten = false;
	private String errorMessage;
	ProgressDone progress;
	private boolean failed = false;

	BatchUploadModel(AbstractTableModel tableModel, BatchSampleLoadingData row, Map<String, String> factors,
			Map<String, String> specialValues) {
		// The adapter keeps the last status label in text, and setProgress appends a whole
		// percentage to it.
		progress = new ProgressDoneAdapter() {
			String text = "";
			int currentValue = 0;

			@Override
			public void setDone(boolean done) {
				// setDone(false) changes nothing; only true shows "Finished".
				if (done) {
					text = "Finished";
					updateStatus(text);
				}
			}

			@Override
			public void setProgress(double progress) {
				// For example, 0.457 gives floor(45.7) = 45, shown as "Loaded 45" if the text is
				// "Loaded". Only increases are shown, and currentValue is not reset by setText.
				int newValue = (int) Math.floor(100 * progress);
				if (newValue > currentValue) {
					currentValue = newValue;
					updateStatus(text + " " + currentValue);
				}
			}

			@Override
			public String getText() {
				return text;
			}

			@Override
			public void setText(String text) {
				this.text = text;
				updateStatus(text);
			}
		};
		this.tableModel = tableModel;
		basicData = row;
		factorValues = factors;
		this.specialValues = specialValues;
		errorMessage = "";
	}

	public boolean isFailed() {
		return failed;
	}

	/**
	 * Only the first non-empty reason is kept; later calls and empty reasons return false and
	 * leave the message unchanged. The boolean lets callers chain checks with || and stop at the
	 * first failure.
	 */
	boolean setFailed(String reason) {
		if (!failed && !reason.isEmpty()) {
			errorMessage = "Error: " + reason;
			progress.setText(errorMessage);
			failed = true;
			return true;
		}

		return false;
	}

	/**
	 * A row that already shows text, such as an error or a warning, keeps it; only a row with no
	 * status yet is labelled "canceled".
	 */
	void setCanceled() {
		if (progress.getText() == null || progress.getText().isEmpty()) {
			progress.setText("canceled");
		}
	}

	String getErrorMessage() {
		return errorMessage;
	}

	void setWarning(String reason) {
		progress.setText("Warning: " + reason);
	}

	/**
	 * The skipped flag makes populateAndProcess leave this row untouched, so the "skipped" warning
	 * stays visible.
	 */
	void setSkipped() {
		setWarning("skipped");
		skipped = true;
	}

	boolean isSkipped() {
		return skipped;
	}

	void setOverwritten() {
		setWarning("overwritten");
		overwritten = true;
	}

	boolean isOverwritten() {
		return overwritten;
	}

	/**
	 * Both the status write and the table refresh are queued with invokeLater, so they run on the
	 * Swing event thread whichever thread reports progress.
	 */
	private void updateStatus(String status) {
		SwingUtilities.invokeLater(() -> {
			basicData.setStatus(status);
			tableModel.fireTableDataChanged();
		});
	}

}
