/*
 * Builds a three-tab preferences editor (table, tracks and filter) over the single AdminPrefTree
 * from the sample type model, so every tab edits the same tree. reload replaces that tree's
 * contents from the model's serialized preferences and broadcasts the change.
 */
package bd.nexus.admin;

import bd.nexus.view.cn.preftree.AdminPrefTree;
import bd.nexus.view.cn.preftree.TablePrefTree;
import bd.nexus.view.cn.preftree.TracksPrefTree;
import bd.nexus.view.preferences.PrefChangeCategory;
import bd.nexus.view.preferences.filterui.EventFilterLargePanel;

import java.util.EnumSet;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

class AdminTabbedPreferencesUI {

	AdminPrefTree adminPrefTree;
	SampleTypeModel stm;
	JTabbedPane tabs;

	AdminTabbedPreferencesUI(SampleTypeModel stm) {
		this.stm = stm;
		adminPrefTree = stm.getAdminPrefTree();
		tabs = new JTabbedPane();
		TablePrefTree tablePrefUI = new TablePrefTree(adminPrefTree);
		TracksPrefTree tracksPrefUI = new TracksPrefTree(adminPrefTree);
		EventFilterLargePanel filterGraphPane = new EventFilterLargePanel(stm, adminPrefTree);
		tabs.addTab("Table", tablePrefUI.getComponent());
		tabs.addTab("Tracks", tracksPrefUI.getRootComponent());
		tabs.addTab("Filter", filterGraphPane);
	}

	public JComponent getRootComponent() {
		return tabs;
	}

	/**
	 * Reloads the preferences from the sample type and notifies the listeners.
	 */
	public void reload() {
		adminPrefTree.setPreferencesFromSerialized(stm.getSerializedPreferences());
		// Notifies every change category so that each tab refreshes after the reload.
		adminPrefTree.notifyPreferencesChanged(EnumSet.allOf(PrefChangeCategory.class));
	}
}
