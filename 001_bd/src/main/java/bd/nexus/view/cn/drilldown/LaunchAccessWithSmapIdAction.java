/*
 * A Swing action that collects the IDs of structural-variant events from the table's rows and
 * passes them, with the job ID, to AccessBrowse.browseSmapIds. Before anything else, the job ID
 * goes through AccessBrowse's numeric check, and a failing value is handed to
 * throwAccessNumericException. The table panel supplies both the JTable and the SampleCallModel
 * behind it.
 */
package bd.nexus.view.cn.drilldown;

import bd.nexus.access.AccessBrowse;
import bd.nexus.ui.config.preferences.AccessConnectivityPreferences;
import bd.nexus.view.cn.drilldown.callmodel.SampleCallModel;
import bd.nexus.view.sv.callmodel.SvEventDetails;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JTable;

class LaunchAccessWithSmapIdAction extends AbstractAction {

	private final SelectableTablePanel tableView;
	private final AccessConnectivityPreferences accessPrefs;
	private final String jobpk;

	LaunchAccessWithSmapIdAction(final SelectableTablePanel tableView,
			final AccessConnectivityPreferences accessPrefs, final String jobpk) {
		this.tableView = tableView;
		this.accessPrefs = accessPrefs;
		this.jobpk = jobpk;
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (!AccessBrowse.isValidNumeric(jobpk)) {
			AccessBrowse.throwAccessNumericException("Job ID", jobpk);
		}

		final ArrayList<String> smapIds = new ArrayList<String>();
		final SampleCallModel model = tableView.sampleCallModel;
		final JTable table = tableView.getTable();

		// The loop walks view rows so the IDs follow the table's current sort and filter order.
		// Each view row is mapped to its model row because the model methods index by model
		// position, and rows that are not SV events add nothing.
		for (int viewIndex = 0; viewIndex < table.getRowCount(); viewIndex++) {
			final int modelIndex = table.convertRowIndexToModel(viewIndex);
			if (model.isSvEvent(modelIndex)) {
				final SvEventDetails svEvent = model.getSvEvent(modelIndex);
				smapIds.add(svEvent.getId());
			}
		}

		AccessBrowse.browseSmapIds(accessPrefs, jobpk, smapIds);
	}
}
