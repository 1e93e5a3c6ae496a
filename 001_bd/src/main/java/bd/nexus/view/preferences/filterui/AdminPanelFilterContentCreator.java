/*
 * Administrator variant of the panel filter content, which offers every gene panel name from the
 * preference and adds a control for the lock preference below the inherited content. Checking the
 * lock is refused with a message when a panel is selected but the CN, SNP and sequence-variant
 * panel nodes are all bypassed.
 */
package bd.nexus.view.preferences.filterui;

import bd.nexus.view.cn.drilldown.filter.graph.BuiltinFilter;
import bd.nexus.view.cn.drilldown.filter.graph.node.PanelFilter;
import bd.nexus.view.cn.preftree.PrefTree;
import bd.nexus.view.preferences.EventFilterPreferenceValue;
import bd.nexus.view.preferences.GenePanelPrefValue;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

class AdminPanelFilterContentCreator extends PanelFilterContentCreator {

	AdminPanelFilterContentCreator(PrefTree prefTree, PanelFilter node, NodeBypassController bypassController) {
		super(prefTree, node, bypassController);
	}
	
	@Override
	public Container makeContent() {
		// The cast relies on the superclass content being a JPanel.
		JPanel result = (JPanel) super.makeContent();
		makeComponentForParam(getLockPref(), result, editable);
		return result;
	}

	@Override
	protected ActionListener createStandardActivatorAction(final JCheckBox activator, final EventFilterPreferenceValue param,
			final boolean editable) {
		return new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				// Example: a panel key is selected and the CN_PANEL, SNP_PANEL and SEQVAR_PANEL
				// nodes are all bypassed, so the dialog appears and the box is unchecked again
				// without touching the preference. Unchecking, or checking while any of them is
				// active or no panel is selected, goes straight to actuallyApplyLock.
				if (activator.isSelected() && !isAnyModalityFiltering() && isAnyPanelSelected()) {
					JOptionPane.showConfirmDialog(activator.getTopLevelAncestor(),
												  "Please enable panel filter before locking panel selection.",
												  "Enable panel filter", JOptionPane.DEFAULT_OPTION);
					activator.setSelected(false);
				} else {
					actuallyApplyLock();
				}
			}

			private boolean isAnyPanelSelected() {
				GenePanelPrefValue pref = getPref();
				String selectedKey = pref.getValue();
				// Null and empty keys both count as no panel selected.
				return selectedKey != null && !selectedKey.isEmpty();
			}

			private boolean isAnyModalityFiltering() {
				boolean bypassCnPanel = bypassController.isBypassed(BuiltinFilter.NodeIdentifier.CN_PANEL);
				boolean bypassSnpPanel = bypassController.isBypassed(BuiltinFilter.NodeIdentifier.SNP_PANEL);
				boolean bypassSeqvarPanel = bypassController.isBypassed(BuiltinFilter.NodeIdentifier.SEQVAR_PANEL);
				// True when at least one of the three modality panel nodes is not bypassed.
				return !bypassCnPanel || !bypassSnpPanel || !bypassSeqvarPanel;
			}

			private void activateFilterNode() {
				bypassController.setBypassAll(Collections.singleton(unit), false);
			}

			private void actuallyApplyLock() {
				param.setEnabled(activator.isSelected() && editable);
				applySettingsChange();
			}
		};
	}

	@Override
	Collection<String> getNamesOfPanelsAvailableForSelection(GenePanelPrefValue panPref) {
		return panPref.getGenePanelNames();
	}

}
