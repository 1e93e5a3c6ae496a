/*
 * A Swing action that collects the marked copy-number calls and structural-variant events from the
 * rows a table currently shows, renders their ISCN nomenclature on a background worker, and
 * displays it in a modal dialog. While auto-disable is on, row sorter changes recheck whether any
 * visible row is marked. finishProbes then releases an enable request that was held back until
 * probes loaded. Save hands the text, possibly edited, to a SampleInfoIscnSubmitter and closes the
 * dialog, but only when the sample is locked for editing by the current user.
 */
package bd.nexus.view.cn.drilldown;

import bd.domainentities.core.Sample;
import bd.nexus.datatype.FileProcessingType;
import bd.nexus.datatype.FileProcessingTypes;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.cn.drilldown.lockedit.SampleReviewPrivilegesState;
import bd.nexus.view.sv.callmodel.SvEventDetails;
import bd.uiutil.BdProgresslessWorker;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;

import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.ui.DialogUtil;

import net.miginfocom.swing.MigLayout;

import scala.Option;

class ShowIscnAction extends AbstractAction implements RowSorterListener {
	private final Sample sample;
	private final SampleCallModel sampleCallModel;
	private final JTable table;
	private final SampleReviewPrivilegesState lockEditPrivs;
	private final SampleInfoIscnSubmitter iscnSubmitter;
	private final Component parentComponent;

	/**
	 * Holds the latest enable request made before probes finished loading, so that finishProbes
	 * can apply it later.
	 */
	private boolean enableAfterProbes = false;
	/**
	 * Set once by finishProbes and never cleared, so every later enable request takes effect at
	 * once.
	 */
	private boolean probesLoaded = false;

	ShowIscnAction(final Sample sample, final SampleCallModel tableModel, final JTable table,
			final SampleInfo sampleInfo, final SampleReviewPrivilegesState lockEditPrivs,
			final Component parent) {
		super();
		this.sample = sample;
		this.sampleCallModel = tableModel;
		this.table = table;
		this.lockEditPrivs = lockEditPrivs;
		this.iscnSubmitter = new SampleInfoIscnSubmitter(sampleInfo, lockEditPrivs);
		this.parentComponent = parent;
		// Starts disabled; only setAutoDisableOn or finishProbes can enable it.
		this.setEnabled(false);
	}

	@Override
	public void sorterChanged(final RowSorterEvent e) {
		// Filtering and model changes can change which rows are visible, so the marked check is
		// redone; a pure re-sort keeps the same rows and is skipped.
		if (e.getType() != RowSorterEvent.Type.SORT_ORDER_CHANGED) {
			enableAfterProbesLoaded(hasMarkedEvents());
		}
	}

	/**
	 * This method sets the auto disable state and should be called after the constructor to correctly enable the action.
	 *
	 * @param on whether the action's enabled state follows the marked events in the table
	 */
	void setAutoDisableOn(final boolean on) {
		if (on) {
			// Requires the table to already have a row sorter, otherwise this call throws a
			// NullPointerException.
			table.getRowSorter().addRowSorterListener(this);
			enableAfterProbesLoaded(hasMarkedEvents());
		} else {
			table.getRowSorter().removeRowSorterListener(this);
			// Turning auto-disable off enables the action immediately, without waiting for probes.
			setEnabled(true);
		}
	}

	private boolean hasMarkedEvents() {
		boolean foundMarkedEvents = false;
		// Walks view rows, so rows hidden by a filter are ignored, and maps each one to its model
		// index; the loop stops at the first marked row.
		for (int row = 0; (row < table.getRowCount()) && !foundMarkedEvents; row++) {
			final int modelIndex = table.convertRowIndexToModel(row);
			if (sampleCallModel.isSvEvent(modelIndex)) {
				final SvEventDetails svEventDetails = sampleCallModel.getSvEvent(modelIndex);
				if (svEventDetails.isEventMarked()) {
					foundMarkedEvents = true;
				}
			} else {
				final CallDetails details = sampleCallModel.getDetail(modelIndex);
				// SEQVAR calls never count as marked, matching the filter in actionPerformed that
				// keeps them out of the nomenclature.
				if (details.callType != CallDetails.CallType.SEQVAR && details.eventMarked) {
					foundMarkedEvents = true;
				}
			}
		}
		return foundMarkedEvents;
	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		final List<CallDetails> details = new ArrayList<>(table.getRowCount());
		final List<SvEventDetails> svDetails = new ArrayList<>();
		//only get the marked details from the table -- unmarked means the user chose not to report it.
		for (int row = 0; row < table.getRowCount(); row++) {
			final int index = table.convertRowIndexToModel(row);
			if (sampleCallModel.isSvEvent(index)) {
				final SvEventDetails svEventDetails = sampleCallModel.getSvEvent(index);
				if (svEventDetails.isEventMarked()) {
					svDetails.add(svEventDetails);
				}
			} else {
				final CallDetails detail = sampleCallModel.getDetail(index);
				if (detail.callType != CallDetails.CallType.SEQVAR && detail.eventMarked) {
					details.add(detail);
				}
			}
		}

		// Placeholder HTML that stays visible until the worker's use callback replaces the
		// dialog's content.
		final JTextPane pane = new JTextPane();
		pane.setEditable(false);
		pane.setContentType("text/html");
		pane.setText("<h3><center>Rendering ISCN Nomenclature...</center></h3>");
		final Window parentWindow = SwingUtilities.getWindowAncestor(parentComponent);
		final JDialog dialog = new JDialog(parentWindow);
		dialog.getContentPane().add(pane);
		dialog.setSize(DialogUtil.getProportionalScreenDimension(0.5f, 0.4f));
		DialogUtil.center(parentWindow, dialog);
		dialog.setTitle("ISCN Nomenclature of " + sample.getDisplayName());
		dialog.setModal(true);

		// The worker must start before setVisible, because showing a modal dialog blocks this call
		// until the dialog is disposed.
		renderIscnDataLater(details, svDetails, dialog);
		dialog.setVisible(true);
	}

	void finishProbes() {
		probesLoaded = true;
		if (enableAfterProbes) {
			this.setEnabled(true);
			enableAfterProbes = false;
		}
	}

	private void enableAfterProbesLoaded(final boolean state) {
		enableAfterProbes = state;
		// Example: a true request before probes load leaves the action disabled and is stored for
		// finishProbes. A false request disables the action at once, whether or not probes have
		// loaded.
		if (probesLoaded || !state) {
			this.setEnabled(state);
		}
	}

	/**
	 * Renders nomenclature for the specified table rows on a background thread.
	 * On the EDT it updates the specified dialog's UI with the results.
	 *
	 * @param filteredCalls   -- list of call details
	 * @param svDetails   -- List of SvEventDetails
	 * @param dialog   -- dialog that shows the rendered nomenclature
	 */
	private void renderIscnDataLater(final List<CallDetails> filteredCalls, final List<SvEventDetails> svDetails,
	                                 final JDialog dialog) {

		final BdProgresslessWorker<String> worker = new BdProgresslessWorker<String>() {
			private final CallDetailsNomenclature callDetailsNomenclature = new CallDetailsNomenclature(sampleCallModel.hasProbesOnYPar());

			@Override
			protected String build() {
				final Option<FileProcessingType> fopt = FileProcessingTypes.getFileProcessingType(sample.dnaData());
				// An absent Option and an Option holding null both give a null type name.
				final String fileProcTypeName = (!fopt.isDefined() || fopt.get() == null ? null : fopt.get().getName());
				final boolean areCnvFromNgs = FileProcessingTypes.ngsBuiltinTypesList().contains(fileProcTypeName);
				final boolean areCnvFromOgm = FileProcessingTypes.ogmBuiltinTypesList().contains(fileProcTypeName);

				final OrganismInfo organismInfo = sampleCallModel.organism;
				final String iscnNoms;
				// The NGS check takes precedence; the OGM flag only affects the array path, and
				// the sequence path always receives true.
				if (areCnvFromNgs) {
					iscnNoms = callDetailsNomenclature.generateSeqIscnNomenclature(filteredCalls, svDetails, organismInfo, true);
				} else {
					iscnNoms = callDetailsNomenclature.generateArrIscnNomenclature(filteredCalls, svDetails, organismInfo, areCnvFromOgm);
				}
				return iscnNoms;
			}

			@Override
			protected void use(final String value) {
				final JTextArea area = new JTextArea();
				area.setLineWrap(true);
				area.setText(value);
				final JScrollPane scroll = new JScrollPane(area, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				scroll.getVerticalScrollBar().setValue(0);

				dialog.getContentPane().removeAll();
				final JPanel panel = new JPanel(new BorderLayout());
				final JPanel buttonPanel = new JPanel(new MigLayout());
				final JButton saveBtn = new JButton("Save");
				final JButton closeBtn = new JButton("Close");
				// Submits the text area's current content, so any edits the user made to the
				// rendered text are saved.
				saveBtn.addActionListener(e -> {
					iscnSubmitter.onSubmit(area.getText());
					dialog.dispose();
				});
				// Close is always available, but Save is enabled only when the current user holds
				// the edit lock.
				saveBtn.setEnabled(lockEditPrivs.isLockedForEditByMe());

				closeBtn.addActionListener(e -> dialog.dispose());
				buttonPanel.add(saveBtn, "align right, push");
				buttonPanel.add(closeBtn, "align right");
				panel.add(scroll, BorderLayout.CENTER);
				panel.add(buttonPanel, BorderLayout.SOUTH);
				dialog.getContentPane().add(panel);
				final JScrollBar verticalScroll = scroll.getVerticalScrollBar();
				dialog.revalidate();

				// The reset is deferred to a later EDT pass so it runs after revalidate has laid
				// out the wrapped text; the earlier setValue can be undone when the text area
				// grows.
				SwingUtilities.invokeLater(() -> {
					verticalScroll.setValue(verticalScroll.getMinimum());
					verticalScroll.revalidate();
				});
			}
		};

		worker.start();

	}
}
